package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;

import java.util.List;
import java.util.Map;

/**
 * A calibrated RGB color space
 */
final class CalRgbColorSpace extends ColorSpace {

  private double[] gamma, matrix;


  /**
   * Creates a new color space
   * 
   * @param   family  the color space family
   * @param   dict    dictionary with color space properties
   */
  public CalRgbColorSpace(final int family, final Map dict) {
    super(family);

    // read gamma data and put it into a double array for a faster access
    
    try {
      // A missing or malformed Gamma entry (null, fewer than three items, or non-numbers) throws
      // inside the try and falls back to 1, 1, 1.
      final List gamma = ((PdfObject)dict.get("Gamma")).getArray();
      
      this.gamma = new double[] {((PdfObject)gamma.get(0)).getDouble(), ((PdfObject)gamma.get(1)).getDouble(), ((PdfObject)gamma.get(2)).getDouble()};
    } catch (final Exception e) {
      // use default values for gamma
      
      this.gamma = new double[] {1.0, 1.0, 1.0};
    }

    // read matrix data and put it into a double array for a faster access
    
    try {
      final List matrix = ((PdfObject)dict.get("Matrix")).getArray();
      
      // The nine entries are read in order as the columns XA YA ZA, XB YB ZB and XC YC ZC;
      // colorFromComponents uses entries 0, 3 and 6 for red, 1, 4 and 7 for green and 2, 5 and 8
      // for blue.
      this.matrix = new double[] {((PdfObject)matrix.get(0)).getDouble(), ((PdfObject)matrix.get(1)).getDouble(), ((PdfObject)matrix.get(2)).getDouble(),
                             ((PdfObject)matrix.get(3)).getDouble(), ((PdfObject)matrix.get(4)).getDouble(), ((PdfObject)matrix.get(5)).getDouble(),
                             ((PdfObject)matrix.get(6)).getDouble(), ((PdfObject)matrix.get(7)).getDouble(), ((PdfObject)matrix.get(8)).getDouble()};
    } catch (final Exception e) {
      // use default values for matrix
      
      this.matrix = new double[] {1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0};
    }
  }


  public final int numComponents() {
    return 3;
  }


  /**
   * This expects at least three components in the range 0 to 1. For example, gamma 2.2 turns 0.5
   * into about 0.22, which is 55 with the identity matrix.
   */
  public final int colorFromComponents(final float[] color) {
    // first apply gamma values on the components
    
    final double c[] = new double[] {
      Math.pow(color[0], this.gamma[0]),
      Math.pow(color[1], this.gamma[1]),
      Math.pow(color[2], this.gamma[2])
    };

    // now compute the components of the result from the matrix and the adjusted components,
    // each kept within 0 to 255
    
    return Color.rgb(Math.max(0, Math.min(255, (int) (255 * (c[0] * this.matrix[0] + c[1] * this.matrix[3] + c[2] * this.matrix[6])))),
                     Math.max(0, Math.min(255, (int) (255 * (c[0] * this.matrix[1] + c[1] * this.matrix[4] + c[2] * this.matrix[7])))),
                     Math.max(0, Math.min(255, (int) (255 * (c[0] * this.matrix[2] + c[1] * this.matrix[5] + c[2] * this.matrix[8])))));
  }
}
