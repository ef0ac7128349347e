package de.peldatec.pdfviewer.pdf;

/**
 * Holds a page together with a name and a position in that name
 */
public final class ParseEntry {

  /**
   * info for the page
   */
  public final PdfPage info;
  /**
   * name of the entry
   */
  public final String name;
  /**
   * position in the current entry string
   */
  public int index = 0;
  
  
  /**
   * The index starts at 0, the start of name, and stays mutable so callers can advance it.
   */
  public ParseEntry(final PdfPage info, final String name) {
    this.info = info;
    this.name = name;
  }
}
