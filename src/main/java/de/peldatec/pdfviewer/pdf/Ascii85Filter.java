/*
 * Decodes ASCII85 text. Each group of five characters, read through
 * PdfDocument.nextSignificantChar, is summed as base-85 digits and written as four bytes. A 'z'
 * stands for four zero bytes, and '~' ends the data after a shorter last group.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

final class Ascii85Filter extends StreamDecoder {

    @Override
    public final ByteBuffer decode(final ByteBuffer input, final Map parameter) {
        ByteArrayBuffer output = new ByteArrayBuffer(input.remaining());
        boolean end = false;

        while (input.hasRemaining() && !end) {
            // factor is the weight of the current digit, starting with 85^4
            int value = 0, count = 4, factor = 52200625, i;

            for (i = 0; i < 5; ++i) {
                final int ch = PdfDocument.nextSignificantChar(input);

                if (ch == '~') {
                    // pad the incomplete group, which yields one byte less than the digits read
                    value += factor * 126;
                    count = i > 0 ? i - 1 : 0;
                    break;
                } else if (ch == 'z') {
                    // A 'z' opening a group leaves value 0 and count 4, so four zero bytes are
                    // written.
                    if (i == 0) {
                        break;
                    } else {
                        throw new IllegalStateException("Illegal position of 'z' character in ascii85 stream: " + i + "', must be position 0!");
                    }
                } else if (ch >= 33 && ch <= 'u') {
                    value += (ch - 33) * factor;
                    factor /= 85;
                } else {
                    throw new IllegalStateException("Illegal character in ascii85 stream: '" + (char) ch + "'!");
                }
            }

            // A group cut short by '~' ends decoding; e.g. '~' after three digits gives count 2
            // and two output bytes.
            end = count != 4;
            for (i = 0; i < count; ++i) {
                // Bytes leave value from most to least significant, shifted by 24, 16, 8 and 0.
                output.append((value >> 24 - 8 * i) & 0xFF);
            }
        }

        return ByteBuffer.wrap(output.buffer(), 0, output.length());
    }
}
