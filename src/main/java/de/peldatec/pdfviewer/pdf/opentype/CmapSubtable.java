/*
 * Reads character-to-glyph mappings straight from a 'cmap' subtable in the shared font buffer,
 * using absolute reads so the buffer position is never moved. getGlyphIndex looks up the code
 * first. For a Windows symbol subtable it retries one-byte codes in the 0xF000 page. lookup reads
 * format 0 and format 6 tables directly and handles any other format as format 4 segments.
 */
package de.peldatec.pdfviewer.pdf.opentype;

import java.nio.ByteBuffer;

/**
 * A subtable of the 'cmap' table in format 0, 4 or 6
 *
 */
public final class CmapSubtable {

    /**
     * font data
     */
    private final ByteBuffer data;
    /**
     * offset of the subtable in the font data
     */
    private final int offset;
    /**
     * format of the subtable
     */
    private final int format;
    /**
     * true for a Windows symbol (3,0) subtable, which maps single byte codes to 0xF000-0xF0FF
     */
    private final boolean symbol;

    /**
     * Creates a subtable
     *
     * @param   data    font data
     * @param   offset  offset of the subtable in the font data
     * @param   format  format of the subtable, i.e. 0, 4 or 6
     * @param   symbol  true for a Windows symbol subtable
     */
    CmapSubtable(final ByteBuffer data, final int offset, final int format, final boolean symbol) {
        this.data = data;
        this.offset = offset;
        this.format = format;
        this.symbol = symbol;
    }

    /**
     * Maps a character code to a glyph index
     *
     * @param   code    character code
     * @return  glyph index, 0 if the code is not mapped
     */
    public char getGlyphIndex(final char code) {
        char result = lookup(code);

        // Example: code 0x41 with no mapping in a symbol subtable is retried as 0xF041.
        if (result == 0 && symbol && code < 0x100) {
            result = lookup(0xF000 | code);
        }

        return result;
    }

    /**
     * Looks up a character code in this subtable
     *
     * @param   code    character code
     * @return  glyph index, 0 if the code is not mapped
     */
    private char lookup(final int code) {
        char result = 0;

        if (format == 0) {
            // byte encoding table
            if (code < 256) {
                // The format 0 header is 6 bytes, followed by 256 one-byte glyph ids.
                result = (char) (data.get(offset + 6 + code) & 0xFF);
            }
        } else if (format == 6) {
            // trimmed table mapping
            final int index = code - data.getChar(offset + 6);

            if (index >= 0 && index < data.getChar(offset + 8)) {
                result = data.getChar(offset + 10 + (index << 1));
            }
        } else {
            // segment mapping to delta values
            final int segCountX2 = data.getChar(offset + 6);
            final int endCodes = offset + 14;
            // The extra 2 skips the reserved pad between the end codes and the start codes.
            final int startCodes = endCodes + segCountX2 + 2;
            final int idDeltas = startCodes + segCountX2;
            final int idRangeOffsets = idDeltas + segCountX2;

            for (int seg = 0; seg < segCountX2; seg += 2) {
                // Segments are sorted by end code, so the first segment ending at or after the
                // code is the only candidate; if the code is below its start, the result stays 0
                // and the loop still breaks.
                if (code <= data.getChar(endCodes + seg)) {
                    final int startCode = data.getChar(startCodes + seg);
                    final int idRangeOffset = data.getChar(idRangeOffsets + seg);
                    final short idDelta = data.getShort(idDeltas + seg);

                    // the cast to char takes the sum modulo 65536
                    if (code >= startCode && idRangeOffset == 0) {
                        // Example: code 0x41 with idDelta -29 gives glyph 36.
                        result = (char) (code + idDelta);
                    } else if (code >= startCode) {
                        // idRangeOffset counts from its own position in the idRangeOffset array,
                        // so the address adds seg, that offset and two bytes for each code past
                        // startCode.
                        final char glyph = data.getChar(idRangeOffsets + seg + idRangeOffset + ((code - startCode) << 1));

                        if (glyph != 0) {
                            result = (char) (glyph + idDelta);
                        }
                    }
                    break;
                }
            }
        }

        return result;
    }
}
