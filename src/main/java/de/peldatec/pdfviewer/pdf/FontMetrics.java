/*
 * Loads metrics for the fourteen font names listed in afmPaths: load finds the bundled AFM file
 * for a base name, reads it through PdfFont.assetManager, and fills the font name, weight, italic
 * angle, character set and a map from character code to width. Parsed objects are stored in a
 * SoftCache under the base name, and a cached object is returned without reading the file again.
 * Lines are matched by keyword prefix, and any line without a matching keyword is skipped.
 */
package de.peldatec.pdfviewer.pdf;

import de.peldatec.common.util.SoftCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides information about a font based on an AFM text file
 *
 */
final class FontMetrics {
    /**
     * maps a font name to the path of the font metrics file
     */
    private static final Map afmPaths = new HashMap();
    /**
     * caches loaded metric objects
     */
    private final static SoftCache cache = new SoftCache();

    static {
        // load looks paths up by exact key, so the base font name must match one of these strings.
        afmPaths.put("Courier", "raw/Courier.afm");
        afmPaths.put("Courier-Bold", "raw/Courier-Bold.afm");
        afmPaths.put("Courier-BoldOblique", "raw/Courier-BoldOblique.afm");
        afmPaths.put("Courier-Oblique", "raw/Courier-Oblique.afm");
        afmPaths.put("Helvetica", "raw/Helvetica.afm");
        afmPaths.put("Helvetica-Bold", "raw/Helvetica-Bold.afm");
        afmPaths.put("Helvetica-BoldOblique", "raw/Helvetica-BoldOblique.afm");
        afmPaths.put("Helvetica-Oblique", "raw/Helvetica-Oblique.afm");
        afmPaths.put("Symbol", "raw/Symbol.afm");
        afmPaths.put("Times-Bold", "raw/Times-Bold.afm");
        afmPaths.put("Times-BoldItalic", "raw/Times-BoldItalic.afm");
        afmPaths.put("Times-Italic", "raw/Times-Italic.afm");
        afmPaths.put("Times-Roman", "raw/Times-Roman.afm");
        afmPaths.put("ZapfDingbats", "raw/ZapfDingbats.afm");
    }
    /**
     * name of font
     */
    protected String fontName = null;
    /**
     * weight
     */
    protected int weight = 300;
    /**
     * italic angle
     */
    protected float italicAngle = 0f;
    /**
     * character set
     */
    protected String characterSet = null;
    /**
     * maps a character code to the char width
     */
    protected Map charWidths = null;

    /**
     * Private constructor
     */
    private FontMetrics() {
        // nothing to do
    }

    /**
     * Load a metrics file for the specified font
     *
     * @param   baseFontName    base name of a font
     */
    public static final FontMetrics load(final String baseFontName) throws IOException {
        FontMetrics result = (FontMetrics) cache.get(baseFontName);
        
        if (result == null) {
            result = new FontMetrics();

            final String path = (String) afmPaths.get(baseFontName);
            InputStreamReader isr = new InputStreamReader(PdfFont.assetManager.open(path));
            BufferedReader reader = new BufferedReader(isr);
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith("FontName")) {
                    // get font name
                    result.fontName = getValue(line);
                } else if (line.startsWith("FullName")) {
                    // FullName also writes fontName, so whichever of the FontName and FullName
                    // lines comes later decides the value kept.
                    result.fontName = getValue(line);
                } else if (line.startsWith("Weight")) {
                    // get weight
                    result.weight = "Bold".equals(getValue(line)) ? 700 : 300;
                } else if (line.startsWith("ItalicAngle")) {
                    // get italic angle
                    result.italicAngle = Float.parseFloat(getValue(line));
                } else if (line.startsWith("CharacterSet")) {
                    // get character set
                    result.characterSet = getValue(line);
                } else if (line.startsWith("StartCharMetrics")) {
                    // get character/width combinations
                    final int charCount = Integer.parseInt(getValue(line));

                    // The number on the StartCharMetrics line fixes how many following lines are
                    // read as entries, and it also sizes the map.
                    result.charWidths = new HashMap(charCount);
                    for (int i = 0; i < charCount; ++i) {
                        line = reader.readLine();

                        // Each entry is split at its first three semicolons; e.g. 'C 65 ; WX 722 ;
                        // N A ;' yields the trimmed fields 'C 65', 'WX 722' and 'N A'.
                        final int index1 = line.indexOf(';');
                        final String code = line.substring(0, index1).trim();
                        final int index2 = line.indexOf(';', index1 + 1);
                        final String width = line.substring(index1 + 1, index2).trim();
                        final int index3 = line.indexOf(';', index2 + 1);
                        final String characterName = line.substring(index2 + 1, index3).trim();

                        // getValue drops the keyword before the first space, so 'C 65' gives 65; a
                        // negative code is resolved by glyph name below.
                        int characterCode = Integer.parseInt(getValue(code));

                        // if we have no character code, derive it from the character name
                        if (characterCode < 0) {
                            // If GlyphNameLookup has no entry for the name, the code stays
                            // negative and no width is stored.
                            final Integer glyphCode = GlyphNameLookup.codeFor(getValue(characterName));

                            if (glyphCode != null) {
                                characterCode = glyphCode.intValue();
                            }
                        }
                        // register the character width
                        if (characterCode >= 0) {
                            // Widths are divided by 1000, so 'WX 722' is stored as 0.722.
                            final float charWidth = Integer.parseInt(getValue(width)) / 1000f;

                            // The key is an autoboxed Integer, so lookups need Integer keys; a
                            // repeated code keeps the last width read.
                            result.charWidths.put(characterCode, charWidth);
                        }
                    }
                }
            }
            reader.close();
            // Only a fully parsed object reaches the cache; an exception while reading leaves the
            // cache unchanged.
            cache.put(baseFontName, result);
        }

        return result;
    }

    /**
     * Helper method to extract a value from an AFM file line
     *
     * @param   line    line to parse for value
     * @return  value stored in line
     */
    private static final String getValue(String line) {
        // Returns the text after the first space; with no space, indexOf gives -1 and the whole
        // line is returned.
        return line.substring(line.indexOf(' ') + 1);
    }
}
