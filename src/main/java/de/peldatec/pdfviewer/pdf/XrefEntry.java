package de.peldatec.pdfviewer.pdf;

/**
 * Holds an entry in the PDF xref table
 */
final class XrefEntry {

  /**
   * only used if the object resides in an object stream
   */
  public final int streamNumber;
  /**
   * offset into the file or index within the object stream if streamNumber != 0
   */
  public final int location;


  /**
   * Creates a new entry in an object stream
   * 
   * @param   objectStream  number of the object stream the entry resides in  
   * @param   location      index in the stream
   */
  public XrefEntry(final int objectStream, final int location) {
    // A streamNumber of 0 marks a plain file offset, so an object stream with number 0 cannot be
    // referenced.
    this.streamNumber = objectStream;
    this.location = location;
  }


  /**
   * Creates a new entry outside of an object stream
   * 
   * @param   location      offset in the document
   */
  public XrefEntry(final int location) {
    this(0, location);
  }
}
