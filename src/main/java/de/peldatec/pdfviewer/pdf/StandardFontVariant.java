package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.util.Map;

/**
 * Bold, italic and bold italic types of the PDF standard fonts
 *
 * @see StandardFont
 */
final class StandardFontVariant extends StandardFont {

    /**
     * Create a new PdfFont instance.
     * All font attributes are parsed from the supplied font dictionary.
     *
     * @param parser parser for retrieving PDF objects
     * @param font   font dictionary
     * @throws IOException thrown with errors while processing the font data
     */
    StandardFontVariant(final PdfDocument parser, final Map font) throws IOException {
        super(parser, font);
    }
}
