package de.peldatec.pdfviewer.pdf;

/**
 * An integer that knows how many bytes it is
 */
final class SizedInt {

  public final int value;
  public final int byteCount;


  /**
   * Create a new sized int.
   * 
   * @param value     value of the integer
   * @param byteCount Byte count needed to store the integer
   */
  public SizedInt(final int value, final int byteCount) {
    this.value = value;
    this.byteCount = byteCount;
  }


  /**
   * Create a new SizedInt from an int value.
   * The byte count is determined automatically from the size of the value.
   * 
   * @param value value of the int
   */
  public SizedInt(final int value) {
    this.value = value;
    // For example, 255 gives 1 byte, 256 gives 2 and 70000 gives 3; any negative value gives 1,
    // since it is below 256.
    this.byteCount = value < 256 ? 1 : value < 65536 ? 2 : value < 256 * 65536 ? 3 : 4;
  }
}
