package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;

/**
 * An inverted grayscale color space
 */
final class InvertedGrayColorSpace extends ColorSpace {

  public InvertedGrayColorSpace() {
    super(6);
  }


  public final int numComponents() {
    return 1;
  }


  /**
   * Creates a grayscale color from the given color.
   * The property of a darker color is that its RGB components are lower.
   * The higher the RGB components, the brighter the color appears.
   * A black color has a RGB value of (0, 0, 0). A white one a value of (255, 255, 255).
   * So we invert the given color by subtracting each component from 255.
   * 
   * @param   color   color components of the color to set
   * @return  color as RGB int
   */
  public final int colorFromComponents(final float[] color) {
    // A component of 0 gives white and 1 gives black; for example, 0.25 gives 255 - 63 = 192.
    final int c = 255 - (int) (255 * color[0]);
    
    return Color.rgb(c, c, c);
  }
}
