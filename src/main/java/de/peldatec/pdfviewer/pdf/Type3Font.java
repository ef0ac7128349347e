/*
 * Type 3 font whose glyphs are small content streams. The constructor parses each procedure named
 * in CharProcs once into an operation list, keyed by the character code that the Encoding assigns
 * to that glyph name. drawChar saves the renderer state, sets the current matrix to the render
 * matrix combined with the font matrix, runs the operations and restores the state.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.Matrix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Type3 font
 */
final class Type3Font extends PdfFont {

    /**
     * character procedures map
     */
    private final Map charProcs = new HashMap();
    /**
     * we may need information from a resource map
     */
    private final Map resources;

    /**
     * Create a new PdfFont instance.
     * All font attributes are parsed from the supplied font dictionary.
     *
     * @param parser parser for retrieving PDF objects
     * @param font   font dictionary
     * @throws IOException thrown with errors while processing the font data
     */
    Type3Font(final PdfDocument parser, final Map font) throws IOException {
        super(parser, font);

        // find the font's resources
        resources = font.containsKey("Resources") ? ((PdfObject) font.get("Resources")).getDictionary() : null;
        // get font matrix
        {
            final List floats = ((PdfObject) font.get("FontMatrix")).getArray();
            // The six FontMatrix numbers are copied into an array of length 6; a shorter list
            // leaves the remaining slots null.
            fontMatrix.setValues(MatrixUtil.toMatrix((PdfObject[]) floats.toArray(new PdfObject[6])));
        }
        // parse the character procedures, each under the codes /Encoding /Differences gives its name
        final Map procs = ((PdfObject) font.get("CharProcs")).getDictionary();

        // The encoding maps glyph names to character codes; names without a procedure in CharProcs
        // are skipped, so their codes later draw nothing.
        for (final Iterator i = CMap.load(parser, (PdfObject) font.get("Encoding")).getNameToCode().entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();

            if (procs.containsKey(entry.getKey())) {
                // Each procedure is parsed without a progress callback, and the operation list is
                // stored under the character code.
                charProcs.put(entry.getValue(), parser.getContentParser().parse(((PdfObject) procs.get(entry.getKey())).getStream().getDecodedData(), null));
            }
        }
    }

    @Override
    public final Map getGlyphMap() {
        // Returns the font's Resources dictionary, or null when the font has none.
        return resources;
    }

    @Override
    public final void drawChar(final char unicode, final char charCode, final CanvasRenderer canvasRenderer, final Matrix renderMatrix) {
        // get character procedure for the given character code
        final List charproc = (List) charProcs.get((int) charCode);
        // we remember the current graphics state
        canvasRenderer.saveState();
        // as the text rendering matrix is relative to the current graphics matrix we concatenate both
        renderMatrix.preConcat(getFontMatrix());
        // we simply execute the operations with the text rendering matrix
        canvasRenderer.state.ctm.set(renderMatrix);
        // renderMatrix itself is changed in place by preConcat; the inverse renderer scale is
        // applied after it, e.g. a scale of 2 halves the resulting coordinates.
        canvasRenderer.state.ctm.postScale(1 / canvasRenderer.scale, 1 / canvasRenderer.scale);
        // a code without a procedure draws nothing
        if (charproc != null) {
            // The procedure is run with a null second argument.
            canvasRenderer.processOperators(charproc, null);
        }
        // Pairs with saveState above, so the matrix set for this glyph does not carry over to the
        // next character.
        canvasRenderer.restoreState();
    }
}
