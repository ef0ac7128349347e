/*
 * The CMYK device color space: each color has four components, which ColorSpace.cmykToRgb turns
 * into an Android RGB int.
 */
package de.peldatec.pdfviewer.pdf;

/**
 <p>Color space which uses the CMYK color model for color mapping.</p>
 */
final class DeviceCmykColorSpace extends ColorSpace {
    /**
     <p>Create new DeviceCmykColorSpace.</p>
     */
    public DeviceCmykColorSpace() {
        super(2);
    }

    /**
     <p>Create a RGB color from a list of color components.</p>

     @param   components    list with color components
     @return RGB color
     */
    @Override
    public final int colorFromComponents(final float[] components) {
        // The components are read in cyan, magenta, yellow, black order; an array with fewer than
        // four entries throws ArrayIndexOutOfBoundsException.
        return ColorSpace.cmykToRgb(components[0], components[1], components[2], components[3]);
    }

    /**
     <p>Get the number of color components associated with this color space.</p>

     @return number of color components
     */
    @Override
    public final int numComponents() {
        return 4;
    }

}
