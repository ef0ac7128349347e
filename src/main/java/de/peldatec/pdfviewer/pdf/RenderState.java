package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

/**
 * State of a PDF graphics renderer.
 * 
 * @depend - - - Matrix
 * @see ContentStreamInterpreter
 * @see TextState
 */
public final class RenderState implements Cloneable {

  /**
   * Current transformation matrix
   * 
   * @label ctm
   * @link aggregationByValue
   */
  public Matrix ctm = new Matrix();
  /**
   * Paint for strokes
   * 
   * @link aggregationByValue
   */
  public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Paint for filling the text
   * 
   * @link aggregationByValue
   */
  public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Text state
   * 
   * @link aggregationByValue
   */
  public TextState textState = new TextState();
  /**
   * Current colorspace for strokes
   * 
   * @link aggregationByValue
   */
  public ColorSpace strokeSpace = ColorSpace.forId(0);
  /**
   * Current colorspace for fill operations
   * 
   * @link aggregationByValue
   */
  public ColorSpace fillSpace = ColorSpace.forId(0);

  /**
   * Creates a default render state
   */
  RenderState() {
    // Default stroke: black, width 1, butt caps, miter joins with limit 10.
    this.strokePaint.setColor(Color.BLACK);
    this.strokePaint.setStrokeCap(Cap.BUTT);
    this.strokePaint.setStrokeMiter(10);
    this.strokePaint.setStrokeWidth(1);
    this.strokePaint.setStrokeJoin(Join.MITER);
    this.strokePaint.setStyle(Style.STROKE);
    
    this.textPaint.setColor(Color.BLACK);
    // With text size 1, measureText returns widths per unit of font size. showText then multiplies
    // them by fontSize, as it does with font widths.
    this.textPaint.setTextSize(1);
    this.textPaint.setStyle(Style.FILL);
  }

  /**
   * Clones this instance
   * @return the copy
   * 
   * @supplierCardinality 1 
   * @clientCardinality 1
   */
  public final Object clone() {
    // The defaults set by the constructor are replaced by copies of this state's values.
    final RenderState clone = new RenderState();

    // Matrix, paints and text state are copied, so changes to the clone do not reach this state.
    clone.ctm = new Matrix(this.ctm);
    clone.strokePaint = new Paint(this.strokePaint);
    clone.textPaint = new Paint(this.textPaint);
    clone.textState = (TextState) this.textState.clone();
    // Color spaces are shared by reference, not copied.
    clone.strokeSpace = this.strokeSpace;
    clone.fillSpace = this.fillSpace;

    return clone;
  }
}
