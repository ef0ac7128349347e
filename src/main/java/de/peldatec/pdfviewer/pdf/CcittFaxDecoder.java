/*
 * Decodes CCITT fax-compressed bitonal image data from a PDF stream into packed rows of one bit
 * per pixel. Static maps built from the string tables turn variable-length code words into run
 * lengths, vertical offsets or literal pixel strings. decode reads the input one bit at a time
 * into a growing string, tests it against those maps and writes the runs through a BitWriter.
 * After each row it pads the output to a byte boundary and copies the row into a reference line
 * that the two-dimensional modes compare against, so rows must be decoded strictly in order.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

import de.peldatec.common.util.BitReader;
import de.peldatec.common.util.BitWriter;

/**
 * Decode CCITT facsimile data (used in fax documents)
 */
final class CcittFaxDecoder extends StreamDecoder {

    // Run-length codes for white (0) and black (1) and their code words.
    private static final String[] runLengthCodes = new String[]{
            "0 00110101 0000110111",
            "1 000111 010",
            "2 0111 11",
            "3 1000 10",
            "4 1011 011",
            "5 1100 0011",
            "6 1110 0010",
            "7 1111 00011",
            "8 10011 000101",
            "9 10100 000100",
            "10 00111 0000100",
            "11 01000 0000101",
            "12 001000 0000111",
            "13 000011 00000100",
            "14 110100 00000111",
            "15 110101 000011000",
            "16 101010 0000010111",
            "17 101011 0000011000",
            "18 0100111 0000001000",
            "19 0001100 00001100111",
            "20 0001000 00001101000",
            "21 0010111 00001101100",
            "22 0000011 00000110111",
            "23 0000100 00000101000",
            "24 0101000 00000010111",
            "25 0101011 00000011000",
            "26 0010011 000011001010",
            "27 0100100 000011001011",
            "28 0011000 000011001100",
            "29 00000010 000011001101",
            "30 00000011 000001101000",
            "31 00011010 000001101001",
            "32 00011011 000001101010",
            "33 00010010 000001101011",
            "34 00010011 000011010010",
            "35 00010100 000011010011",
            "36 00010101 000011010100",
            "37 00010110 000011010101",
            "38 00010111 000011010110",
            "39 00101000 000011010111",
            "40 00101001 000001101100",
            "41 00101010 000001101101",
            "42 00101011 000011011010",
            "43 00101100 000011011011",
            "44 00101101 000001010100",
            "45 00000100 000001010101",
            "46 00000101 000001010110",
            "47 00001010 000001010111",
            "48 00001011 000001100100",
            "49 01010010 000001100101",
            "50 01010011 000001010010",
            "51 01010100 000001010011",
            "52 01010101 000000100100",
            "53 00100100 000000110111",
            "54 00100101 000000111000",
            "55 01011000 000000100111",
            "56 01011001 000000101000",
            "57 01011010 000001011000",
            "58 01011011 000001011001",
            "59 01001010 000000101011",
            "60 01001011 000000101100",
            "61 00110010 000001011010",
            "62 00110011 000001100110",
            "63 00110100 000001100111",
            "64 11011 0000001111",
            "128 10010 000011001000",
            "192 010111 000011001001",
            "256 0110111 000001011011",
            "320 00110110 000000110011",
            "384 00110111 000000110100",
            "448 01100100 000000110101",
            "512 01100101 0000001101100",
            "576 01101000 0000001101101",
            "640 01100111 0000001001010",
            "704 011001100 0000001001011",
            "768 011001101 0000001001100",
            "832 011010010 0000001001101",
            "896 011010011 0000001110010",
            "960 011010100 0000001110011",
            "1024 011010101 0000001110100",
            "1088 011010110 0000001110101",
            "1152 011010111 0000001110110",
            "1216 011011000 0000001110111",
            "1280 011011001 0000001010010",
            "1344 011011010 0000001010011",
            "1408 011011011 0000001010100",
            "1472 010011000 0000001010101",
            "1536 010011001 0000001011010",
            "1600 010011010 0000001011011",
            "1664 011000 0000001100100",
            "1728 010011011 0000001100101",
            "1792 00000001000 00000001000",
            "1856 00000001100 00000001100",
            "1920 00000001101 00000001101",
            "1984 000000010010 000000010010",
            "2048 000000010011 000000010011",
            "2112 000000010100 000000010100",
            "2176 000000010101 000000010101",
            "2240 000000010110 000000010110",
            "2304 000000010111 000000010111",
            "2368 000000011100 000000011100",
            "2432 000000011101 000000011101",
            "2496 000000011110 000000011110",
            "2560 000000011111 000000011111",
    };
    // map to store white run-length codes
    private static final Map whiteCodes = new HashMap();
    // map to store black run-length codes
    private static final Map blackCodes = new HashMap();

