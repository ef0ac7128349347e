/*
 * Builds a color table from a PDF indexed color space array: element 1 is the base color space,
 * element 2 the highest index and element 3 the table bytes, as a stream or a string. The
 * constructor decodes every entry ahead of time. For each entry it reads one byte per base
 * component, scales it to 0..1, converts it with the base space and stores the resulting color.
 * Lookups then index this list by the first component. Example: a base space with three components
 * and highest index 1 gives 2 entries from 6 bytes.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An indexed color space, whose colors are looked up in a table
 * 
 */
final class IndexedColorSpace extends ColorSpace {

    /**
     * list of sampled colors
     */
    private final List samples;

    /**
     * Create an indexed color space from its definition
     * 
     * @param family            the color space family
     * @param functionDefinition    definition with base color space, highest sample index and sample data
     */
    public IndexedColorSpace(final int family, final List functionDefinition) {
        super(family);

        // read the base color space
        final PdfObject o = ((PdfObject) functionDefinition.get(1)).resolve();
        // An array in element 1 supplies a family name and a parameter for forNameAndValue;
        // otherwise the unresolved element 1 is read as a name.
        final ColorSpace colorSpace = o.getType() == PdfObject.ARRAY ? ColorSpace.forNameAndValue(((PdfObject) o.getArray().get(0)).getString(), ((PdfObject) o.getArray().get(1)).resolve()) : ColorSpace.forName(((PdfObject) functionDefinition.get(1)).getString());
        final int numberOfInputValues = colorSpace.numComponents();
        // read the number of samples
        final int numberOfSamples = ((PdfObject) functionDefinition.get(2)).getInt() + 1;
        // get the stream with the samples
        final PdfObject sampleStream = ((PdfObject) functionDefinition.get(3)).resolve();
        // Stream data is decoded first; a string is wrapped as its raw bytes.
        final ByteBuffer buf = sampleStream.getType() == PdfObject.STREAM ? sampleStream.getStream().getDecodedData() : ByteBuffer.wrap(sampleStream.getBytes());
        // here we store the temporary color values
        PdfObject[] values = new PdfObject[numberOfInputValues];

        // This only sets the initial capacity, capped by the bytes available; the loop still adds
        // numberOfSamples entries.
        samples = new ArrayList(Math.min(numberOfSamples, buf.remaining()));
        for (int i = 0; i < numberOfSamples; ++i) {
            for (int ii = 0; ii < numberOfInputValues; ++ii) {
                // The mask 0xff reads the byte as unsigned, so 255 becomes 1.0 and 128 about
                // 0.502; a table that is too short makes buf.get throw BufferUnderflowException.
                values[ii] = new PdfObject(Double.valueOf((buf.get() & 0xff) / 255d));
            }
            samples.add(colorSpace.colorFromValues(values));
        }
    }

    @Override
    public final int colorFromValues(final PdfObject[] values) {
        // An index outside 0 to the highest index throws IndexOutOfBoundsException.
        return ((Integer) samples.get(values[0].getInt())).intValue();
    }

    @Override
    public final int colorFromComponents(final float[] components) {
        // The float is truncated toward zero, so 2.9 picks entry 2.
        return ((Integer) samples.get((int) components[0])).intValue();
    }

    @Override
    public final Bitmap.Config bitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public final int numComponents() {
        return 1;
    }
}
