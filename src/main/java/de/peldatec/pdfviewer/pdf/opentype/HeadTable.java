/*
 * Keeps the unitsPerEm field of a font's 'head' table, read once at construction, which gives the
 * scale of glyph coordinates.
 */
package de.peldatec.pdfviewer.pdf.opentype;

import java.nio.ByteBuffer;

/**
 * The font header ('head') table
 *
 */
public final class HeadTable {

    /**
     * units per EM for glyphs
     */
    private final int unitsPerEm;

    /**
     * Reads the font header
     *
     * @param   data    font data
     * @param   offset  offset of the table in the font data
     */
    HeadTable(final ByteBuffer data, final int offset) {
        // Read as unsigned 16 bits at offset 18 of the table.
        unitsPerEm = data.getChar(offset + 18);
    }

    /**
     * Returns the units per EM for glyphs
     *
     * @return  units per EM
     */
    public int getUnitsPerEm() {
        return unitsPerEm;
    }
}