    static {
        // k = run length, b = code word        
        for (final String m : runLengthCodes) {
            // Each entry holds three space-separated fields: the run length, the white code word
            // and the black code word; for example "2 0111 11" maps white "0111" and black "11" to
            // a run of 2 pixels. Keys are kept as bit strings so they can be matched directly
            // against the decoder's string buffer.
            final String[] w = m.split(" ");

            final int k = Integer.parseInt(w[0]);
            final String b1 = w[1], b2 = w[2];

            whiteCodes.put(b1, k);
            // From 1792 upwards both columns are identical, so those makeup codes land in both
            // maps with the same lengths.
            blackCodes.put(b2, k);
        }
    }
    // vertical mode codes: the offset of a1 from b1 and its code word
    private static final String[] verticalCodes = new String[]{
            "0 1",
            "1 011",
            "2 000011",
            "3 0000011",
            "-1 010",
            "-2 000010",
            "-3 0000010"
    };
    // vertical mode codes as map
    private static final Map verticalCodeMap = new HashMap();

    static {
        // Each entry is an offset followed by its code word, stored as code word to offset; for
        // example "011" maps to +1 and "010" to -1.
        for (final String j : verticalCodes) {
            final String[] w = j.split(" ");

            final int k = Integer.parseInt(w[0]);
            final String b1 = w[1];

            verticalCodeMap.put(b1, k);
        }
    }
    // uncompressed mode codes: the code word and the pixels it stands for, * marking an exit code
    private static final String[] uncompressedCodes = new String[]{
            "1 1",
            "01 01",
            "001 001",
            "0001 0001",
            "00001 00001",
            "000001 00000",
            "0000001 *",
            "00000001 *0",
            "000000001 *00",
            "0000000001 *000",
            "00000000001 *0000"
    };
    // uncompressed mode codes as map
    private static final Map uncompressedCodeMap = new HashMap();

    static {
        // Each code word maps to the pixel string it stands for; a leading "*" marks an exit code
        // whose remaining characters are still written as pixels, so "000000001" yields "*00" and
        // writes two 0 bits before leaving uncompressed mode.
        for (final String s : uncompressedCodes) {
            final String[] w = s.split(" ");

            final String code = w[0];
            final String value = w[1];

            uncompressedCodeMap.put(code, value);
        }
    }

