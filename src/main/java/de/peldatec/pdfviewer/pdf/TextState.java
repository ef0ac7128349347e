package de.peldatec.pdfviewer.pdf;

/**
 * Text state of a PDF renderer.
 * 
 * @see RenderState
 */
public final class TextState implements Cloneable {

  /**
   * non-character-depending spacing
   */
  public float charSpacing = 0;
  /**
   * additional horizontal space between words
   */
  public float wordSpacing = 0;
  /**
   * horizontal text space adjustment
   */
  public float horizontalScale = 1;
  /**
   * text leading, the vertical distance between the baselines of two lines
   */
  public float leading = 0;
  /**
   * the font used in the text
   * 
   * @link aggregationByValue
   */
  public PdfFont font = PdfFont.DEFAULT_FONT;
  /**
   * size of the font
   */
  public float fontSize = 1;
  /**
   * text rise
   */
  public float rise = 0;

  /**
   * Only used by RenderState
   */
  protected TextState() {
  }

  /**
   * Clone this instance
   *
   * @return clone
   * @depend - - - TextState
   */
  public final Object clone() {
    // The constructor supplies defaults, which are then all overwritten below.
    final TextState clone = new TextState();

    clone.charSpacing = this.charSpacing;
    clone.wordSpacing = this.wordSpacing;
    clone.horizontalScale = this.horizontalScale;
    clone.leading = this.leading;
    // The font is shared by reference between this state and the clone, not copied.
    clone.font = this.font;
    clone.fontSize = this.fontSize;
    clone.rise = this.rise;

    return clone;
  }
}
