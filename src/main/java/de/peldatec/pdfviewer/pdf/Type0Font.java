/*
 * Composite font that creates its descendant font from the first DescendantFonts entry and hands
 * every character it draws to it.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.Matrix;

import java.io.IOException;
import java.util.Map;

/**
 * Composite PDF fonts (e.g. CID fonts)
 */
final class Type0Font extends PdfFont {

    /**
     * descendant font(s)
     */
    private PdfFont descendantFont;

    /**
     * Create a new PdfFont instance.
     * All font attributes are parsed from the supplied font dictionary.
     *
     * @param parser parser for retrieving PDF objects
     * @param font   font dictionary
     * @throws IOException thrown if the font data could not successfully be parsed
     */
    Type0Font(PdfDocument parser, Map font) throws IOException {
        super(parser, font);

        // Only the first element of DescendantFonts is used; an absent entry or an empty array
        // throws here.
        descendantFont = PdfFont.create(parser, (PdfObject) ((PdfObject) font.get("DescendantFonts")).getArray().get(0));
    }

    @Override
    public final void drawChar(final char unicode, final char charCode, final CanvasRenderer canvasRenderer, final Matrix renderMatrix) {
        // Both codes and the render matrix are passed on unchanged.
        descendantFont.drawChar(unicode, charCode, canvasRenderer, renderMatrix);
    }
}