    @Override
    public final ByteBuffer decode(final ByteBuffer input, final Map parms) {
        // determine parameters
        final int K = parms.containsKey("K") ? ((PdfObject) parms.get("K")).getInt() : 0;
        // Absent entries fall back to defaults: K is 0 (pure one-dimensional coding),
        // EncodedByteAlign and BlackIs1 are false, Columns is 1728 and Rows is 0, which the main
        // loop treats as no row limit.
        final boolean encodedByteAlign = parms.containsKey("EncodedByteAlign") ? ((PdfObject) parms.get("EncodedByteAlign")).getBoolean() : false;
        final boolean blackIs1 = parms.containsKey("BlackIs1") ? ((PdfObject) parms.get("BlackIs1")).getBoolean() : false;
        final int columns = parms.containsKey("Columns") ? ((PdfObject) parms.get("Columns")).getInt() : 1728;
        final int rows = parms.containsKey("Rows") ? ((PdfObject) parms.get("Rows")).getInt() : 0;
        // The upper bound keeps columns + 7 from overflowing when the row width is rounded up to
        // whole bytes below.
        if (columns <= 0 || columns > Integer.MAX_VALUE - 7) {
            throw new IllegalStateException("Invalid CCITT column count " + columns + "! Aborting decoding.");
        }
        // prepare output and iteration over input bit-wise
        final ByteArrayBuffer output = new ByteArrayBuffer(input.remaining());
        // The writer appends bits MSB first into output; the input length is only an initial
        // capacity for the growing buffer.
        final BitWriter writer = new BitWriter(output);
        final BitReader reader = new BitReader(input);
        // Holds the bits of the code word currently being read; every branch that recognises a
        // code clears it so the next code starts from an empty string.
        final StringBuilder buffer = new StringBuilder();
        // Counts EOL codes seen with no pixel code between them; it decides when the block ends
        // and stops repeated EOLs from padding output or input again.
        int consecutiveEol = 0;
        String rc;
        int column = 0;
        int line = 0;
        // K < 0 means every row is two-dimensional; K > 0 lets the bit after each EOL choose per
        // row; K == 0 keeps one-dimensional coding throughout.
        boolean twoD = K < 0;
        // previous line data
        byte[] referenceLine = new byte[(columns + 7) >> 3];
        // Bytes per output row, e.g. 1728 columns gives (1728 + 7) >> 3 = 216. The reference line
        // starts all zero, so the first two-dimensional row is compared against an all-white line.
        final int lineWidth = referenceLine.length;
        // Color of the run being coded, false for white; internally white is written as 0 and
        // black as 1, and every row starts white.
        boolean black = false;
        boolean endOfBlock = false;

        // iterate over input until end of lines or end of input
        while (!endOfBlock && reader.remainingBits() > 0 && (line < rows || rows == 0)) {
            // read bit from input
            buffer.append(reader.readBits(1) == 0 ? '0' : '1');

            rc = buffer.toString();
            // Throws once more than 13 bits have accumulated without a match, so unrecognisable
            // input ends in an exception rather than an endless loop.
            checkCodeLength(rc);

            // check codes
            //
            if (twoD) {
                // we are in two-dimensional mode
                //
                if ("0001".equals(rc)) {
                    // is it the pass mode code?
                    final int b2 = findNextTransition(skipRun(column, black, referenceLine), referenceLine);

                    // Pass mode: skipRun finds b1 on the reference line and findNextTransition the
                    // following change b2; the current color is filled up to b2 without switching
                    // color. E.g. at column 10 with reference changes at 14 and 20, ten pixels are
                    // written and column becomes 20.
                    writer.writeFill(b2 - column, black);
                    column = b2;
                    consecutiveEol = 0;
                    buffer.delete(0, buffer.length());
                } else if ("001".equals(rc)) {
                    // is it horizontal mode run length code?
                    // read run-lengths and add them to output
                    final int firstRun = readRunLength(reader, black ? blackCodes : whiteCodes);
                    // Horizontal mode: two runs follow, first in the current color and then in the
                    // opposite one, each read with its color's map. Black is left unchanged
                    // because the pair of runs returns to the starting color; e.g. white 3 then
                    // black 5 advances column by 8.
                    writer.writeFill(firstRun, black);
                    final int secondRun = readRunLength(reader, black ? whiteCodes : blackCodes);
                    writer.writeFill(secondRun, !black);

                    column += firstRun + secondRun;
                    consecutiveEol = 0;
                    buffer.delete(0, buffer.length());
                } else if (verticalCodeMap.get(rc) != null) {
                    // is it a vertical mode code?
                    final int xDiff = (Integer) verticalCodeMap.get(rc);

                    // b1 is capped at columns because the reference line has padding bits past the
                    // row end and findNextTransition returns the full bit count when no change
                    // exists; e.g. 10 columns in a 16-bit line with no change gives 16, capped to
                    // 10.
                    final int b1 = Math.min(skipRun(column, black, referenceLine), columns);

                    // The code word's offset moves a1 relative to b1, e.g. b1 = 12 and code "011"
                    // (+1) gives 13, so 13 - column pixels of the current color are written.
                    final int b = b1 + xDiff;

                    // fill bits from last background color to the match position
                    writer.writeFill(b - column, black);

                    // A vertical code ends the current run, so the next run has the opposite
                    // color.
                    black = !black;
                    column = b;
                    buffer.delete(0, buffer.length());
                    consecutiveEol = 0;
                } else if ("0000001111".equals(rc)) {
                    // is it the uncompressed codes introduction? its pixels add to the run
                    final int bits = writer.getBitCount();

                    // Literal pixels are written directly by readUncompressed, so the column
                    // advances by the writer's bit count difference; the returned bit gives the
                    // color of the run that follows.
                    black = readUncompressed(reader, writer);
                    column += writer.getBitCount() - bits;
                    buffer.delete(0, buffer.length());
                    consecutiveEol = 0;
                }
            } else {
                // we are in one-dimensional mode

                // is it the next code word for filled or non-filled transitions?
                final Integer code = black ? (Integer) blackCodes.get(rc) : (Integer) whiteCodes.get(rc);

                // The lookup uses the map of the current color. A makeup code of 64 or more is
                // followed by a terminating code of the same color, e.g. white "11011" (64) then
                // "0111" (2) gives 66; readRunLength itself keeps adding further makeup codes.
                if (code != null) {
                    // a makeup code is followed by the terminating code of the same color
                    final int k = code >= 64 ? code + readRunLength(reader, black ? blackCodes : whiteCodes) : code;

                    // fill k pixel with the current background color
                    writer.writeFill(k, black);
                    // switch current background color
                    black = !black;
                    // Tracks pixels written in this row; reaching columns ends the row in the EOL
                    // check below even without an EOL code.
                    column += k;

                    buffer.delete(0, buffer.length());
                    consecutiveEol = 0;
                } else if ("000000001111".equals(rc)) {
                    // is it the uncompressed codes introduction? its pixels add to the run
                    final int bits = writer.getBitCount();

                    // Same handling as the two-dimensional uncompressed branch, but entered
                    // through the longer one-dimensional extension code.
                    black = readUncompressed(reader, writer);
                    column += writer.getBitCount() - bits;
                    buffer.delete(0, buffer.length());
                    consecutiveEol = 0;
                }
            }
            // is it the EOL code?
            if (rc.endsWith("000000000001") || column >= columns) {
                // an EOL after a full row (or before the first row) ends no further line
                final boolean endsLine = column > 0;
                // fill the end of the line with the current background color to ensure that every line is filled up
                if (column > 0 && column < columns) {
                    // Short rows are padded to the full width so that every output row, after the
                    // byte alignment below, occupies exactly lineWidth bytes, which the
                    // reference-line copy relies on.
                    writer.writeFill(columns - column, false);
                }
                // align the output bytes on the next byte
                int bitsToFill = writer.getBitCount() % 8;
                // Pads the output to the next byte; only on the first EOL of a sequence since
                // repeated EOLs add no pixels. E.g. 10 columns leave 2 bits in the last byte, so 6
                // zero bits are added, while 1728 columns need none.
                if (consecutiveEol == 0 && bitsToFill > 0) {
                    writer.writeBits(8 - (writer.getBitCount() % 8), 0);
                }
                // remainingBits() % 8 is the number of unread bits in the current input byte; with
                // EncodedByteAlign they are discarded so the next code starts on a byte boundary,
                // e.g. 3 bits consumed leaves 5 to skip.
                bitsToFill = reader.remainingBits() % 8;
                // skip any invalid bits
                if (consecutiveEol == 0 && encodedByteAlign && bitsToFill > 0) {
                    reader.readBits(bitsToFill);
                }
                // remember the decoded line for 2D look-back
                if (K != 0 && endsLine) {
                    // The finished row starts at lineWidth * line in the output, e.g. 216 bytes
                    // per row and row 3 gives bytes 648 to 863. One-dimensional data never reads
                    // the reference line, so the copy is skipped when K is 0.
                    System.arraycopy(output.buffer(), lineWidth * line, referenceLine, 0, lineWidth);
                }
                // count consecutive EOL
                if (rc.endsWith("000000000001")) {
                    // do we switch to one-dimensional encoding?
                    // if K > 0 test the next bit for encoding: 1 for one-dimensional and 0 for two-dimensional encoded data
                    twoD = K > 0 ? reader.readBits(1) == 0 : twoD;
                    // test whether to end the decoding prematurely
                    if ((++consecutiveEol >= 6 || consecutiveEol >= 2 && K < 0)) {
                        // Six EOLs in a row end the block; in pure two-dimensional coding two
                        // consecutive EOLs already do.
                        endOfBlock = true;
                    }
                    // The EOL is recognised by suffix after no other branch matched, so the buffer
                    // still holds it and must be cleared here.
                    buffer.delete(0, buffer.length());
                }
                // advance to next image line
                if (endsLine) {
                    // Only an EOL after pixels counts as a row, so an EOL before the first row or
                    // a repeated EOL adds no empty rows.
                    ++line;
                }
                // Each new row begins at column 0 with a white run.
                column = 0;
                black = false;
            }
        }
        // return resulting byte buffer
        final byte[] result = output.buffer();

        // Pixels were written with 1 for black; unless BlackIs1 is set every written byte is
        // inverted, padding bits included, so 0 means black in the result.
        if (!blackIs1) {
            // if 1 is the color for white we invert the bits
            int to = output.length();
            for (int i = 0; i < to; ++i) {
                result[i] = (byte) ~result[i];
            }
        }

        // Only the written length is wrapped; the backing array may be larger than the decoded
        // data.
        return ByteBuffer.wrap(output.buffer(), 0, output.length());
    }

