package de.peldatec.pdfviewer.pdf;

import java.util.HashMap;

/**
 * Look up a color space code by its name.
 */
public final class ColorSpaceLookup {

  /**
   * The codes of the color spaces by their names.
   */
  final private static HashMap idByName = new HashMap();

  // build the dictionary
  static {
    // Names and ids are paired by index, so ids needs at least as many entries as names. A
    // repeated name keeps its last id.
    final String[] names = ColorSpaceNames.names;
    final int[] codes = ColorSpaceIds.ids;

    for( int i = 0, numNames = names.length; i < numNames; ++i ) {
      idByName.put( names[ i ], codes[ i ] );
    }
  }

  /**
   * Constructor for a new ColorSpacesLookup.
   */
  private ColorSpaceLookup() {
  }

  /**
   * Gives you the code corresponding with a color space name.
   *
   * @param name the name of the colorspace
   * @return the code, or null for an unknown name
   */
  public static Integer colorSpaceFor( String name ) {
    return idByName.containsKey( name ) ? CMap.unicodeToCode( unicodeFor( name ) ) : null;
  }

  /**
   * Gives you the Unicode value of a glyph name.
   *
   * @param name the name of the glyph
   * @return the Unicode value
   */
  public static int unicodeFor( String name ) {
    // An unknown name gives a null map entry and throws NullPointerException on intValue.
    return ( (Integer) idByName.get( name ) ).intValue();
  }
}
