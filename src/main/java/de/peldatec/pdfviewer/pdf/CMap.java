package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A CMap maps strings to char codes. For Type0 fonts, character codes have
 * to be replaced by CIDs (CID: Character Identifier)
 */
public final class CMap {

    // initialization
    private static final Map codeToUnicode = new HashMap();
    private static final Map unicodeToCode = new HashMap();
    static {
        // This block must stay above the one that builds the encodings, since static initializers
        // run in textual order and that block reads codeToUnicode. Each line is a decimal PDF code
        // followed by its Unicode value.
        for (StringTokenizer t = new StringTokenizer(
                "24 U+02D8\n" +
                "25 U+02C7\n" +
                "26 U+02C6\n" +
                "27 U+02D9\n" +
                "28 U+02DD\n" +
                "29 U+02DB\n" +
                "30 U+02DA\n" +
                "31 U+02DC\n" +
                "128 U+2022\n" +
                "129 U+2020\n" +
                "130 U+2021\n" +
                "131 U+2026\n" +
                "132 U+2014\n" +
                "133 U+2013\n" +
                "134 U+0192\n" +
                "135 U+2044\n" +
                "136 U+2039\n" +
                "137 U+203A\n" +
                "138 U+2212\n" +
                "139 U+2030\n" +
                "140 U+201E\n" +
                "141 U+201C\n" +
                "142 U+201D\n" +
                "143 U+2018\n" +
                "144 U+2019\n" +
                "145 U+201A\n" +
                "146 U+2122\n" +
                "147 U+FB01\n" +
                "148 U+FB02\n" +
                "149 U+0141\n" +
                "150 U+0152\n" +
                "151 U+0160\n" +
                "152 U+0178\n" +
                "153 U+017D\n" +
                "154 U+0131\n" +
                "155 U+0142\n" +
                "156 U+0153\n" +
                "157 U+0161\n" +
                "158 U+017E\n" +
                "160 U+20AC\n", "\n"); t.hasMoreTokens(); ) {
            StringTokenizer tokens = new StringTokenizer(t.nextToken());
            final int key = Integer.parseInt(tokens.nextToken());
            // Strips the "U+" prefix and parses the rest as hex, e.g. "128 U+2022" maps 128 to
            // 0x2022.
            final int value = Integer.parseInt(tokens.nextToken().substring(2), 16);
            codeToUnicode.put(key, value);
            // The reverse direction serves unicodeToCode(int).
            unicodeToCode.put(value, key);
        }
    }

    /**
     * defined predefined encodings
     */
    private final static CMap standardEncoding, macRomanEncoding, winAnsiEncoding, identityEncoding;

    /**
     * all predefined encodings by their name
     */
    private final static Map encodingsByName;

    /**
     * masks used for extracting byte sequences of up to 4 bytes length
     */
    private static final int[] CODE_MASKS = {0x00000000, // no masking necessary for 1 byte character codes
    0x40000000, // mask for 2 byte character codes 
    0x80000000, // mask for 3 byte character codes
    0xc0000000 // mask for 4 byte character codes
    };

    /**
     * maximum number of character codes a single bfrange entry may map, i.e. the size of a complete 2 byte code space
     */
    private static final int MAX_RANGE_LENGTH = 0x10000;

    /** this map maps fixed size char sequences to Unicode characters / CIDs */
    private final Map charMap = new HashMap();

    /** the codespace ranges based on the codeSpaceRange section */
    private final List codeSpaceRanges = new ArrayList();

    /**
     * Stays 0 until getCodeLength computes and caches it.
     */
    private int codeLength = 0;

    /**
     * the name of this CMap
     */
    private final String name;

    /**
     * Maps names to codes
     */
    private final Map nameToCode = new HashMap();

    /** maps the CIDSystemInfo keys to their values */
    private final Map cidSystemInfo = new HashMap();

