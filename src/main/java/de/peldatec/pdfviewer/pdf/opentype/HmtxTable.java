/*
 * Holds the advance widths from the 'hmtx' table, read at construction for the metric count taken
 * from 'hhea', and answers widths by glyph index.
 */
package de.peldatec.pdfviewer.pdf.opentype;

import java.nio.ByteBuffer;

/**
 * The horizontal metrics ('hmtx') table
 *
 */
public final class HmtxTable {

    /**
     * advance widths of the first glyphs, in font units
     */
    private final int[] advanceWidths;

    /**
     * Reads the advance widths
     *
     * @param   data                font data
     * @param   offset              offset of the table in the font data
     * @param   numberOfHMetrics    number of metrics in the table, from the 'hhea' table
     */
    HmtxTable(final ByteBuffer data, final int offset, final int numberOfHMetrics) {
        // Only the widths are kept; the left side bearings are not stored.
        advanceWidths = new int[numberOfHMetrics];

        // each metric holds the advance width and the left side bearing
        for (int i = 0; i < numberOfHMetrics; i++) {
            // Records are 4 bytes, so metric i begins at offset + 4i; its width is read as
            // unsigned 16 bits from the record's start.
            advanceWidths[i] = data.getChar(offset + (i << 2));
        }
    }

    /**
     * Returns the advance width of a glyph
     *
     * @param   gid     glyph index
     * @return  advance width in font units
     */
    public int getAdvanceWidth(final int gid) {
        // glyphs after the last metric share its advance width
        return advanceWidths[Math.min(gid, advanceWidths.length - 1)];
    }
}
