/*
 * Chooses a plain device colour space for an ICC-based colour space and delegates every conversion
 * to it; the profile data itself is never read. The choice comes from the Alternate entry if there
 * is one, and otherwise from the component count N.
 */
package de.peldatec.pdfviewer.pdf;

import java.util.Map;

/**
 <p>Color space which uses an ICC profile for color mapping.</p>
 */
final class IccColorSpace extends ColorSpace {
    /**
     * Set once in the constructor; every conversion and the component count come from it.
     */
    private final ColorSpace alternate;

    /**
     <p>Create new IccColorSpace.</p>

     @param  family  the color space family
     @param  iccData stream with the ICC color profile
     */
    public IccColorSpace(final int family, final PdfStream iccData) {
        super(family);

        // Only the stream's dictionary is read here, not its profile bytes.
        final Map dict = iccData.getDictionary();

        if (dict.containsKey("Alternate")) {
            // An explicit Alternate name takes precedence and is resolved by ColorSpace.forName; N
            // is then not read.
            this.alternate = ColorSpace.forName(((PdfObject) dict.get("Alternate")).getString());
        }
        // a profile contains a simple number of components from which we can deduce the alternate color space
        else {
            // N of 1, 3 or 4 selects the gray, RGB or CMYK instance. Any other count, such as 2,
            // throws IllegalArgumentException and stops construction.
            final int n = ((PdfObject) dict.get("N")).getInt();

            switch (n) {
                case 3:
                    this.alternate = ColorSpace.rgbInstance;
                    break;

                case 1:
                    this.alternate = ColorSpace.grayInstance;
                    break;

                case 4:
                    this.alternate = ColorSpace.cmykInstance;
                    break;

                default:
                    throw new IllegalArgumentException("Cannot create ICC Color Space for " + n + " components!");
            }
        }
    }

    /**
     <p>Create a RGB color from a list of color components.</p>

     @param values   list with color components
     @return RGB color
     */
    @Override
    public final int colorFromValues(final PdfObject[] values) {
        // Values go to the alternate unchanged, so they must fit its component count.
        return alternate.colorFromValues(values);
    }

    /**
     <p>Create a RGB color from a list of color components.</p>

     @param   components    list with color components
     @return RGB color
     */
    @Override
    public final int colorFromComponents(final float[] components) {
        return alternate.colorFromComponents(components);
    }

    /**
     <p>Get the number of color components associated with this color space.</p>

     @return number of color components
     */
    @Override
    public final int numComponents() {
        return alternate.numComponents();
    }
}
