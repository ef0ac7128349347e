package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.util.Map;

/**
 * Normal PDF Type1 fonts
 */
final class Type1Font extends PdfFont {

    Type1Font(final PdfDocument parser, final Map font) throws IOException {
        super(parser, font);
    }
}
