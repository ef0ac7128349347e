/*
 * Reverses horizontal differencing: each sample of a row is stored as the difference from the same
 * component of the pixel to its left, so the filter adds the reconstructed left value back in.
 * Rows are counted from the input length using the Predictor settings for colors, columns and
 * bitsPerComponent. Samples that are not 8 bits wide are processed bit by bit with modular sums
 * and padded rows, and 8-bit samples are restored in place in a byte array.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

import de.peldatec.common.util.BitReader;
import de.peldatec.common.util.BitWriter;
import de.peldatec.common.util.BufferUtil;

/**
 <p>Filter class which "decodes" a stream using the difference algorithm.</p>
 */
final class DifferenceFilter extends Predictor {
    /**
     <p>Create new DifferenceFilter.</p>

     @param decodeParms   filter decoding parameters
     */
    public DifferenceFilter(final Map decodeParms) {
        super(decodeParms);
    }

    /**
     <p>Decode the input data using the Difference algorithm.</p>

     @param    src  original source data
     @return decompressed data
     */
    @Override
    public final ByteBuffer decode(final ByteBuffer src) {
        // number of colour components per sample
        final int components = colors;
        // number of pixels per row
        final int rowPixels = columns;
        // number of bits per pixel
        final int bitsPerPixel = components * bitsPerComponent;
        // number of data rows in deflated data, each row starting on a byte boundary
        final int rows = src.remaining() / ((rowPixels * bitsPerPixel + 7) / 8);

        final ByteBuffer result;

        // components are not single bytes, so work on the bits
        if (bitsPerComponent != 8) {
            // Example row count: 10 columns of 3 colours at 4 bits make 120 bits, which is 15
            // bytes per row, so 45 input bytes give 3 rows. A trailing partial row is not decoded.
            final BitReader reader = new BitReader(src);
            final ByteArrayBuffer buffer = new ByteArrayBuffer(src.remaining());
            final BitWriter writer = new BitWriter(buffer);
            final int[] tmpBits = new int[components];

            for (int y = 0; y < rows; ++y) {
                // initial sample value
                for (int c = 0; c < components; ++c) {
                    // The first pixel of each row is stored as an absolute value, so it is copied
                    // unchanged and seeds the running sums.
                    tmpBits[c] = reader.readBits(bitsPerComponent);
                    writer.writeBits(bitsPerComponent, tmpBits[c]);
                }
                // apply difference to the read data
                for (int x = 1; x < rowPixels; ++x) {
                    for (int c = 0; c < components; ++c) {
                        // the sum is taken modulo 2^bitsPerComponent
                        tmpBits[c] = (tmpBits[c] + reader.readBits(bitsPerComponent)) & ((1 << bitsPerComponent) - 1);
                        // Example with 4-bit samples: previous 12 plus difference 7 gives 19, and
                        // 19 & 15 = 3.
                        writer.writeBits(bitsPerComponent, tmpBits[c]);
                    }
                }
                // skip the padding bits at the end of the row, and pad the written row alike
                reader.readBits(reader.remainingBits() % 8);
                // Example: after 30 bits the writer is 6 bits into a byte, so (8 - 6) % 8 = 2 zero
                // bits complete the row. On a byte boundary the expression gives 0.
                writer.writeBits((8 - writer.getBitCount() % 8) % 8, 0);
            }

            // The wrapper covers only the bytes written, not the buffer's whole capacity.
            result = ByteBuffer.wrap(buffer.buffer(), 0, buffer.length());
        }
        // bitsPerComponent = 8, let's work on the bytes directly
        else {
            final byte[] data = BufferUtil.toByteArray(src);
            // With 8-bit components bitsPerPixel is a multiple of 8, so this equals colors.
            final int bytesPerPixel = bitsPerPixel / 8;

            for (int y = 0; y < rows; ++y) {
                // start at the second pixel, leaving the first one at the previous value
                for (int x = bytesPerPixel, i = bytesPerPixel + y * rowPixels * bytesPerPixel; x < rowPixels * bytesPerPixel; ++x, ++i) {
                    // Because data is updated in place, the left neighbour has already been
                    // reconstructed, which turns the differences into running sums. Byte addition
                    // wraps: 200 + 100 stores 44.
                    data[i] += data[i - bytesPerPixel];
                }
            }

            result = ByteBuffer.wrap(data);
        }

        return result;
    }

}