    /**
     * Creates a cmap from a PDF "CMap" stream.
     *
     * @param registry  the PDF document that owns the stream
     * @param stream  the CMap stream
     */
    private CMap(final PdfDocument registry, final PdfObject stream) throws IOException {
        // keep the name of the CMap if it exists
        String name = null;
        final Map dictionary = stream.getDictionary();

        if (dictionary.containsKey("CMapName")) {
            name = ((PdfObject) dictionary.get("CMapName")).getString();
        }

        if (dictionary.containsKey("CIDSystemInfo")) {
            cidSystemInfo.putAll(((PdfObject) dictionary.get("CIDSystemInfo")).getDictionary());
        }

        // take over the mappings of a referenced CMap
        if (dictionary.containsKey("UseCMap")) {
            final PdfObject useCmapObj = (PdfObject) dictionary.get("UseCMap");
            final CMap useCMap;

            if (useCmapObj.getType() == PdfObject.STREAM) {
                // embedded stream?
                useCMap = new CMap(registry, useCmapObj);
            } else {   // no

                final String cmapName = useCmapObj.getString();

                if (registry.cmaps.containsKey(cmapName)) {
                    useCMap = (CMap) registry.cmaps.get(cmapName);
                } else {   // no such CMap?

                    // A named reference resolves only to a CMap already registered in the document
                    // under that name by an earlier load.
                    throw new IOException("Unknown CMap reference: '" + cmapName + "'!");
                }
            }

            // Inherited mappings are copied before the stream is read, so this stream's own bfchar
            // and bfrange entries overwrite them. Codespace ranges are not inherited.
            charMap.putAll(useCMap.charMap);
        }

        // read the data from the stream
        final ByteBuffer b = stream.getStream().getDecodedData();

        boolean isFinished = false;

        // Parsing ends at endcmap or when the data runs out, whichever comes first.
        while (!isFinished && b.hasRemaining()) {
            // read the next object
            PdfObject o = registry.readObject(b);

            // Only names and operators matter here. Every other object, such as the entry counts
            // before the begin operators, is read and dropped.
            switch (o.getType()) {
            case 3: {   // a name, the CMapName is followed by its value

                if (o.getName().matchesString("CMapName")) {
                    // The name token is followed by its value object. A /CMapName inside the
                    // stream overrides the one from the dictionary.
                    name = registry.readObject(b).getString();
                }
            }
            break;
            case 8: {   // beginnings and endings of char code mappings are relevant 

                final ByteBuilder op = o.getName();

                if (op.matchesString("beginbfrange")) {
                    // start a map of mappings
                    while (true) {
                        o = registry.readObject(b);
                        // end of mapping?
                        if (o.getType() == 8 && o.getName().matchesString("endbfrange")) {
                            break;
                        }
                        // no, we assume we have a valid key; mappings can be made for up to the current length of series of bytes
                        final SizedInt key1 = readCharCode(o);
                        final SizedInt key2 = readCharCode(registry.readObject(b));
                        // An array destination contributes only its first element, which is then
                        // incremented like a scalar start value.
                        final SizedInt value = readCharCode(registry.readObject(b));
                        // Computed in long so the difference of two 4-byte codes cannot overflow
                        // int. Descending ranges, ranges of 0x10000 or more codes, and bounds
                        // outside 1 to 4 bytes are skipped without error.
                        final long rangeLength = (long) key2.value - key1.value;
                        if (isValidByteCount(key2.byteCount) && rangeLength >= 0 && rangeLength < MAX_RANGE_LENGTH) {
                            final int mask = CMap.CODE_MASKS[key2.byteCount - 1];
                            for (int i = 0; i <= (int) rangeLength; i++) {
                                // The mask comes from the upper bound's byte count, and each key
                                // is masked the way decode looks it up. Destinations rise by one
                                // per code. Example: <0020> <007E> <0020> gives 95 entries,
                                // 0x40000020 -> 0x20 up to 0x4000007E -> 0x7E.
                                charMap.put(mask ^ (key1.value + i), value.value + i);
                            }
                        }
                    }
                } else if (op.matchesString("beginbfchar")) {
                    // start a map of mappings
                    while (true) {
                        o = registry.readObject(b);
                        // end of mapping?
                        if (o.getType() == 8 && o.getName().matchesString("endbfchar")) {
                            break;
                        }
                        // no, we assume we have a valid key; mappings can be made for up to the current length of series of bytes
                        final SizedInt key = readCharCode(o);
                        final SizedInt value = readCharCode(registry.readObject(b));
                        if (isValidByteCount(key.byteCount)) {
                            // Keys of 0 or more than 4 bytes are dropped. A later entry for the
                            // same masked code replaces an earlier one, including one taken over
                            // from UseCMap.
                            charMap.put(CMap.CODE_MASKS[key.byteCount - 1] ^ key.value, value.value);
                        }
                    }
                } else if (op.matchesString("begincodespacerange")) {
                    // charcode ranges
                    while (true) {
                        o = registry.readObject(b);
                        // end of mapping?
                        if (o.getType() == 8 && o.getName().matchesString("endcodespacerange")) {
                            break;
                        }
                        // no, read next character codes from the range
                        final SizedInt firstCharCode = readCharCode(o);
                        final SizedInt secondCharCode = readCharCode(registry.readObject(b));
                        // The byte length is taken from the lower bound's string only, since o
                        // still holds it. The upper bound's length is not checked.
                        codeSpaceRanges.add(new CodespaceRange(firstCharCode.value, secondCharCode.value, o.getName().getLength()));
                    }
                } else if (op.matchesString("endcmap")) {
                    // CMap definition ended?
                    
                    // terminate processing
                    isFinished = true;
                }
            }
            }
        }

        this.name = name;

        if (this.name != null) {
            // Registering under the final name lets later CMaps refer to this one through UseCMap.
            // A later CMap with the same name replaces it.
            registry.cmaps.put(name, this);
        }
    }

