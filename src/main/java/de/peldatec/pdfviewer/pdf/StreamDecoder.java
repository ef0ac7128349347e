package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Map;

/**
 * A base filter class that defines the basic tasks of all PDF filters.<br>
 * <br>
 * At the moment, it is assumed that all Filters need the complete stream as input.
 *
 */
public abstract class StreamDecoder {

    /**
     * Cache for the decoders already loaded
     */
    private final static Hashtable decoderCache = new Hashtable();

    /**
     * Creates a new StreamDecoder instance.
     */
    StreamDecoder() {
    }

    /**
     * Get a stream decoder for the given filter name
     *
     * @param   filter  name of the filter to use
     * @return  appropriate stream filter
     */
    public static StreamDecoder getDecoder(final String filter) {
        // Decoders are cached by filter name and shared by every stream using that name. Because
        // of this, decode must take all per-stream data from its arguments. No name is cached as "".
        final String key = filter == null ? "" : filter;
        StreamDecoder result = (StreamDecoder) decoderCache.get(key);

        if (result == null) {
            // determine the decoder to use
            if (filter == null || "".equals(filter)) {
                result = new NullFilter();
            } else if ("ASCIIHexDecode".equals(filter) || "AHx".equals(filter)) {
                result = new AsciiHexFilter();
            } else if ("ASCII85Decode".equals(filter) || "A85".equals(filter)) {
                result = new Ascii85Filter();
            } else if ("LZWDecode".equals(filter) || "LZW".equals(filter)) {
                result = new LzwFilter();
            } else if ("FlateDecode".equals(filter) || "Fl".equals(filter)) {
                result = new FlateFilter();
            } else if ("RunLengthDecode".equals(filter) || "RL".equals(filter)) {
                result = new RunLengthDecoder();
            } else if ("CCITTFaxDecode".equals(filter) || "CCF".equals(filter)) {
                result = new CcittFaxDecoder();
            } else if ("JBIG2Decode".equals(filter)) {
                result = new Jbig2Filter();
            } else if ("Crypt".equals(filter)) {
                // Crypt throws before anything is cached, so every request for it fails again.
                throw new IllegalArgumentException("Unsupported filter: '" + filter + "'!");
            } else {
                // other filters are left to Android's built-in bitmap decoding
                result = new ImageDecoder();
                System.out.println("Decoder '" + filter + "' not implemented. Using Android's BitmapDecoder.");
            }
            decoderCache.put(key, result);
        }
        return result;
    }

    /**
     * Decode data using the stream decoder
     *
     * @param   data        the PDF stream data
     * @param   params      decoder parameters
     * @return  the decoded data
     */
    public abstract ByteBuffer decode(ByteBuffer data, Map params);
}
