/*
 * TrueType-based CID font that turns CIDs into glyph indices either through an optional
 * CIDToGIDMap stream or by using the CID itself.
 */
package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * CID font with Type 2 definitions, i.e. TrueType fonts
 */
final class CidFontType2 extends TrueTypeFont {

    /**
     * used to map characters to GIDs
     */
    private ByteBuffer cidToGidMap;

    /**
     * Create a CID font with Type 2 definitions, i.e. TrueType glyphs
     *
     * @param parser parser for retrieving PDF objects
     * @param font   font dictionary
     * @throws IOException thrown in case of errors while processing the font data
     */
    CidFontType2(PdfDocument parser, Map font) throws IOException {
        super(parser, font);

        // read CID to GID map if available
        if (font.containsKey("CIDToGIDMap") && ((PdfObject) font.get("CIDToGIDMap")).getType() == PdfObject.STREAM) {
            // Only the stream form is read; any other form leaves the map null, so CIDs are used
            // as glyph indices unchanged.
            cidToGidMap = ((PdfObject) font.get("CIDToGIDMap")).getStream().getDecodedData();
        }
    }

    @Override
    protected final char getGlyphIndex(final char cid) {
        // the CID is mapped to the glyph index directly, not through the font's cmap
        if (cidToGidMap != null) {
            // The map holds two bytes per CID, so CID 5 is read from byte offsets 10 and 11 of the
            // decoded stream.
            return cidToGidMap.getChar((cid & 0xFFFF) << 1);
        } else {
            return cid;
        }
    }
}
