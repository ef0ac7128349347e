package de.peldatec.pdfviewer.pdf;

import java.util.Arrays;

/**
 * A growable buffer storing characters as single bytes
 */
public final class ByteBuilder {

  /**
   * buffer to store the bytes in
   */
  private byte[] buffer;
  /**
   * number of bytes actually stored in the buffer
   */
  private int length = 0;


  /**
   * Creates a new buffer for storing bytes
   * 
   * @param capacity initial length of the buffer
   */
  public ByteBuilder(final int capacity) {
    this.buffer = new byte[capacity];
  }


  /**
   * Creates a new buffer with default length
   */
  public ByteBuilder() {
    this(16);
  }


  /**
   * Appends a character to the buffer.
   * If the buffer is too small, it is expanded
   * 
   * @param   c character to append
   */
  public final void append(final char c) {
    final int required = this.length + 1;
    byte[] buf = this.buffer;

    // The buffer grows as soon as it would become full, so one spare byte always remains. For
    // example, with 15 bytes stored in a 16-byte buffer, the next append grows it to max(16, 32) =
    // 32.
    if (required >= this.buffer.length) {
      buf = new byte[Math.max(required, this.buffer.length << 1)];
      System.arraycopy(this.buffer, 0, buf, 0, this.length);
      this.buffer = buf;
    }
    buf[this.length++] = (byte)c;
  }


  /**
   * Returns a byte character at a given position in the buffer
   * 
   * @param   i position
   * @return  character at the given position
   */
  public final char charAt(final int i) {
    // The mask maps bytes above 127 to 128..255 instead of negative values.
    return (char)(this.buffer[i] & 0xff);
  }


  /**
   * Returns the buffer as byte array
   * 
   * @return  byte array with character data
   */
  public final byte[] toByteArray() {
    final byte[] result = new byte[this.length];

    System.arraycopy(this.buffer, 0, result, 0, this.length);

    return result;
  }


  /**
   * Returns the length of the buffer
   * 
   * @return length of the buffer content
   */
  public final int getLength() {
    return this.length;
  }


  @Override
  public final String toString() {
    // The bytes are decoded with the platform default charset.
    return new String(this.buffer, 0, this.length);
  }


  /**
   * Checks if the buffer content matches a given String
   * 
   * @param   s   String to check
   * @return  true if the given String matches the buffer content, otherwise false
   */
  public final boolean matchesString(final String s) {
    boolean result = false;
    
    if (s.length() == this.length) {
      result = true;
      for (int i = 0; result && i < this.length; ++i) {
        // The mask maps bytes above 127 to 128..255, as charAt does.
        result = (char)(this.buffer[i] & 0xff) == s.charAt(i);
      }
    }
    
    return result;
  }


  public final boolean equals(final Object other) {
    boolean result = false;
    
    if (other instanceof ByteBuilder) {
      if (((ByteBuilder)other).length == this.length) {
        result = true;
        for (int i = 0; result && i < this.length; ++i) {
          // Only the first length bytes are compared; unused capacity is ignored, and hashCode()
          // follows the same rule.
          result = this.buffer[i] == ((ByteBuilder)other).buffer[i];
        }
      }
    }
    
    return result;
  }


  public final int hashCode() {
    // only the used part of the buffer counts, as equals() only compares that part
    return (Arrays.hashCode(this.toByteArray()) + 329) * 47 + this.length;
  }
}
