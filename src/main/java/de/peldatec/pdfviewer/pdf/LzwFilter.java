/*
 * Decodes LZW data whose codes, read by BitReader, grow from 9 to 12 bits, rebuilding the string
 * table as codes arrive. The bytes are then run through the Predictor built from the filter
 * parameters. Code 256 resets the table, 257 ends the data, and codes 0-255 are single bytes.
 */
package de.peldatec.pdfviewer.pdf;

import de.peldatec.common.util.BitReader;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

final class LzwFilter extends StreamDecoder {

    @Override
    public final ByteBuffer decode(final ByteBuffer input, final Map parameter) {
        byte table[][] = new byte[4096][];

        for (int i = 0; i < 256; ++i) {
            table[i] = new byte[]{(byte) i};
        }

        final BitReader br = new BitReader(input);
        final ByteArrayBuffer output = new ByteArrayBuffer(input.remaining());
        // last starts at 256 so that the first code after the start or a clear is written without
        // adding an entry; next is the cursor value at which codes gain a bit.
        int codeWidth = 9, last = 256, code = 0, cursor = 258, next = 511;

        while (input.hasRemaining() && (code = br.readBits(codeWidth)) != 257) {
            switch (code) {
                case 256:
                    // clear table
                    codeWidth = 9;
                    cursor = 258;
                    next = 511;
                    last = code;
                    continue;
                default:
                    // A code may be at most cursor, the slot about to be filled.
                    if (code > cursor) {
                        throw new IllegalStateException("Illegal code in LZW stream: " + code + "!");
                    }
                    if (last == 256) {
                        final byte[] entry = table[code];

                        if (entry == null) {
                            throw new IllegalStateException("Illegal code in LZW stream: " + code + "!");
                        }
                        output.append(entry, 0, entry.length);
                    } else {
                        byte[] entry = null, array = null;

                        if (code < cursor) {
                            array = table[code];
                            // A known code adds the previous string plus the first byte of this
                            // code's string.
                            entry = appendByte(table[last], array[0]);
                        } else {
                            // the code is the entry being added: the last string plus its own first byte
                            array = entry = appendByte(table[last], table[last][0]);
                        }
                        output.append(array, 0, array.length);
                        // Once all 4096 slots are used, no entries are added until a clear code.
                        if (cursor < table.length) {
                            table[cursor++] = entry;
                        }
                        // Widths grow one entry early: cursor 511 switches to 10 bits, 1023 to 11
                        // and 2047 to 12, which stays the maximum.
                        if (cursor >= next && codeWidth < 12) {
                            ++codeWidth;
                            next = (1 << codeWidth) - 1;
                        }
                    }
                    last = code;
            }
        }

        // run result through "Predictor" filter
        return Predictor.create(parameter).decode(ByteBuffer.wrap(output.buffer(), 0, output.length()));
    }

    /**
     * Append a byte to a byte array
     *
     * @param   array   array to append byte to
     * @param   b       byte to append to end of array
     * @return          resulting byte array
     */
    private static byte[] appendByte(final byte[] array, final byte b) {
        final byte[] result = new byte[array.length + 1];

        System.arraycopy(array, 0, result, 0, array.length);
        result[result.length - 1] = b;
        return result;
    }
}
