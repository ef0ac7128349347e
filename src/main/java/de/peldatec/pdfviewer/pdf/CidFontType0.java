/*
 * CID font with CFF glyphs that adds nothing to building a PdfFont from the font dictionary.
 */
package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.util.Map;

/**
 * CID font with CFF glyph descriptions
 */
final class CidFontType0 extends PdfFont {

    CidFontType0(final PdfDocument parser, final Map font) throws IOException {
        super(parser, font);
    }
}
