/*
 * One of the PDF standard fonts, taking name, weight, italic angle, character set and glyph widths
 * from bundled metrics when the base font is one of the standard names.
 */
package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One of the PDF standard fonts
 */
class StandardFont extends PdfFont {

    /**
     * Create a new PdfFont instance.
     * All font attributes are parsed from the supplied font dictionary.
     *
     * @param parser parser for retrieving PDF objects
     * @param font   font dictionary
     * @throws IOException thrown with errors while processing the font data
     */
    StandardFont(final PdfDocument parser, final Map font) throws IOException {
        super(parser, font);

        // For any other base font the fields keep whatever PdfFont set from the dictionary.
        if (Arrays.asList(STANDARD_FONT_NAMES).contains(baseFont)) {
            final FontMetrics metrics = FontMetrics.load(baseFont);

            this.name = metrics.fontName;
            this.fontWeight = metrics.weight;
            this.italicAngle = metrics.italicAngle;
            this.characterSet = metrics.characterSet;
            // The widths are copied into a new map, so later changes to the font's widths leave
            // the loaded metrics unchanged.
            this.glyphWidths = new HashMap(metrics.charWidths);
        }
    }
}
