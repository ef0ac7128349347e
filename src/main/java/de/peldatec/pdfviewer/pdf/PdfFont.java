package de.peldatec.pdfviewer.pdf;

import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import de.peldatec.common.util.BufferUtil;

/**
 * Base class for all PDF font types. It reads widths, encoding, weight, slant and family from a
 * font dictionary and picks the typeface used for drawing. create() chooses the subclass from the
 * Subtype entry.
 */
public class PdfFont {

    final static String[] STANDARD_FONT_NAMES = {
        "Times-Roman", "Helvetica", "Courier", "Symbol",
        "Times-Bold", "Helvetica-Bold", "Courier-Bold", "ZapfDingbats",
        "Times-Italic", "Helvetica-Oblique", "Courier-Oblique",
        "Times-BoldItalic", "Helvetica-BoldOblique", "Courier-BoldOblique"
    };
    public final static PdfFont DEFAULT_FONT;
    /**
     * highest CID value defined by the PDF specification
     */
    private final static int MAX_CID = 0xFFFF;

    static {
        PdfFont font = null;

        try {
            // An empty dictionary with no document gives base font "Times", the identity encoding
            // and no embedded font. getFont falls back to this font, which is null if construction
            // failed.
            font = new PdfFont(null, new HashMap());
        } catch (final IOException e) {
            // the default font stays null then
        }
        DEFAULT_FONT = font;
    }
    /**
     * The asset manager
     */
    public static AssetManager assetManager = null;
    /**
     * the glyph widths
     */
    protected Map glyphWidths = null;
    /**
     * font weight of this font
     */
    protected int fontWeight = -1;
    /**
     * italic angle of this font
     */
    protected float italicAngle = 0f;
    /**
     * character set of the font metrics
     */
    protected String characterSet = null;
    /**
     * default glyph width
     */
    private float defaultWidth = 0.25f;
    /**
     * The font name
     */
    protected String name;
    /**
     * The base font
     */
    protected final String baseFont;
    /**
     * The font matrix
     */
    protected final Matrix fontMatrix = new Matrix();
    /**
     * the encoding
     */
    private CMap encoding;
    /**
     * The font descriptor
     */
    private Map fontDescriptor;
    /**
     * Name of the font family if any, derived from the base font name otherwise
     */
    private final String familyName;
    /**
     * The typeface used to draw glyphs
     */
    private Typeface typeface;
    /**
     * An embedded typeface
     */
    protected Typeface embeddedTypeface;
    /**
     * The code used for a space character
     */
    private final Integer spaceCode;
    /**
     * The width of the space character
     */
    private final float spaceWidth;
    /**
     * The document this font belongs to
     */
    protected final PdfDocument document;

