package de.peldatec.pdfviewer.pdf;

/**
 * Holds a page together with the name of a step and its progress in percent
 */
public final class ParseEntry {

  /**
   * the page the step works on
   */
  public final PdfPage page;
  /**
   * name of the entry
   */
  public final String name;
  /**
   * progress of the step in percent
   */
  public int percent = 0;
  
  
  /**
   * The progress starts at 0 and stays mutable so callers can advance it.
   */
  public ParseEntry(final PdfPage page, final String name) {
    this.page = page;
    this.name = name;
  }
}
