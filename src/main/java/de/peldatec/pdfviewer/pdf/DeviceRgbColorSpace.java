package de.peldatec.pdfviewer.pdf;

import android.graphics.Color;

/**
 * Representation of the DeviceRGB colorspace
 */
final class DeviceRgbColorSpace extends ColorSpace {
        
    /**
     * Creates a new DeviceRGB colorspace
     */
    public DeviceRgbColorSpace() {
        super(1);
    }

    /**
     * Get the color from the given three float components
     * for red, green and blue.
     * 
     * @param float_args      float color components in the range 0 to 1
     * @return                Android color built from the components
     */
    @Override
    public final int colorFromComponents(final float[] float_args) {
        // Components are scaled by 255 and truncated, so 0.5 gives 127. Only the first three
        // entries are read.
        return Color.rgb((int) (float_args[0] * 255), (int) (float_args[1] * 255), (int) (float_args[2] * 255));
    }

    /**
     * Get the number of components required for a color in this colorspace
     * 
     * @return    number of components
     */
    @Override
    public final int numComponents() {
        return 3;
    }
}