    /**
     * Creates a new font based on a document and a font dictionary. The document
     * may also be null.
     *
     * @param   document document this font belongs to
     * @param   fontRes  font dictionary of this resource
     */
    PdfFont(final PdfDocument document, final Map fontRes) throws IOException {
        super();

        this.document = document;
        fontDescriptor = fontRes.containsKey("FontDescriptor") ? ((PdfObject) fontRes.get("FontDescriptor")).getDictionary() : null;
        name = fontRes.containsKey("Name") ? ((PdfObject) fontRes.get("Name")).getString() : fontDescriptor != null ? ((PdfObject) fontDescriptor.get("FontName")).getString() : null;
        // The base font is never null, because style detection and family derivation below call
        // methods on it.
        baseFont = fontRes.containsKey("BaseFont") ? ((PdfObject) fontRes.get("BaseFont")).getString() : "Times";
        if (fontRes.containsKey("DescendantFonts") || fontRes.containsKey("CIDSystemInfo")) {
            // Only the first descendant font is read. Its descriptor is used only when the font
            // itself has none. A CIDFont (the descendant itself) reads its own W and DW.
            final Map descendantFont = fontRes.containsKey("DescendantFonts") ? ((PdfObject) ((PdfObject) fontRes.get("DescendantFonts")).getArray().get(0)).getDictionary() : fontRes;

            if (fontDescriptor == null) {
                fontDescriptor = ((PdfObject) descendantFont.get("FontDescriptor")).getDictionary();
            }
            // DW is given in thousandths of text space, so DW 1000 becomes 1.0. Without DW a
            // composite font gets 1.0 instead of the 0.25 used for simple fonts.
            if (descendantFont.containsKey("DW")) {
                defaultWidth = ((PdfObject) descendantFont.get("DW")).getFloat() / 1000f;
            } else {
                defaultWidth = 1f;
            }
            if (descendantFont.containsKey("W")) {
                final List l = ((PdfObject) descendantFont.get("W")).getArray();

                glyphWidths = new HashMap();
                // Each W entry is either "c [w1 w2 ...]" or "cFirst cLast w", so i advances by 2
                // or 3. For example, [1 [500 600] 10 20 250] maps 1 to 0.5, 2 to 0.6, and 10
                // through 20 to 0.25.
                for (int i = 0, max = l.size(); i < max;) {
                    int ndx = ((PdfObject) l.get(i++)).getInt();
                    PdfObject widths = (PdfObject) l.get(i++);

                    // either an array of widths starting at ndx or a range sharing one width
                    if (widths.getType() == PdfObject.ARRAY) {
                        final List widthArray = widths.getArray();

                        for (int j = 0, max2 = widthArray.size(); j < max2; j++) {
                            glyphWidths.put(ndx + j, ((PdfObject) widthArray.get(j)).getInt() / 1000f);
                        }
                    } else {
                        // Clamping the range to 0..MAX_CID keeps a bogus range from filling the
                        // map with more than 65536 entries.
                        final int last = Math.min(widths.getInt(), MAX_CID);
                        float width = ((PdfObject) l.get(i++)).getInt() / 1000f;

                        for (int j = Math.max(ndx, 0); j <=
                                last; j++) {
                            glyphWidths.put(j, width);
                        }
                    }
                }
            }
        }
        // ToUnicode takes precedence over Encoding. With neither, codes map through the identity
        // encoding.
        if (fontRes.containsKey("ToUnicode")) {
            encoding = CMap.load(document, (PdfObject) fontRes.get("ToUnicode"));
        } else if (fontRes.containsKey("Encoding")) {
            encoding = CMap.load(document, (PdfObject) fontRes.get("Encoding"));
        } else {
            encoding = CMap.getByName("Identity");
        }
        // A Widths array replaces any map built from W. With FirstChar 32 and Widths [250 333],
        // code 32 maps to 0.25 and code 33 to 0.333. The initial capacity is clamped at 0 in case
        // LastChar is below FirstChar.
        if (fontRes.containsKey("Widths") && fontRes.containsKey("FirstChar") && fontRes.containsKey("LastChar")) {
            final int firstChar = ((PdfObject) fontRes.get("FirstChar")).getInt();
            final int lastChar = ((PdfObject) fontRes.get("LastChar")).getInt();

            final List widths = ((PdfObject) fontRes.get("Widths")).getArray();

            glyphWidths = new HashMap(Math.max(Math.min(lastChar - firstChar + 1, widths.size()), 0));

            for (int i = 0, max = widths.size(); i < max; i++) {
                glyphWidths.put(firstChar + i, ((PdfObject) widths.get(i)).getFloat() / 1000f);
            }
        }
        if (fontDescriptor != null && fontDescriptor.containsKey("FontWeight")) {
            fontWeight = ((PdfObject) fontDescriptor.get("FontWeight")).getInt();
        }
        if (fontDescriptor != null && fontDescriptor.containsKey("ItalicAngle")) {
            // ItalicAngle is read as an int, so a fractional angle is truncated toward zero.
            italicAngle = ((PdfObject) fontDescriptor.get("ItalicAngle")).getInt();
        }

        // try to load an embedded font
        if (document != null && document.useEmbeddedFonts()) {
            // All three font file kinds are tried. A later successful load replaces the typeface
            // from an earlier one.
            loadEmbeddedFont(document, "FontFile", ".pfa");
            loadEmbeddedFont(document, "FontFile2", ".ttf");
            loadEmbeddedFont(document, "FontFile3", ".ttf");
        }

        // test font: determine style
        final String fontName = baseFont.toLowerCase();
        // indexOf must be greater than 0, so a style word at the very start of the name does not
        // count. A FontWeight of 700 or more also means bold.
        final boolean bold = fontName.indexOf("bold") > 0 || fontName.indexOf("black") > 0 || fontName.indexOf("demi") > 0 || fontName.indexOf("boldital") > 0 || fontName.indexOf("demiital") > 0 || fontWeight >=
                700;
        // An italic angle below -10 degrees counts as italic even when the name says nothing about
        // it.
        final boolean italic = fontName.indexOf("ital") > 0 || fontName.indexOf("obli") > 0 || fontName.indexOf("boldital") > 0 || fontName.indexOf("demiital") > 0 || italicAngle <
                -10;
        final int style = bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);