    /**
     * Create a predefined CMap.
     *
     * @param name  the name of the CMap
     */
    private CMap(final String name) {
        this.name = name;

        this.codeSpaceRanges.add(new CodespaceRange());
    }

    /**
     * Create an encoding using a glyph list.
     *
     * @param name   the name of the CMap
     * @param glyphs maps glyph names to char codes
     */
    private CMap(final String name, final Map glyphs) {
        this.name = name;

        // The base name must be one of the predefined encodings, otherwise the lookup returns null
        // and this throws NullPointerException. The base mappings and ranges are copied into this
        // CMap, so the predefined CMap itself is not modified.
        this.charMap.putAll(((CMap) CMap.encodingsByName.get(name)).charMap);
        this.codeSpaceRanges.addAll(((CMap) CMap.encodingsByName.get(name)).codeSpaceRanges);
        // nameToCode keeps every difference by glyph name, including those whose lookup below is
        // skipped.
        this.nameToCode.putAll(glyphs);
        for (Iterator i = glyphs.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();

            try {
                // An entry whose lookup throws NullPointerException is skipped, and the remaining
                // glyphs are still added.
                charMap.put(entry.getValue(), GlyphNameLookup.unicodeFor((String) entry.getKey()));
            } catch (NullPointerException e) { // ignore
            }
        }
    }

