/*
 * Parses the table directory of a TrueType font and builds the head, optional cmap, glyf and hmtx
 * table objects, stored by tag for getTable. Offsets are first collected from the directory. Each
 * table is then built from its own offset plus counts and flags read from other tables: maxp
 * supplies the glyph count, hhea the metric count and head the loca format. A missing required
 * table fails the whole parse with an IOException.
 */
package de.peldatec.pdfviewer.pdf.opentype;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Reader for the tables of a TrueType (sfnt) font file
 *
 */
public final class OpenTypeFile {

    /**
     * parsed tables, by their tag
     */
    private final Map tables = new HashMap();

    /**
     * Reads the table directory and the head, cmap, glyf and hmtx tables of a font.
     * The cmap table is optional, since subset fonts may lack it.
     *
     * @param   data    font data, starting at position 0
     * @throws IOException if a required table is missing
     */
    private OpenTypeFile(final ByteBuffer data) throws IOException {
        // Maps each tag to an Integer offset; a duplicated tag keeps the last record.
        final Map offsets = new HashMap();
        // numTables sits at byte 4, after the 4-byte version.
        final int numTables = data.getChar(4);

        // each 16 byte record holds tag, checksum, offset and length
        for (int i = 0; i < numTables; i++) {
            // Directory records start at byte 12, right after the header; record 2 is at 12 + 32 =
            // 44.
            final int record = 12 + (i << 4);
            final char[] tag = new char[4];

            for (int j = 0; j < 4; j++) {
                // Each tag byte becomes one char, so the bytes g, l, y, f give "glyf".
                tag[j] = (char) (data.get(record + j) & 0xFF);
            }
            offsets.put(new String(tag), Integer.valueOf(data.getInt(record + 8)));
        }

        // head is read first because its loca format field is also needed for the glyf table.
        final int head = getOffset(offsets, "head");

        tables.put("head", new HeadTable(data, head));
        if (offsets.containsKey("cmap")) {
            tables.put("cmap", new CmapTable(data, getOffset(offsets, "cmap")));
        }
        // Passes the glyf and loca offsets, the glyph count at maxp offset 4, and whether the loca
        // format field at head offset 50 is nonzero.
        tables.put("glyf", new GlyfTable(data, getOffset(offsets, "glyf"), getOffset(offsets, "loca"),
                data.getChar(getOffset(offsets, "maxp") + 4), data.getShort(head + 50) != 0));
        // The metric count is read at hhea offset 34.
        tables.put("hmtx", new HmtxTable(data, getOffset(offsets, "hmtx"),
                data.getChar(getOffset(offsets, "hhea") + 34)));
    }

    /**
     * Reads a TrueType font
     *
     * @param   buffer  font data, starting at the buffer's position
     * @return  the parsed font
     * @throws IOException if a required table is missing
     */
    public static OpenTypeFile parse(final ByteBuffer buffer) throws IOException {
        // all offsets in the font are relative to its start
        return new OpenTypeFile(buffer.slice());
    }

    /**
     * Returns the offset of a table in the font data
     *
     * @param   offsets     table offsets by tag
     * @param   tag         tag of the table
     * @return  offset of the table
     * @throws IOException if the font has no such table
     */
    private static int getOffset(final Map offsets, final String tag) throws IOException {
        final Integer offset = (Integer) offsets.get(tag);

        if (offset == null) {
            throw new IOException("Missing TrueType table '" + tag + "'!");
        }

        return offset.intValue();
    }

    /**
     * Returns a parsed table
     *
     * @param   tag     tag of the table, i.e. "head", "cmap", "glyf" or "hmtx"
     * @return  the table, or null if the font does not have it
     */
    public Object getTable(final String tag) {
        // Callers cast the result to the table class for the tag.
        return tables.get(tag);
    }
}