        String family = fontDescriptor != null && fontDescriptor.containsKey("FontFamily") ? ((PdfObject) fontDescriptor.get("FontFamily")).getString() : null;

        // For example, "ABCDEF+Arial,Bold" becomes "Arial", and "Times-Roman" becomes "Times".
        if (family == null) {
            // derive the family from the base font: drop a subset prefix and any style suffix
            family = baseFont;

            final int plusPos = family.indexOf('+');

            if (plusPos >= 0) {
                family = family.substring(plusPos + 1);
            }

            final int commaPos = family.indexOf(',');

            if (commaPos >= 0) {
                family = family.substring(0, commaPos);
            }

            final int dashPos = family.indexOf('-');

            if (dashPos >= 0) {
                family = family.substring(0, dashPos);
            }
        }
        familyName = family;
        typeface = Typeface.create(familyName, style);

        // The embedded typeface only gets the derived style applied when that style is not NORMAL.
        if (embeddedTypeface != null && style != Typeface.NORMAL) {
            embeddedTypeface = Typeface.create(embeddedTypeface, style);
        }
        // This must come last because getWidth needs the encoding, glyphWidths and fontDescriptor
        // to be set. The space width is computed once and kept.
        spaceCode = encoding.getCode(32);
        spaceWidth = getWidth(spaceCode);
    }

    /**
     * Creates a new font depending on the font object
     *
     * @param   document    document containing the font
     * @param   fontObject  font object
     * @return  created font
     */
    public static PdfFont create(final PdfDocument document, final PdfObject fontObject) throws IOException {
        // A missing Subtype entry or an unknown type throws. PdfPage.getFont catches this and uses
        // DEFAULT_FONT instead.
        final Map fontRes = fontObject.getDictionary();
        final String type = ((PdfObject) fontRes.get("Subtype")).getString();
        final PdfFont result;

        if ("Type0".equals(type)) {
            result = new Type0Font(document, fontRes);
        } else if ("Type1".equals(type)) {
            result = new StandardFont(document, fontRes);
        } else if ("MMType1".equals(type)) {
            result = new MultipleMasterFont(document, fontRes);
        } else if ("Type3".equals(type)) {
            result = new Type3Font(document, fontRes);
        } else if ("TrueType".equals(type)) {
            result = new TrueTypeFont(document, fontRes);
        } else if ("CIDFontType0".equals(type)) {
            result = new CidFontType0(document, fontRes);
        } else if ("CIDFontType2".equals(type)) {
            result = new CidFontType2(document, fontRes);
        } else {
            throw new IllegalArgumentException("Unknown font type: '" + type + "'!");
        }

        return result;
    }

    /**
     * Get the name of the font family
     *
     * @return font family name
     */
    public final String getFamilyName() {
        return familyName;
    }

    /**
     * Get the font's encoding
     *
     * @return  encoding
     */
    public final CMap getEncoding() {
        return encoding;
    }

    /**
     * Get a mapping of character codes to glyph IDs. The returned map should be
     * considered read-only.
     *
     * @return  mapping or null if none exists
     */
    public Map getGlyphMap() {
        // The base class has no code-to-glyph mapping.
        return null;
    }

    /**
     * Get the font matrix
     *
     * @return  font matrix
     */
    public final Matrix getFontMatrix() {
        return fontMatrix;
    }

    /**
     * Determines the width of a character
     *
     * @param ch character
     * @return width
     */
    public final float getWidth(final int ch) {
        // Widths are looked up in glyphWidths first. If there is no map or no entry for the code,
        // the lookup throws and falls back to the descriptor's MissingWidth. If that is missing
        // too, defaultWidth is used.
        float result;

        try {
            result = (Float) glyphWidths.get(ch);
        } catch (final Exception e) {
            try {
                result = ((PdfObject) fontDescriptor.get("MissingWidth")).getFloat() / 1000f;
            } catch (Exception _e) {
                result = defaultWidth;
            }
        }
        return result;
    }

    /**
     * Determines the width of a space
     *
     * @return  space width
     */
    public final float getSpaceWidth() {
        return spaceWidth;
    }

    /**
     * Get the typeface to use for drawing glyphs
     *
     * @return  typeface
     */
    public final Typeface getTypeface() {
        return embeddedTypeface != null ? embeddedTypeface : typeface;
    }

    /**
     * Draws a character on the canvas of the given renderer.
     *
     * @param unicode the decoded character
     * @param charCode the character code as given in the string
     * @param renderer renderer
     * @param p text matrix for this char
     */
    public void drawChar(final char unicode, final char charCode, CanvasRenderer renderer, final Matrix p) {
        // The character is drawn at the origin with the renderer's current paint, so placement
        // depends on the canvas transformation already in effect.
        renderer.getCanvas().drawText(new char[]{unicode}, 0, 1, 0, 0, renderer.state.textPaint);
    }

    /**
     * Loads an embedded font if available
     *
     * @param   document        document to parse font data for
     * @param   attribute       name of the attribute
     * @param   extension       file extension
     */
    private void loadEmbeddedFont(final PdfDocument document, final String attribute, final String extension) {
        // Embedded font data is keyed by its CRC32 in the document's typefaceCache, so identical
        // embedded fonts share one Typeface. Any failure leaves embeddedTypeface as it was.
        File tmpFontFile = null;

        if (fontDescriptor != null && fontDescriptor.containsKey(attribute)) {
            try {
                // get font data as byte array
                final byte[] fontData = BufferUtil.toByteArray(((PdfObject) fontDescriptor.get(attribute)).getStream().getDecodedData());
                final CRC32 checksum = new CRC32();

                checksum.update(fontData);
                final Long checksumValue = checksum.getValue();

                // check if font is already cached
                if (document.typefaceCache.containsKey(checksumValue)) {
                    embeddedTypeface = (Typeface) document.typefaceCache.get(checksumValue);
                } else // need to create a file the font data is written to and create a typeface from
                {
                    // Without a cache directory the file goes to the system temp directory.
                    // Otherwise it gets a random name inside the cache directory.
                    if (document.getCacheDirectory() == null) {
                        tmpFontFile = File.createTempFile("font", extension);
                    } else {
                        tmpFontFile = new File(document.getCacheDirectory(), "font" + new Random().nextInt() + extension);
                    }
                    final BufferedOutputStream fontOutputStream = new BufferedOutputStream(new FileOutputStream(tmpFontFile), 8192);

                    // The file must be fully written and closed before the typeface is created
                    // from it.
                    fontOutputStream.write(fontData);
                    fontOutputStream.flush();
                    fontOutputStream.close();
                    // create the typeface for the file using reflection
                    final Method factory = Typeface.class.getMethod("createFromFile", File.class);

                    embeddedTypeface = (Typeface) factory.invoke(null, tmpFontFile);
                    document.typefaceCache.put(checksumValue, embeddedTypeface);
                }
            } catch (final Exception e) {
            // ignore error, we simply can't embed the font
            } finally {
                // The temporary file is deleted whether or not creating the typeface succeeded.
                if (tmpFontFile != null) {
                    tmpFontFile.delete();
                }
            }
        }
    }
}
