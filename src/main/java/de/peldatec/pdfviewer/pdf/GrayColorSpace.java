package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;

/**
 * A grayscale color space
 */
final class GrayColorSpace extends ColorSpace {

  public GrayColorSpace() {
    super(0);
  }


  public final int numComponents() {
    return 1;
  }


  /**
   * A component of 0 gives black and 1 gives white; for example, 0.5 gives 127.
   */
  public final int colorFromComponents(final float[] color) {
    // map the given component to grayscale
    
    final int c = (int) (255 * color[0]);
    
    return Color.rgb(c, c, c);
  }
}
