package de.peldatec.pdfviewer.pdf;

import android.graphics.Matrix;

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
            cidToGidMap = ((PdfObject) font.get("CIDToGIDMap")).getStream().getDecodedData();
        }
    }

    @Override
    public final void drawChar(final char cid, final char unicode, final CanvasRenderer canvasRenderer, final Matrix renderMatrix) {
        if (cidToGidMap != null) {
            super.drawChar(cid, cidToGidMap.getChar((cid & 0xFFFF) << 1), canvasRenderer, renderMatrix);
        } else {
            super.drawChar(cid, cid, canvasRenderer, renderMatrix);
        }
    }
}