    /**
     * Loads a new CMap from a PDF object.
     *
     * @param registry   the PDF document that keeps track of all CMap references
     * @param object  the PDF object holding the CMap data
     * @return the CMap created
     */
    public static CMap load(final PdfDocument registry, final PdfObject object) throws IOException {
        final CMap cmap;

        final PdfObject o = object.resolve();

        // do we have a CMap defined by a name?
        if (o.getType() == PdfObject.STRING || o.getType() == 3) {
            // A name that is not a predefined encoding yields null, which load returns as is.
            final String name = o.getString();

            // yes, check for encodings defined
            cmap = (CMap) CMap.encodingsByName.get(name);
        } else if (o.getType() == PdfObject.DICTIONARY) {
            // an encoding dictionary
            final Map dictionary = object.getDictionary();
            CMap _cmap;

            try {
                // A missing /CMapName, or a lookup that fails with NullPointerException, counts as
                // no registered CMap, and the encoding is built from the differences.
                final String name = ((PdfObject) dictionary.get("CMapName")).getString();

                _cmap = (CMap) registry.cmaps.get(name);
            } catch (NullPointerException e) {
                _cmap = null;
            }

            if (_cmap == null) {
                // Without /BaseEncoding the differences apply to StandardEncoding. /Differences
                // must be present, otherwise the next statement throws NullPointerException.
                final String baseEncodingName = dictionary.containsKey("BaseEncoding") ? ((PdfObject) dictionary.get("BaseEncoding")).getString() : "StandardEncoding";

                // calculate a new CMap  
                final List differencesList = ((PdfObject) dictionary.get("Differences")).getArray();
                final Map differences = new HashMap();

                // Differences is a flat array of start codes, each followed by glyph names with
                // consecutive codes. Example: [32 /space /exclam 65 /A] gives space=32, exclam=33,
                // A=65.
                for (int i = 0, endIdx = differencesList.size(); i < endIdx; i++) {
                    int codePoint = ((PdfObject) differencesList.get(i)).getInt();
                    boolean isContinue = false;

                    while (i < endIdx - 1 && !isContinue) {
                        i++;
                        final PdfObject v = (PdfObject) differencesList.get(i);

                        // character codes start a new difference
                        if (v.getType() == PdfObject.NUMBER) {
                            // Step back so the outer loop's i++ lands on this number and starts a
                            // new run from it.
                            i--;
                            isContinue = true;
                        } else {   // no, glyph names are new mappings
                            final String charName = v.getString();

                            // Names ending in notdef get no mapping but still use up a code.
                            if (!charName.endsWith("notdef")) {
                                differences.put(charName, codePoint);
                            }
                            codePoint++;
                        }
                    }
                }
                cmap = new CMap(baseEncodingName, differences);
            } else {
                cmap = _cmap;
            }
        } else {
            // a CMap stream
            cmap = new CMap(registry, object);
        }
        return (cmap);
    }

    /**
     * Return an encoding by name.
     *
     * @param name   the name of the encoding
     * @return CMap for that name, else null
     */
    public static CMap getByName(String name) {
        return ((CMap) CMap.encodingsByName.get(name));

    }

    /**
     * Get the codes of the glyph names of an encoding's /Differences
     *
     * @return map of glyph names to codes
     */
    final Map getNameToCode() {
        return nameToCode;
    }

    /**
     * Translates a string to unicode and character codes.
     *
     * @param b   string to translate
     * @return translated text
     */
    public final StringPair decode(final ByteBuilder b) {
        final StringBuilder buf = new StringBuilder();
        final StringBuilder codeBuf = new StringBuilder();
        final Map m = this.charMap;
        final int maxlength = getCodeLength();
        final int end = b.getLength();

        for (int i = 0; i < end; ) {
            Integer charCode = null;
            int oldcharCode = 0;
            int j = 0;

            // collect bytes until a mapping is found or the maximum code length is reached
            for (; j < maxlength && i + j < end && charCode == null; j++) {
                // Bytes are accumulated big-endian, so after 0x30 and 0x42 the code is 0x3042.
                oldcharCode = b.charAt(i + j) + (oldcharCode << 8);
                // The map key for a code of j+1 bytes is that code XORed with CODE_MASKS[j], the
                // same way bfchar and bfrange store it. The shortest byte sequence that has a
                // mapping wins and ends the inner loop. Example: bytes 0x30 0x42 first try 0x30,
                // then 0x3042 ^ 0x40000000.
                charCode = (Integer) m.get(oldcharCode ^ CMap.CODE_MASKS[j]);
            }
           
            // Without a mapping the accumulated raw code itself is emitted, cast to char, so codes
            // above 0xFFFF lose their high bits.
            buf.append((char) (charCode != null ? charCode.intValue() : oldcharCode));
            // Keeps the raw codes in step with the translated text, one char per decoded code.
            codeBuf.append((char) oldcharCode);
            // j counts the bytes consumed and is at least 1 here, because maxlength is at least 1
            // and i < end, so the loop always advances.
            i += j;
        }

        return new StringPair(buf.toString(), codeBuf.toString());
    }

