/*
 * Draws characters of a PDF TrueType font from its embedded FontFile2 data. The constructor parses
 * that stream as an OpenType file. drawChar maps the character code to a glyph, scales the outline
 * from font units to the width the PDF gives, and fills it with the text paint. Without embedded
 * data, or when the document has embedded fonts turned off, drawing falls back to PdfFont.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.Matrix;
import android.graphics.Path;

import de.peldatec.pdfviewer.pdf.opentype.CmapSubtable;
import de.peldatec.pdfviewer.pdf.opentype.CmapTable;
import de.peldatec.pdfviewer.pdf.opentype.GlyfTable;
import de.peldatec.pdfviewer.pdf.opentype.Glyph;
import de.peldatec.pdfviewer.pdf.opentype.HeadTable;
import de.peldatec.pdfviewer.pdf.opentype.HmtxTable;
import de.peldatec.pdfviewer.pdf.opentype.OpenTypeFile;

import java.io.IOException;
import java.util.Map;

/**
 * Reader for a TrueType font
 *
 */
class TrueTypeFont extends PdfFont {

    /**
     * either parsed open type file or null, if not available
     */
    private final OpenTypeFile openTypeFile;
    /**
     * units per EM for glyphs
     */
    private final float unitsPerEm;

    /**
     * Read a TrueType font.
     * If 'FontFile2' is defined this file will be read.
     *
     * @param   document    document the font belongs to
     * @param   fontDict    font dictionary for a True Type font
     */
    TrueTypeFont(final PdfDocument document, final Map fontDict) throws IOException {
        // The font dictionary needs a FontDescriptor entry; only its FontFile2 entry may be
        // missing.
        super(document, fontDict);

        // check if we have a FontFile2
        final PdfObject fontFile = (PdfObject) ((PdfObject) fontDict.get("FontDescriptor")).getDictionary().get("FontFile2");

        // if so, load the font
        if (fontFile != null) {
            final PdfStream stream = fontFile.getStream();

            openTypeFile = OpenTypeFile.parse(stream.getDecodedData());
            unitsPerEm = ((HeadTable) openTypeFile.getTable("head")).getUnitsPerEm();
        } else {
            // no embedded font file available
            openTypeFile = null;
            // This zero is never used as a divisor, since drawChar takes the PdfFont path whenever
            // openTypeFile is null.
            unitsPerEm = 0;
        }
    }

    @Override
    public void drawChar(final char unicode, final char charCode, final CanvasRenderer renderer, final Matrix charToGlyphSpaceTransform) {
        if (!document.useEmbeddedFonts() || openTypeFile == null) {
            super.drawChar(unicode, charCode, renderer, charToGlyphSpaceTransform);
        } else {
            final char glyphIndex = getGlyphIndex(charCode);

            // create glyph outline
            final GlyfTable glyfTable = (GlyfTable) openTypeFile.getTable("glyf");

            final Glyph glyph = glyfTable.getGlyph(glyphIndex);
            Path glyphPath;
            
            // if we got no outline, leave this one empty
            if (glyph == null) {
                glyphPath = new Path();
            }
            else {
                // draw the glyph definition
                glyphPath = glyph.getPath(glyfTable);
            }

            // try to adapt to width from font
            final float glyphWidth = ((HmtxTable) openTypeFile.getTable("hmtx")).getAdvanceWidth(glyphIndex) / unitsPerEm;
            final float fontWidth = getWidth(charCode);
            // E.g. an advance of 1000 with unitsPerEm 2048 gives a glyphWidth of 0.488, and a PDF
            // width of 0.6 then gives a factor of about 1.23 that stretches the outline sideways.
            final float scaleFactor = fontWidth / glyphWidth;

            final Matrix mat = new Matrix();
            // Dividing by unitsPerEm turns font units into glyph space, and the negative y flips
            // the upward-pointing outline to the downward canvas axis; preScale applies the width
            // factor first.
            mat.setScale(1/unitsPerEm, -1/unitsPerEm );
            mat.preScale(scaleFactor, 1 );
            
            glyphPath.transform(mat);
            
            // render the path
            renderer.getCanvas().drawPath(glyphPath, renderer.state.textPaint);
        }
    }

    /**
     * Get the glyph index of a character code
     *
     * @param   charCode    character code
     * @return  glyph index
     */
    protected char getGlyphIndex(final char charCode) {
        final CmapTable cmap = (CmapTable) openTypeFile.getTable("cmap");
        // Without a cmap table, the character code is used directly as the glyph index.
        char glyphIndex = charCode;

        // use cmap data if available
        if (cmap != null) {
            // get glyphIndex from cmap subtable mapping the character code to a glyph index
            glyphIndex = 0;
            // Subtables are tried in cmap order and the first non-zero index wins; if all give 0,
            // the result is glyph 0.
            for (final Object subtable : cmap.getSubtables()) {
                final char index = ((CmapSubtable) subtable).getGlyphIndex(charCode);

                // exit on first valid glyph index
                if (index != 0) {
                    glyphIndex = index;
                    break;
                }
            }
        }
        return glyphIndex;
    }
}
