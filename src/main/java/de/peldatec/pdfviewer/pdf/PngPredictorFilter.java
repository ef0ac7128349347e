/*
 * Reverses PNG row filtering: every row starts with a tag byte, and the following bytesPerLine
 * bytes are restored from bytes already decoded to the left and in the previous row. Rows are
 * decoded in order, because prevLine must hold the previous reconstructed row. With predictor 15
 * each row's tag picks the algorithm; otherwise the configured value applies to every row.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 <p>Filter class for PNG prediction.</p>
 */
final class PngPredictorFilter extends Predictor {

    /** the predictor extracted from the filter parameters */
    private final int predictor;

    /**
     <p>Create new Predictor.</p>

     @param decodeParms   filter decoding parameters
     */
    public PngPredictorFilter(final Map decodeParms) {
        super(decodeParms);

        // A missing Predictor entry ends construction with a NullPointerException, because the
        // value is read unconditionally.
        this.predictor = ((PdfObject) decodeParms.get("Predictor")).getInt();
    }

    /**
     <p>Apply the PNG predictor.</p>

     @param    src original source data
     @return decoded data
     */
    @Override
    public final ByteBuffer decode(final ByteBuffer src) {
        // pixelSize is the left-neighbour distance in bytes and is at least 1. One colour at 1 bit
        // gives ceil(1/8) = 1, and 3 colours at 8 bits give 3.
        final int pixelSize = (int) Math.ceil((colors * bitsPerComponent) / 8f);
        // Example: 3 colours at 8 bits over 5 columns make 15 bytes per row. Sub-byte rows round
        // up to whole bytes.
        final int bytesPerLine = (colors * bitsPerComponent * columns + 7) / 8;
        final byte[] curLine = new byte[bytesPerLine];
        final byte[] prevLine = new byte[bytesPerLine];
        // prevLine starts all zero, so on the first row Up, Average and Paeth treat the row above
        // as zeros.
        final ByteArrayBuffer buffer = new ByteArrayBuffer(src.remaining());

        for (int line = 0; src.hasRemaining(); ++line) {
            // which PNG predictor is used for this line?
            int predictor = src.get();

            // With 15 the tag 0..4 is shifted into the 10..14 range of the cases below; otherwise
            // the tag byte is consumed but ignored.
            if (this.predictor == 15) {
                predictor += 10;
            } else {
                predictor = this.predictor;
            }

            // A full row is required: a truncated last row makes ByteBuffer.get throw
            // BufferUnderflowException.
            src.get(curLine);

            // Values without a case, such as 10 (tag 0), leave the row as read.
            switch (predictor) {
                // Sub
                case 11:
                    for (int i = pixelSize; i < bytesPerLine; ++i) {
                        // The left byte was decoded earlier in this loop, and byte addition wraps
                        // modulo 256.
                        curLine[i] += curLine[i - pixelSize];
                    }
                    break;

                // Up
                case 12:
                    // On the first row prevLine is still zero, so skipping it gives the same
                    // result.
                    if (line > 0) {
                        for (int i = 0; i < bytesPerLine; ++i) {
                            curLine[i] += prevLine[i];
                        }
                    }
                    break;

                // Average
                case 13: {
                    // the bytes of the first pixel have no left neighbour, which counts as 0
                    for (int i = 0; i < bytesPerLine; ++i) {
                        // Example: left 100 and above 51 give (151) >> 1 = 75, which is added to
                        // the stored byte.
                        curLine[i] += (((i < pixelSize ? 0 : curLine[i - pixelSize] & 0xFF) + (prevLine[i] & 0xFF)) >> 1);
                    }
                }
                break;

                // Paeth
                case 14: {
                    // the bytes of the first pixel have no left neighbours, which count as 0
                    for (int i = 0; i < bytesPerLine; ++i) {
                        final int a = i < pixelSize ? 0 : curLine[i - pixelSize] & 0xFF;
                        final int b = prevLine[i] & 0xFF;
                        final int c = i < pixelSize ? 0 : prevLine[i - pixelSize] & 0xFF;
                        // Example: a=10, b=20, c=15 give p=15, pa=5, pb=5 and pc=0, so c is
                        // chosen. Ties favour a, then b.
                        final int p = a + b - c;
                        final int pa = Math.abs(p - a);
                        final int pb = Math.abs(p - b);
                        final int pc = Math.abs(p - c);
                        int pr;

                        if (pa <= pb && pa <= pc) {
                            pr = a;
                        } else if (pb <= pc) {
                            pr = b;
                        } else {
                            pr = c;
                        }
                        curLine[i] += pr;
                    }
                }
                break;
            }
            // Only decoded row bytes are appended; the tag bytes are dropped from the output.
            buffer.append(curLine, 0, bytesPerLine);

            // The decoded row becomes the row above for the next line.
            System.arraycopy(curLine, 0, prevLine, 0, bytesPerLine);
        }

        return ByteBuffer.wrap(buffer.toByteArray());
    }
}