    /**
     * Translate an unicode back into a character code.
     *
     * @param  code  the Unicode character, i.e. Character Identifier (CID)
     * @return -1 if not found, else character code
     */
    public final int getCode(final Integer code) {
        int result = -1;

        for (Iterator i = charMap.entrySet().iterator(); i.hasNext();) {
            final Map.Entry value = (Map.Entry) i.next();

            // This is a linear scan over all mappings. If several codes map to this value, HashMap
            // iteration order decides which one is returned. The key is returned as stored, so a
            // multi-byte code still carries its CODE_MASKS bits.
            if (((Integer) value.getValue()).equals(code)) {
                result = ((Integer) value.getKey()).intValue();
                break;
            }
        }

        return result;
    }

    /**
     * Returns the maximum {@link CodespaceRange#length length} of all codespace ranges in the current CMap.
     * This can also be interpreted as the number of bytes/chars to consider for extracting a multioctet code from a string.
     *
     * @return  the number of bytes/chars to consider for extracting a multi-octet code
     */
    private int getCodeLength() {
        // Zero means not yet computed; the result is cached on first use.
        if (this.codeLength <= 0) {
            // by default, we consider 1 byte/char to still be valid/important for decoding
            int codeLength = 1;

            for (Iterator currentCodespaceRange = this.codeSpaceRanges.iterator(); currentCodespaceRange.hasNext();) {
                // The longest codespace range, but at least 1 byte, bounds how many bytes decode
                // combines into one code.
                codeLength = Math.max(((CodespaceRange) currentCodespaceRange.next()).length, codeLength);
            }

            this.codeLength = codeLength;
        }

        return this.codeLength;
    }

    // =========================== static methods =============================
    /**
     * Get a character code for a Unicode code point
     * @param code  the Unicode code point
     *
     * @return the character code, if not found the code point parameter is returned unaltered
     */
    public static int unicodeToCode(final int code) {
        final Integer result = (Integer) CMap.unicodeToCode.get(code);

        // Code points without a table entry pass through unchanged.
        return result == null ? code : result.intValue();
    }

    // ======= private methods ============

    private static SizedInt readCharCode(PdfObject o) {
        SizedInt result;

       while (true) {
            if (o.getType() == PdfObject.NUMBER) {
                result = new SizedInt(o.getInt());
                break;
            } else if (o.getType() == PdfObject.ARRAY) {
                // An array stands for its first element; an empty array throws here.
                o = (PdfObject) o.getArray().get(0);
            } else {   // string value, build the code from its bytes

                final ByteBuilder stringValue = o.getName();
                final int len = stringValue.getLength();
                int code = 0;

                for (int i = 0; i < len; i++) {
                    // String bytes form a big-endian code, e.g. <0102> gives 0x0102 with byte
                    // count 2. An empty string gives 0 with byte count 0, which isValidByteCount
                    // rejects. Strings longer than 4 bytes shift the leading bytes out.
                    code = (code << 8) + stringValue.charAt(i);
                }
                result = new SizedInt(code, stringValue.getLength());
                break;
            }
       }
        
        return (result);
    }

    private static boolean isValidByteCount(final int byteCount) {
        // Keeps byteCount - 1 a valid index into CODE_MASKS, i.e. 1 to 4 bytes.
        return byteCount >= 1 && byteCount <= CMap.CODE_MASKS.length;
    }

    private static int parseOctal(final String s) {
        int result = -1;

        try {
            // Anything that is not octal, such as the '-' entries of the encoding table, yields
            // -1, which callers treat as no code in that encoding.
            result = Integer.parseInt(s, 8);
        } catch (NumberFormatException e) {
            // nothing to do in this case
        }

        return result;
    }

    // ===================

