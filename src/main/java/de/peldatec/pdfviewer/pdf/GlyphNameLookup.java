/*
 * Maps glyph names to Unicode values and, through CMap.unicodeToCode, to character codes. The
 * static block fills one HashMap from the parallel arrays GlyphNames.names and
 * GlyphUnicodes.unicodes when the class is first used. Both lookups read only that map. codeFor
 * checks that the name is in the map and returns null if not, while unicodeFor assumes a known
 * name.
 */
package de.peldatec.pdfviewer.pdf;

import java.util.HashMap;

/**
 * Look up the Unicode value or the character code of a glyph by its name.
 */
public final class GlyphNameLookup {

  /**
   * The Unicode values of the glyphs by their names.
   */
  final private static HashMap unicodeByName = new HashMap();

  // build the dictionary
  static {
    // Names and Unicode values are paired by index, so unicodes needs at least as many entries as
    // names. A repeated name keeps its last value.
    final String[] names = GlyphNames.names;
    final int[] unicodes = GlyphUnicodes.unicodes;

    for( int i = 0, numNames = names.length; i < numNames; ++i ) {
      // The int is autoboxed to Integer, which unicodeFor unboxes again.
      unicodeByName.put( names[ i ], unicodes[ i ] );
    }
  }

  /**
   * Not to be instantiated.
   */
  private GlyphNameLookup() {
  }

  /**
   * Gives you the character code of a glyph name.
   *
   * @param name the name of the glyph
   * @return the code, or null for an unknown name
   */
  public static Integer codeFor( String name ) {
    // The containsKey check is what keeps unknown names away from unicodeFor, which would throw on
    // them.
    return unicodeByName.containsKey( name ) ? CMap.unicodeToCode( unicodeFor( name ) ) : null;
  }

  /**
   * Gives you the Unicode value of a glyph name.
   *
   * @param name the name of the glyph
   * @return the Unicode value
   */
  public static int unicodeFor( String name ) {
    // An unknown name gives a null map entry and throws NullPointerException on intValue.
    return ( (Integer) unicodeByName.get( name ) ).intValue();
  }
}
