package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stores a reference to a PDF object.
 * The only way to access an object from this class is by calling resolve().
 */
public final class ObjectRef {

  /**
   * the document this object is part of
   */
  private final PdfDocument document;
  /**
   * the number of the object
   */
  private final int objectNumber;
  /**
   * the generation the object is in
   */
  private final int generation;


  /**
   * Creates a new object reference
   * 
   * @param   document  the document this object belongs to
   * @param   objectNumber  the number of the object
   * @param   generation    the generation the object is in
   */
  public ObjectRef(final PdfDocument document, final int objectNumber, final int generation) {
    // The document is compared by identity in equals() and feeds hashCode(), so a reference only
    // matches references created for the same PdfDocument instance.
    this.document = document;
    this.objectNumber = objectNumber;
    this.generation = generation;
  }


  public final int getObjectNumber() {
    return this.objectNumber;
  }


  public final int getGeneration() {
    return this.generation;
  }


  /**
   * Returns the referenced object.
   * The object is taken from the document's object cache, if present, otherwise it is read and then cached.
   */
  public final PdfObject resolve() {
    // cache all requested objects for quicker access later
    
    PdfObject result;
    final Integer objNum = Integer.valueOf(this.objectNumber);
    
    // The cache is keyed by object number only, so references with the same number but different
    // generations resolve to the same cached object.
    if ((result = (PdfObject)this.document.objectCache.get(objNum)) == null) {
      try {
        result = this.document.xrefTable.getObject(objNum);
        
        // if this is an object stream, look for the object inside the stream
        
        if (result.getType() == PdfObject.STREAM && result.getStream().getDictionary().containsKey("Type") && ((PdfObject)result.getStream().getDictionary().get("Type")).getName().matchesString("ObjStm")) {
          boolean got = false;
          final PdfStream stream = result.getStream();
          final ByteBuffer decoded = stream.getDecodedData();

          // the stream starts with pairs of object number and byte offset
          
          final int num = ((PdfObject)stream.getDictionary().get("N")).getInt();
          final int first = ((PdfObject)stream.getDictionary().get("First")).getInt();

          // The loop stops at the first matching pair, after N pairs, or when the decoded data
          // runs out. If nothing matches, the object stream itself stays the result.
          for (int i = 0; !got && i < num && decoded.hasRemaining(); i++) {
            final int objectNum = this.document.readObject(decoded).getInt();
            final int byteOffset = this.document.readObject(decoded).getInt();
            
            // if this one of the objects is the one we were looking for, store it as result
            
            if (objectNum == this.objectNumber) {
              got = true;
              // Offsets count from First, so first + byteOffset must stay inside the decoded data.
              // For example, limit 500 and First 100 allow offsets 0 to 400.
              if (first < 0 || byteOffset < 0 || byteOffset > decoded.limit() - first) {
                throw new IOException("Invalid offset for object '" + this + "' in object stream!");
              }
              decoded.position(first + byteOffset);
              result = this.document.readObject(decoded);
            }
          }
        }

        // The object is only cached after a successful read, so a failed read is attempted again
        // on the next call.
        this.document.objectCache.put(Integer.valueOf(this.objectNumber), result);
      } catch (final IOException e) {
        e.printStackTrace();
        // The checked IOException becomes unchecked, so resolve() declares no exceptions to its
        // callers.
        throw new IllegalStateException("Could not decode object '" + this + "'!");
      }
    }
    
    return result;
  }


  public final int hashCode() {
    // Since + binds tighter than ^, this is the document hash XOR ((objectNumber << 16) +
    // generation). For example, object 3 generation 1 gives hash ^ 196609.
    return this.document.hashCode() ^ (this.objectNumber << 16) + this.generation;
  }


  public final boolean equals(final Object other) {
    return other != null && getClass() == other.getClass() && ((ObjectRef)other).document == this.document && ((ObjectRef)other).generation == this.generation && ((ObjectRef)other).objectNumber == this.objectNumber;
  }
}
