/*
 * Reads the 'loca' table once in the constructor and turns it into absolute glyph start offsets by
 * adding the 'glyf' offset. getGlyph creates a Glyph at such an offset. A glyph whose start equals
 * the next start has no data and gives null.
 */
package de.peldatec.pdfviewer.pdf.opentype;

import java.nio.ByteBuffer;

/**
 * The glyph data ('glyf') table, located through the 'loca' table
 *
 */
public final class GlyfTable {

    /**
     * font data
     */
    private final ByteBuffer data;
    /**
     * offsets of the glyphs in the font data, one more than there are glyphs
     */
    private final int[] locations;

    /**
     * Reads the glyph locations
     *
     * @param   data            font data
     * @param   glyf            offset of the 'glyf' table in the font data
     * @param   loca            offset of the 'loca' table in the font data
     * @param   numGlyphs       number of glyphs, from the 'maxp' table
     * @param   longOffsets     true if the 'loca' table holds 32 bit offsets, false for 16 bit offsets divided by 2
     */
    GlyfTable(final ByteBuffer data, final int glyf, final int loca, final int numGlyphs, final boolean longOffsets) {
        this.data = data;
        locations = new int[numGlyphs + 1];

        // numGlyphs + 1 entries are read because glyph i ends where glyph i + 1 starts.
        for (int i = 0; i <= numGlyphs; i++) {
            // Short offsets are stored halved as unsigned 16-bit values, so the shift doubles
            // them: a stored 0x0100 becomes 512.
            locations[i] = glyf + (longOffsets ? data.getInt(loca + (i << 2)) : data.getChar(loca + (i << 1)) << 1);
        }
    }

    /**
     * Returns a glyph
     *
     * @param   gid     glyph index
     * @return  the glyph, or null if the glyph is empty or the index is out of range
     */
    public Glyph getGlyph(final int gid) {
        Glyph result = null;

        // The upper bound is length - 1 because the last location only marks the end of the final
        // glyph.
        if (gid >= 0 && gid < locations.length - 1 && locations[gid] != locations[gid + 1]) {
            result = new Glyph(data, locations[gid]);
        }

        return result;
    }
}
