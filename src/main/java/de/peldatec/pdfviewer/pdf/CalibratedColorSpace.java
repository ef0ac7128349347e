package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;

import java.util.List;
import java.util.Map;

/**
 <p>Color space which uses calibrated colors.</p>
 */
final class CalibratedColorSpace extends ColorSpace {
    private final double gamma;
    private final double[] whitePoint;

    /**
     <p>Create new CalibratedColorSpace.</p>

     @param  components  number of color components
     @param calData    calibration data
     */
    public CalibratedColorSpace(final int components, final Map calData) {
        super(components);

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
        final double alpha = Math.pow(components[0], gamma);

        // apply the white point's luminance to the alpha value; a gray stays neutral
        final int gray = (int) (alpha * whitePoint[1] * 255);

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