    /**
     * Reads tokens from the reader and writes the corresponding bits to the writer
     * until an EOL or an uncompressed exit code is reached
     *
     * @param reader BitReader to parse
     * @param writer BitWriter to store output bits
     * @return original pixel color
     */
    private static boolean readUncompressed(final BitReader reader, final BitWriter writer) {
        // by default we write the current background color
        boolean color = false;
        // Becomes true once an exit code has been read; running out of input also ends the loop,
        // returning white.
        boolean endReached = false;

        // read white-black run codes until exit code is detected
        while (!endReached && reader.remainingBits() > 0) {
            // readCode reads one bit at a time until the bits form a key of the uncompressed map,
            // e.g. "001" returns "001" and writes the pixels 0, 0, 1.
            String rc = readCode(reader, uncompressedCodeMap).toString();

            // we abort the reading when an exit code
            // is detected, i.e. it contains an asterisk character
            if (rc.startsWith("*")) {
                // set true color and return
                rc = rc.substring(1);
                // After an exit code one more bit gives the color of the next run, 1 meaning
                // black.
                color = reader.readBits(1) == 1;
                endReached = true;
            }
            // write code word
            for (int i = 0, to = rc.length(); i < to; ++i) {
                // Subtracting 48 turns the characters '0' and '1' into the bit values 0 and 1.
                writer.writeBits(1, rc.charAt(i) - 48);
            }
        }

        return color;
    }