    static {
        // intialize well-known encodings
        standardEncoding = new CMap("StandardEncoding");
        macRomanEncoding = new CMap("MacRomanEncoding");
        winAnsiEncoding = new CMap("WinAnsiEncoding");
        identityEncoding = new CMap("Identity");

        // Glyph     StdEnc  MacRom  WinEnc  PdfEnc
        for (StringTokenizer t = new StringTokenizer(
                "A 101 101 101 101\n" +
                "AE 341 256 306 306\n" +
                "Aacute - 347 301 301\n" +
                "Acircumflex - 345 302 302\n" +
                "Adieresis - 200 304 304\n" +
                "Agrave - 313 300 300\n" +
                "Aring - 201 305 305\n" +
                "Atilde - 314 303 303\n" +
                "B 102 102 102 102\n" +
                "C 103 103 103 103\n" +
                "Ccedilla - 202 307 307\n" +
                "D 104 104 104 104\n" +
                "E 105 105 105 105\n" +
                "Eacute - 203 311 311\n" +
                "Ecircumflex - 346 312 312\n" +
                "Edieresis - 350 313 313\n" +
                "Egrave - 351 310 310\n" +
                "Eth - - 320 320\n" +
                "Euro - - 200 240\n" +
                "F 106 106 106 106\n" +
                "G 107 107 107 107\n" +
                "H 110 110 110 110\n" +
                "I 111 111 111 111\n" +
                "Iacute - 352 315 315\n" +
                "Icircumflex - 353 316 316\n" +
                "Idieresis - 354 317 317\n" +
                "Igrave - 355 314 314\n" +
                "J 112 112 112 112\n" +
                "K 113 113 113 113\n" +
                "L 114 114 114 114\n" +
                "Lslash 350 - - 225\n" +
                "M 115 115 115 115\n" +
                "N 116 116 116 116\n" +
                "Ntilde - 204 321 321\n" +
                "O 117 117 117 117\n" +
                "OE 352 316 214 226\n" +
                "Oacute - 356 323 323\n" +
                "Ocircumflex - 357 324 324\n" +
                "Odieresis - 205 326 326\n" +
                "Ograve - 361 322 322\n" +
                "Oslash 351 257 330 330\n" +
                "Otilde - 315 325 325\n" +
                "P 120 120 120 120\n" +
                "Q 121 121 121 121\n" +
                "R 122 122 122 122\n" +
                "S 123 123 123 123\n" +
                "Scaron - - 212 227\n" +
                "T 124 124 124 124\n" +
                "Thorn - - 336 336\n" +
                "U 125 125 125 125\n" +
                "Uacute - 362 332 332\n" +
                "Ucircumflex - 363 333 333\n" +
                "Udieresis - 206 334 334\n" +
                "Ugrave - 364 331 331\n" +
                "V 126 126 126 126\n" +
                "W 127 127 127 127\n" +
                "X 130 130 130 130\n" +
                "Y 131 131 131 131\n" +
                "Yacute - - 335 335\n" +
                "Ydieresis - 331 237 230\n" +
                "Z 132 132 132 132\n" +
                "Zcaron2 - - 216 231\n" +
                "a 141 141 141 141\n" +
                "aacute - 207 341 341\n" +
                "acircumflex - 211 342 342\n" +
                "acute 302 253 264 264\n" +
                "adieresis - 212 344 344\n" +
                "ae 361 276 346 346\n" +
                "agrave - 210 340 340\n" +
                "ampersand 046 046 046 046\n" +
                "aring - 214 345 345\n" +
                "asciicircum 136 136 136 136\n" +
                "asciitilde 176 176 176 176\n" +
                "asterisk 052 052 052 052\n" +
                "at 100 100 100 100\n" +
                "atilde - 213 343 343\n" +
                "b 142 142 142 142\n" +
                "backslash 134 134 134 134\n" +
                "bar 174 174 174 174\n" +
                "braceleft 173 173 173 173\n" +
                "braceright 175 175 175 175\n" +
                "bracketleft 133 133 133 133\n" +
                "bracketright 135 135 135 135\n" +
                "breve 306 371 - 030\n" +
                "brokenbar - - 246 246\n" +
                "bullet 267 245 225 200\n" +
                "c 143 143 143 143\n" +
                "caron 317 377 - 031\n" +
                "ccedilla - 215 347 347\n" +
                "cedilla 313 374 270 270\n" +
                "cent 242 242 242 242\n" +
                "circumflex 303 366 210 032\n" +
                "colon 072 072 072 072\n" +
                "comma 054 054 054 054\n" +
                "copyright - 251 251 251\n" +
                "currency 250 333 244 244\n" +
                "d 144 144 144 144\n" +
                "dagger 262 240 206 201\n" +
                "daggerdbl 263 340 207 202\n" +
                "degree - 241 260 260\n" +
                "dieresis 310 254 250 250\n" +
                "divide - 326 367 367\n" +
                "dollar 044 044 044 044\n" +
                "dotaccent 307 372 - 033\n" +
                "dotlessi 365 365 - 232\n" +
                "e 145 145 145 145\n" +
                "eacute - 216 351 351\n" +
                "ecircumflex - 220 352 352\n" +
                "edieresis - 221 353 353\n" +
                "egrave - 217 350 350\n" +
                "eight 070 070 070 070\n" +
                "ellipsis 274 311 205 203\n" +
                "emdash 320 321 227 204\n" +
                "endash 261 320 226 205\n" +
                "equal 075 075 075 075\n" +
                "eth - - 360 360\n" +
                "exclam 041 041 041 041\n" +
                "exclamdown 241 301 241 241\n" +
                "f 146 146 146 146\n" +
                "fi 256 336 - 223\n" +
                "five 065 065 065 065\n" +
                "fl 257 337 - 224\n" +
                "florin 246 304 203 206\n" +
                "four 064 064 064 064\n" +
                "fraction 244 332 - 207\n" +
                "g 147 147 147 147\n" +
                "germandbls 373 247 337 337\n" +
                "grave 301 140 140 140\n" +
                "greater 076 076 076 076\n" +
                "guillemotleft 253 307 253 253\n" +
                "guillemotright 273 310 273 273\n" +
                "guilsinglleft 254 334 213 210\n" +
                "guilsinglright 255 335 233 211\n" +
                "h 150 150 150 150\n" +
                "hungarumlaut 315 375 - 034\n" +
                "hyphen 055 055 055 055\n" +
                "i 151 151 151 151\n" +
                "iacute - 222 355 355\n" +
                "icircumflex - 224 356 356\n" +
                "idieresis - 225 357 357\n" +
                "igrave - 223 354 354\n" +
                "j 152 152 152 152\n" +
                "k 153 153 153 153\n" +
                "l 154 154 154 154\n" +
                "less 074 074 074 074\n" +
                "logicalnot - 302 254 254\n" +
                "lslash 370 - - 233\n" +
                "m 155 155 155 155\n" +
                "macron 305 370 257 257\n" +
                "minus - - - 212\n" +
                "mu - 265 265 265\n" +
                "multiply - - 327 327\n" +
                "n 156 156 156 156\n" +
                "nine 071 071 071 071\n" +
                "ntilde - 226 361 361\n" +
                "numbersign 043 043 043 043\n" +
                "o 157 157 157 157\n" +
                "oacute - 227 363 363\n" +
                "ocircumflex - 231 364 364\n" +
                "odieresis - 232 366 366\n" +
                "oe 372 317 234 234\n" +
                "ogonek 316 376 - 035\n" +
                "ograve - 230 362 362\n" +
                "one 061 061 061 061\n" +
                "onehalf - - 275 275\n" +
                "onequarter - - 274 274\n" +
                "onesuperior - - 271 271\n" +
                "ordfeminine 343 273 252 252\n" +
                "ordmasculine 353 274 272 272\n" +
                "oslash 371 277 370 370\n" +
                "otilde - 233 365 365\n" +
                "p 160 160 160 160\n" +
                "paragraph 266 246 266 266\n" +
                "parenleft 050 050 050 050\n" +
                "parenright 051 051 051 051\n" +
                "percent 045 045 045 045\n" +
                "period 056 056 056 056\n" +
                "periodcentered 264 341 267 267\n" +
                "perthousand 275 344 211 213\n" +
                "plus 053 053 053 053\n" +
                "plusminus - 261 261 261\n" +
                "q 161 161 161 161\n" +
                "question 077 077 077 077\n" +
                "questiondown 277 300 277 277\n" +
                "quotedbl 042 042 042 042\n" +
                "quotedblbase 271 343 204 214\n" +
                "quotedblleft 252 322 223 215\n" +
                "quotedblright 272 323 224 216\n" +
                "quoteleft 140 324 221 217\n" +
                "quoteright 047 325 222 220\n" +
                "quotesinglbase 270 342 202 221\n" +
                "quotesingle 251 047 047 047\n" +
                "r 162 162 162 162\n" +
                "registered - 250 256 256\n" +
                "ring 312 373 - 036\n" +
                "s 163 163 163 163\n" +
                "scaron - - 232 235\n" +
                "section 247 244 247 247\n" +
                "semicolon 073 073 073 073\n" +
                "seven 067 067 067 067\n" +
                "six 066 066 066 066\n" +
                "slash 057 057 057 057\n" +
                "space 040 040 040 040\n" +
                "sterling 243 243 243 243\n" +
                "t 164 164 164 164\n" +
                "thorn - - 376 376\n" +
                "three 063 063 063 063\n" +
                "threequarters - - 276 276\n" +
                "threesuperior - - 263 263\n" +
                "tilde 304 367 230 037\n" +
                "trademark - 252 231 222\n" +
                "two 062 062 062 062\n" +
                "twosuperior - - 262 262\n" +
                "u 165 165 165 165\n" +
                "uacute - 234 372 372\n" +
                "ucircumflex - 236 373 373\n" +
                "udieresis - 237 374 374\n" +
                "ugrave - 235 371 371\n" +
                "underscore 137 137 137 137\n" +
                "v 166 166 166 166\n" +
                "w 167 167 167 167\n" +
                "x 170 170 170 170\n" +
                "y 171 171 171 171\n" +
                "yacute - - 375 375\n" +
                "ydieresis - 330 377 377\n" +
                "yen 245 264 245 245\n" +
                "z 172 172 172 172\n" +
                "zcaron - - 236 236\n" +
                "zero 060 060 060 060\n", "\n"); t.hasMoreTokens(); ) {
            final StringTokenizer tokens = new StringTokenizer(t.nextToken());
            // skip the glyph name
            tokens.nextToken();
            final int s = parseOctal(tokens.nextToken());
            final int m = parseOctal(tokens.nextToken());
            final int w = parseOctal(tokens.nextToken());
            final int p = parseOctal(tokens.nextToken());
            // map the PDF code to Unicode where it differs
            final Integer intCode = (Integer) CMap.codeToUnicode.get(p);
            // The Unicode value is the PDF column code, translated through codeToUnicode where
            // that has an entry. Example: bullet has PDF code octal 200 = 128, which becomes
            // 0x2022, so every encoding maps its own bullet code to 0x2022.
            final int pdf = intCode == null ? p : intCode.intValue();

            if (s >= 0) {
                CMap.standardEncoding.charMap.put(s, pdf);
            }
            if (m >= 0) {
                CMap.macRomanEncoding.charMap.put(m, pdf);
            }
            if (w >= 0) {
                CMap.winAnsiEncoding.charMap.put(w, pdf);
            }
            // Identity is keyed by the PDF column code, which every row supplies.
            CMap.identityEncoding.charMap.put(p, pdf);
        }

        // create map to lookup all well-known encodings by their names
        encodingsByName = new HashMap();
        // Filled only after all tables are built. The glyph-list constructor reads its base
        // encodings from this map.
        CMap.encodingsByName.put("StandardEncoding", CMap.standardEncoding);
        CMap.encodingsByName.put("MacRomanEncoding", CMap.macRomanEncoding);
        CMap.encodingsByName.put("WinAnsiEncoding", CMap.winAnsiEncoding);
        CMap.encodingsByName.put("Identity", CMap.identityEncoding);
        // horizontal and vertical identity is the same
        CMap.encodingsByName.put("Identity-H", CMap.identityEncoding);
        CMap.encodingsByName.put("Identity-V", CMap.identityEncoding);
    }
}
