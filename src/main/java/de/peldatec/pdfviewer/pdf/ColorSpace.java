package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;
import java.util.Map;

/**
 * A color space.
 */
public abstract class ColorSpace {

    /**
     * Gray color space instance to be shared
     */
    final static ColorSpace grayInstance = new GrayColorSpace();
    /**
     * RGB color space instance to be shared
     */
    final static ColorSpace rgbInstance = new DeviceRgbColorSpace();
    /**
     * CMYK color space instance to be shared
     */
    final static ColorSpace cmykInstance = new DeviceCmykColorSpace();
    /**
     * the color space family to which this color space belongs
     */
    public final int family;

    /**
     * Main constructor.
     *
     * @param family the color space family
     */
    ColorSpace(final int family) {
        this.family = family;
    }

    /**
     * Gets a number returns a ColorSpace object.
     *
     * @param id the ID of the color space
     * @return the correct <CODE>ColorSpace</CODE> implementation
     */
    public static ColorSpace forId(final int id) {
        ColorSpace space;

        // Only ids 0 to 2 have shared instances. Every other id throws IllegalStateException.
        switch (id) {
            case 2:
                space = cmykInstance;
                break;
            case 0:
                space = grayInstance;
                break;
            case 1:
                space = rgbInstance;
                break;
            default:
                throw new IllegalStateException("Cannot handle color space: " + id + "!");
        }
        return space;
    }

    /**
     * l holds the color space array, and l.get(1) is its parameter entry.
     */
    private static ColorSpace createFromList(final int id, final List l) {
        ColorSpace space;

        switch (id) {
            case 5: {
                // the dictionary is read but not needed
                ((PdfObject) l.get(1)).getDictionary();
                space = new CmykColorSpace(id);
                break;
            }
            case 7: {
                // Indexed spaces receive the whole array.
                space = new IndexedColorSpace(id, l);
                break;
            }
            case 8: {
                final PdfStream iccArray = ((PdfObject) l.get(1)).getStream();

                space = new IccColorSpace(id, iccArray);
                break;
            }
            case 3: {
                final Map dic = ((PdfObject) l.get(1)).getDictionary();
                space = new CalGrayColorSpace(id, dic);
                break;
            }
            case 4: {
                Map dic = ((PdfObject) l.get(1)).getDictionary();
                space = new CalRgbColorSpace(id, dic);
                break;
            }
            // Separation is rendered as inverted gray.
            case 6:
                space = new InvertedGrayColorSpace();
                break;
            default:
                // Only ids 0 to 2 succeed here.
                space = forId(id);
                break;
        }
        return space;
    }

    /**
     * Creates a ColorSpace based on a PDF color specifier,
     *
     * @param name name that identifies a color space
     * @return a <code>ColorSpace</code>
     */
    public static ColorSpace forName(final String name) {
        // Works only for names mapping to ids 0 to 2. For example, "ICCBased" maps to 8 and throws
        // IllegalStateException in forId.
        return forId(idForName(name));
    }

    /**
     * Creates a ColorSpace based on a PDF color specifier,
     *
     * @param name name that identifies a color space
     * @param value the parameters of the color space
     * @return a <code>ColorSpace</code>
     */
    public static ColorSpace forNameAndValue(final String name, final PdfObject value) {
        final int id = idForName(name);
        ColorSpace space;

        switch (value.getType()) {
            // array
            case PdfObject.ARRAY:
                space = createFromList(id, value.getArray());
                break;
            // stream
            case PdfObject.STREAM:
                space = new IccColorSpace(id, value.getStream());
                break;
            default:
                space = forId(id);
                break;
        }
        return space;
    }

    public static ColorSpace forNameAndList(final String name, final List l) {
        final int id = idForName(name);

        return createFromList(id, l);
    }

    /**
     * CalGray and CalRGB share ids with the device spaces, so they resolve to the shared gray and
     * RGB instances. Unknown names throw IllegalArgumentException.
     */
    private static int idForName(final String name) {
        int id;

        if ("DeviceGray".equals(name) || "G".equals(name)) {
            id = 0;
        } else if ("DeviceRGB".equals(name) || "RGB".equals(name)) {
            id = 1;
        } else if ("DeviceCMYK".equals(name) || "CMYK".equals(name)) {
            id = 2;
        } else if ("CalGray".equals(name)) {
            id = 0;
        } else if ("CalRGB".equals(name)) {
            id = 1;
        } else if ("Separation".equals(name)) {
            id = 6;
        } else if ("ICCBased".equals(name)) {
            id = 8;
        } else if ("Indexed".equals(name) || "I".equals(name)) {
            id = 7;
        } else if ("CalCMYK".equals(name)) {
            id = 5;
        } else {
            throw new IllegalArgumentException("Cannot handle color space named '" + name + "'!");
        }
        return id;
    }

    /**
     * Converts a color in the CMYK color space to an RGB color.
     *
     * @param c      the cyan component
     * @param m      the magenta component
     * @param y      the yellow component
     * @param k      the black component
     * @return an Android RGB color value
     */
    protected static int cmykToRgb(final float c, final float m, final float y, final float k) {
        // Example: c=1, m=y=k=0 gives (0, 255, 255). c=0, k=0.5 gives r=0.5, which truncates to
        // 127.
        final float c1 = 1.0f - k;
        final float r = 1.0f - (c * c1 + k);
        final float g = 1.0f - (m * c1 + k);
        final float b = 1.0f - (c1 * y + k);
        
        return Color.rgb( (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    /**
     * @return the best bitmap configuration for an image in this color space
     */
    public Bitmap.Config bitmapConfig() {
        final Bitmap.Config ret;

        // One or two components hold only gray and alpha, which still need 8 bits each.
        if (this.numComponents() < 3) {
            ret = Bitmap.Config.ARGB_8888; // only alpha and gray values
        } else {
            ret = Bitmap.Config.ARGB_8888;  // color values
        }
        return ret;
    }

    /**
     * @return the number of components in this color space
     */
    public abstract int numComponents();

    /**
     * Creates a default color from specified components.
     * 
     * @param components components of a color, refer to the PDF specification for component meaning
     * @return an Android color
     */
    public abstract int colorFromComponents( final float[] components );

    /**
     * Creates a color from color values.
     *
     * @see ColorSpace#colorFromList(List)
     * @param values a color
     * @return an Android RGB color value
     */
    public int colorFromValues(final PdfObject[] values) {
        final float[] f = new float[values.length];

        for (int i = 0, numValues = values.length; i < numValues; ++i) {
            f[i] = values[i].getFloat();
        }
        return colorFromComponents(f);
    }

    /**
     * Creates a color from a color value.
     *
     * @see ColorSpace#colorFromValues(PdfObject[])
     * @param values a color
     * @return an Android RGB color value
     */
    public final int colorFromList(final List values) {
        // Every element must be a PdfObject, otherwise toArray throws ArrayStoreException.
        return colorFromValues((PdfObject[]) values.toArray(new PdfObject[values.size()]));
    }
}