    /**
     * Read a run-length code
     *
     * @param reader reader with input
     * @param codeMap codeMap to use
     * @return resulting run length
     */
    private static Integer readRunLength(final BitReader reader, final Map codeMap) {
        Integer rc = (Integer) readCode(reader, codeMap);

        // makeup codes of 64 and above are followed by a further code
        if (rc >= 64) {
            // Makeup codes chain by recursion until a terminating code below 64 arrives, e.g. 2560
            // + 2560 + 10 gives 5130.
            rc += readRunLength(reader, codeMap);
        }

        return rc;
    }

    /**
     * read a code
     *
     * @param reader  reader with binary input
     * @param codeMap map of codes to values
     * @return retrieved code's value
     */
    private static Object readCode(final BitReader reader, final Map codeMap) {
        final StringBuilder buffer = new StringBuilder();
        Object rc = null;

        // Bits are added one at a time and the first match wins; the code sets are prefix-free, so
        // the shortest match is the intended code.
        while (rc == null && reader.remainingBits() > 0) {
            buffer.append(reader.readBits(1) == 0 ? '0' : '1');

            final String code = buffer.toString();

            rc = codeMap.get(code);

            // The length check runs after the lookup, so a 13-bit code still matches while a
            // fourteenth unmatched bit throws.
            checkCodeLength(code);
        }

        return rc;
    }

