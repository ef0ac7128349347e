/*
 * Converts one calibrated gray component into an opaque gray Android color. The constructor needs
 * a WhitePoint array of three numbers in the calibration map. It reads the optional Gamma, which
 * defaults to 1. colorFromComponents raises the component to gamma and scales it by the white
 * point's second value.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;

import java.util.List;
import java.util.Map;

/**
 <p>Color space which uses calibrated colors.</p>
 */
final class CalGrayColorSpace extends ColorSpace {
    private final double gamma;
    private final double[] whitePoint;

    /**
     <p>Create new CalGrayColorSpace.</p>

     @param  family  the color space family
     @param calData    calibration data
     */
    public CalGrayColorSpace(final int family, final Map calData) {
        super(family);

        // get the white point array
        final List wp = ((PdfObject) calData.get("WhitePoint")).getArray();

        this.whitePoint = new double[]{
            ((PdfObject) wp.get(0)).getDouble(), 
            ((PdfObject) wp.get(1)).getDouble(), 
            ((PdfObject) wp.get(2)).getDouble()
        };
        this.gamma = calData.containsKey("Gamma") ? ((PdfObject) calData.get("Gamma")).getFloat() : 1;
    }

    /**
     <p>Create a RGB color from a list of color components.</p>

     @param   components    list with color components
     @return RGB color
     */
    @Override
    public final int colorFromComponents(final float[] components) {
        // Example: component 0.5, gamma 2 and white point Y 1.0 give 0.25, then 0.25 * 255 =
        // 63.75, which the cast truncates to 63.
        final double value = Math.pow(components[0], gamma);

        // apply the white point's luminance to the gamma-corrected value; a gray stays neutral
        final int gray = (int) (value * whitePoint[1] * 255);

        return Color.rgb(gray, gray, gray);
    }

    /**
     <p>Get the number of color components associated with this color space.</p>

     @return number of color components
     */
    @Override
    public final int numComponents() {
        return 1;
    }
}
