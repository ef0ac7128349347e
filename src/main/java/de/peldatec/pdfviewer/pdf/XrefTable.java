package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * PDF cross-reference table
 */
public final class XrefTable {

  /**
   * entries in the xref table
   */
  private final Hashtable entries = new Hashtable();
  /**
   * the document this is a part of
   */
  private final PdfDocument document;


  /**
   * Creates a new XRef table
   * 
   * @param   document  the document for which the table is meant
   */
  public XrefTable(final PdfDocument document) {
    this.document = document;
  }


  /**
   * Returns an object from the table
   * 
   * @param   objectNumber  number of the object
   * @return  the parsed PDF object
   * @throws IOException if the object could not be decoded
   */
  public final PdfObject getObject(final Integer objectNumber) throws IOException {
    final XrefEntry entry = (XrefEntry)this.entries.get(objectNumber);
    PdfObject result;

    // an object number missing from the table refers to the null object
    if (entry == null) {
      return PdfObject.NULL_OBJECT;
    }

    // A stream number of 0 means location is a byte offset into the document data.
    if (entry.streamNumber == 0) {
      // The duplicate has its own position, so parsing does not move the position of the shared
      // document buffer.
      final ByteBuffer buffer = this.document.buffer.duplicate();

      buffer.position(entry.location);
      result = this.document.readObject(buffer);
    } else {
      // The containing stream is read through this table, not the document cache, so its data is
      // decoded again on every call.
      final PdfObject stream = this.getObject(Integer.valueOf(entry.streamNumber));
      final ByteBuffer decoded = stream.getStream().getDecodedData();

      // skip to the entry we require
      
      for (int i = 0; i < entry.location && decoded.hasRemaining(); i++) {
        this.document.readObject(decoded);
        this.document.readObject(decoded);
      }

      this.document.readObject(decoded).getInt(); // skip the object number
      
      final int offset = this.document.readObject(decoded).getInt();
      final int first = ((PdfObject)stream.getDictionary().get("First")).getInt();
      
      // The offset is relative to First and must stay inside the decoded data, just as in
      // ObjectRef.resolve().
      if (first < 0 || offset < 0 || offset > decoded.limit() - first) {
        throw new IOException("Invalid offset for object " + objectNumber + " in object stream!");
      }
      
      decoded.position(first + offset);
      
      result = this.document.readObject(decoded);
    }
    
    return result;
  }


  /**
   * Adds an entry to the table which points to an object in an object stream; the sections are read newest
   * first, so an entry already in the table is kept
   * 
   * @param   objectNumber    number of the object
   * @param   objectStream    number of the object stream
   * @param   indexInStream   index in the stream the object is found
   */
  public final void putObjectStreamEntry(final Integer objectNumber, final int objectStream, final int indexInStream) {
    if (!this.entries.containsKey(objectNumber)) {
      this.entries.put(objectNumber, new XrefEntry(objectStream, indexInStream));
    }
  }


  /**
   * Adds an entry to the table which points to an object at a given offset in the document; the sections are
   * read newest first, so an entry already in the table is kept
   * 
   * @param   objectNumber    number of the object
   * @param   offset          offset in the document
   */
  public final void putOffsetEntry(final Integer objectNumber, final int offset) {
    if (!this.entries.containsKey(objectNumber)) {
      this.entries.put(objectNumber, new XrefEntry(offset));
    }
  }
}