    /**
     * Safety check for infinite loops when reading invalid input via readCode().
     *
     * @param buffer code read so far
     */
    private static void checkCodeLength(final String buffer) {
        // codes longer than 13 bits are invalid
        if (buffer.length() > 13) {
            throw new IllegalStateException("Cannot decode CCITT input '" + buffer + "'! Aborting decoding.");
        }
    }

    /**
     * Skip a run of constant color starting from the position a0 in the line string
     *
     * @param a0    start position
     * @param black true if the current color is black
     * @param referenceLine previous line, the reference for 2D codes
     * @return new a0 position
     */
    private static int skipRun(final int a0, final boolean black, final byte[] referenceLine) {
        // at the start of a line a0 lies before the first pixel, so a black first pixel is a transition
        if (a0 == 0 && !black && (referenceLine[0] & 128) != 0) {
            // At row start a0 lies before the first pixel, so a black first pixel on the reference
            // line is already the change b1 at position 0.
            return 0;
        }
        // calculate first test bit from a0's byte position
        int testBit = (1 << (7 - a0 % 8));
        int a1 = a0;
        // Counts every bit of the reference line, including the padding past columns.
        final int maxBits = referenceLine.length << 3;

        // skip all positions of the given color
        while (a1 < maxBits && (((referenceLine[a1 >> 3] & testBit) != 0) != black)) {
            // The loop skips reference pixels whose color differs from the current color. E.g.
            // white at column 5 with reference black at 5 to 7, white at 8 to 11 and black from 12
            // leaves a1 at 8.
            ++a1;
            // rotate test bit
            testBit = testBit == 1 ? 128 : (testBit >> 1);
        }

        // a1 now sits on a run of the current color, so the result is the end of that run; in the
        // example above this is 12.
        return findNextTransition(a1, referenceLine);
    }

    /**
     * Find the next transition position starting from the position a0 in the line string.
     * Returns the size of the line string if no transition was found.
     *
     * @param a0    start position
     * @param referenceLine previous line, the reference for 2D codes
     * @return next transition
     */
    private static int findNextTransition(final int a0, final byte[] referenceLine) {
        // we start with the current color
        final int maxBits = referenceLine.length << 3;
        int a1 = a0;

        // A start at or past the end returns the start unchanged.
        if (a1 < maxBits) {
            int testBit = (1 << (7 - a1 % 8));
            // a1 equals a0 here, so this is the color of the start pixel; the loop stops at the
            // first pixel of the other color, or at maxBits if none exists.
            final boolean color = (referenceLine[a0 >> 3] & testBit) != 0;

            // skip all positions, we come across
            while (a1 < maxBits && ((referenceLine[a1 >> 3] & testBit) != 0) == color) {
                ++a1;
                testBit = testBit == 1 ? 128 : (testBit >> 1);
            }
        }

        return a1;
    }
}
