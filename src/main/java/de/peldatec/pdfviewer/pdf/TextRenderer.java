package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.Iterator;
import java.util.List;

/**
 * Renderer for the text contents of a PDF document
 * 
 */
public final class TextRenderer extends ContentStreamInterpreter {

  /**
   * the collector for the output text
   */
  private final HtmlTextCollector output;

  /**
   * Create a new instance of this renderer
   * 
   * @param page  the page to process
   * @param output  the collector for the extracted text elements
   */
  public TextRenderer(final PdfPage page, final HtmlTextCollector output) {
    // A scale of 1 leaves the coordinates from textMatrix unzoomed.
    super(page, 1.0f);
    this.output = output;
  }

  /**
   * Constructed the style similar to CSS
   * 
   * @return  generated CSS style
   */
  private String cssStyle() {
    final StringBuilder sb = new StringBuilder();
    final RenderState state = this.state;
    final Paint textPaint = state.textPaint;
    
    // Black text gets no color property.
    if (textPaint.getColor() != Color.BLACK) {
      // The OR with opaque black forces alpha to ff, so the hex string always has 8 digits and
      // substring(2) drops the alpha. Example: 0x80ff0000 gives "ffff0000" and then "ff0000".
      final String colorCode = Integer.toHexString(Color.BLACK | textPaint.getColor());
      
      sb.append("color:#").append(colorCode.substring(2)).append("; ");
    }

    final TextState textState = state.textState;
    final PdfFont font = textState.font;
    final Typeface typeface = font.getTypeface();
    
    if (typeface.isBold()) {
      sb.append("font-weight:bold; ");
    }
    if (typeface.isItalic()) {
      sb.append("font-style:italic; ");
    }
    sb.append("font-family:").append(font.getFamilyName()).append("; ");
    
    // the default font size will be 12 pt (1.0 em), so we scale relative to that
    sb.append("font-size:").append(Math.round((double) textState.fontSize / 12 * 1000) / 1000f).append("em;");
    
    return sb.toString();
  }
  
  protected final void showTextArray(final List array) {
    for (final Iterator it = array.iterator(); it.hasNext();) {
      final PdfObject item = (PdfObject) it.next();

      // Items of any other type are skipped.
      switch (item.getType()) {
        // number: horizontal displacement
        case PdfObject.NUMBER:
          // Numbers are thousandths of text space and are subtracted. Example: -250 gives tx =
          // 0.25.
          final float tx = - item.getFloat() / 1000f;

          this.textMatrix.preTranslate(tx * this.state.textState.fontSize * this.state.textState.horizontalScale, 0);
          
          try {
            // A gap at least as wide as the font's space width is emitted as one space. The matrix
            // has already moved, so a failure here only loses the space.
            if (tx >= this.state.textState.font.getSpaceWidth()) {
              // values[5] is the vertical translation, used as the line position of the element.
              final float[] values = textMatrix(state.textState, new Matrix(state.ctm));
              final TextElement textElement = new TextElement(" ", cssStyle());
            
              // emit a space
              this.output.addText(values[5], textElement);
            }
          } catch (Exception e) {
            // ignore
          }
          break;
          
        // string: text to show
        case PdfObject.STRING:
          this.showText(item.getName());
          break;
      }
    }
  }

  protected final void closeFillAndStroke() {
    // just clear the internal graphics buffer, we don't need it anyway ...
    this.path.close();
    this.path.rewind();
    this.path.setFillType(Path.FillType.WINDING);
    this.clipPending = false;
  }

  protected final void fillAndStroke() {
    // just clear the internal graphics buffer, we don't need it anyway ...
    this.path.rewind();
    this.path.setFillType(Path.FillType.WINDING);
    this.clipPending = false;
  }

  protected final void drawXObject(PdfObject xobject) {
    // ignore
  }

  protected final void drawInlineImage(PdfObject xobject) {
    // ignore
  }

  protected final void fill() {
    // just clear the internal graphics buffer, we don't need it anyway ...
        this.path.rewind();
    this.path.setFillType(Path.FillType.WINDING);
    this.clipPending = false;
  }

  protected final void endPath() {
    // just clear the internal graphics buffer, we don't need it anyway ...
        this.path.rewind();
    // Unlike the other path operators, clipPending is left unchanged here.
    this.path.setFillType(Path.FillType.WINDING);
  }

  protected final void stroke() {
    // just clear the internal graphics buffer, we don't need it anyway ...
        this.path.rewind();
    this.path.setFillType(Path.FillType.WINDING);
    this.clipPending = false;
  }
  
  protected final void showText(final ByteBuilder bb) {
    final TextState textState = this.state.textState;
    final Matrix ctMatrix = new Matrix(state.ctm);
    final PdfFont font = textState.font;
    final StringPair text = font.getEncoding().decode(bb);
    // Taken before the loop advances the matrix, so the element is placed at the start of the
    // string.
    final float[] values = textMatrix(textState, ctMatrix);
    final int numChars = text.first.length();
    
    // move the text cursor
    for (int i = 0; i < numChars; ++i) {
      final char ch = text.second.charAt(i);
      float width = font.getWidth(ch);
      // A negative width means the font gives none for this character. It is then measured with
      // textPaint.
      if (width < 0) {
        // use the width according the current text paint's font size
        width = this.state.textPaint.measureText(text.second, i, i+1);
      }
      
      // Word spacing applies only after a space in text.first.
      final float wordSpacing = text.first.charAt(i) == ' ' ? textState.wordSpacing : 0;
      // Example: width 0.5, fontSize 12, charSpacing 1, no word spacing, horizontalScale 1 gives
      // an advance of 7.
      this.textMatrix.preTranslate((width * textState.fontSize + textState.charSpacing + wordSpacing) * textState.horizontalScale, 0);
    }
    
    // The whole string becomes one element with the style in effect when it is shown.
    final TextElement textElement = new TextElement(text.first, cssStyle());
    
    this.output.addText(values[5], textElement);
  }

  /**
   * Get the display matrix for a given text state
   * 
   * @param textState   the state of the text
   * @param ctMatrix    a given coordinate transformation
   * @return            the float[9] array of transformation values for the text
   */
  private float[] textMatrix(final TextState textState, final Matrix ctMatrix) {
    // Result is textMatrix × (font scale and rise), followed by the ctm and then the zoom scale.
    final Matrix trm = new Matrix();
    final Matrix trMatrix = new Matrix();

    trMatrix.setScale(textState.fontSize * textState.horizontalScale, textState.fontSize);
    trMatrix.postTranslate(0, -textState.rise);
    trm.set(this.textMatrix);
    trm.preConcat(trMatrix);
    trm.postConcat(ctMatrix);
    // scale the matrix according to our preferred zoom factor the document was rendered for
    trm.postScale(scale, scale);

    final float[] values = new float[9];
    
    // Nine values in row-major order. Index 2 is the horizontal translation and index 5 the
    // vertical one.
    trm.getValues(values);

    return values;
  }
}
