/*
 * Parses the 'cmap' table header and keeps a CmapSubtable for each encoding record whose subtable
 * has format 0, 4 or 6, in record order. Other formats are skipped. Each record's subtable offset
 * counts from the start of the table.
 */
package de.peldatec.pdfviewer.pdf.opentype;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The character to glyph mapping ('cmap') table
 *
 */
public final class CmapTable {

    /**
     * subtables of supported formats, in the order of the encoding records
     */
    private final List subtables = new ArrayList();

    /**
     * Reads the encoding records
     *
     * @param   data    font data
     * @param   offset  offset of the table in the font data
     */
    CmapTable(final ByteBuffer data, final int offset) {
        final int numTables = data.getChar(offset + 2);

        // each 8 byte record holds platform ID, encoding ID and subtable offset
        for (int i = 0; i < numTables; i++) {
            // Records start after the 4-byte header; for example record 2 is at offset + 4 + 16.
            final int record = offset + 4 + (i << 3);
            final int subtable = offset + data.getInt(record + 4);
            final int format = data.getChar(subtable);

            if (format == 0 || format == 4 || format == 6) {
                // Platform 3 with encoding 0 marks the Windows symbol encoding.
                final boolean symbol = data.getChar(record) == 3 && data.getChar(record + 2) == 0;

                subtables.add(new CmapSubtable(data, subtable, format, symbol));
            }
        }
    }

    /**
     * Returns the subtables
     *
     * @return  list of CmapSubtable objects
     */
    public List getSubtables() {
        // The internal list itself is returned, so changes made by callers alter this table.
        return subtables;
    }
}
