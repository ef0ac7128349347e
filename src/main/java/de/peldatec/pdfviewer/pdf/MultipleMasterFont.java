/*
 * Multiple master Type 1 font that inherits all parsing from StandardFont. The constructor only
 * passes on the document and the font dictionary, so any IOException comes from StandardFont.
 */
package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.util.Map;

/**
 * Multiple master Type 1 fonts (Subtype MMType1), read as the standard fonts are
 *
 * @see StandardFont
 */
final class MultipleMasterFont extends StandardFont {

    /**
     * Create a new PdfFont instance.
     * All font attributes are parsed from the supplied font dictionary.
     *
     * @param parser parser for retrieving PDF objects
     * @param font   font dictionary
     * @throws IOException thrown with errors while processing the font data
     */
    MultipleMasterFont(final PdfDocument parser, final Map font) throws IOException {
        super(parser, font);
    }
}
