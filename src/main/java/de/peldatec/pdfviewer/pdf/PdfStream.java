package de.peldatec.pdfviewer.pdf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A PDF stream: its dictionary plus the raw, still encoded bytes. Decoded results are cached per
 * document and keyed on this instance, which has identity equality.
 */
public final class PdfStream {

    /**
     * document this stream belongs to
     */
    private final PdfDocument document;
    /**
     * dictionary elements for this stream
     */
    private final Map dictionary;
    /**
     * The raw data of this stream - use Filters to decode it
     */
    private final ByteBuffer rawData;
    /**
     * object reference used when decrypting this stream
     */
    private ObjectRef reference = null;

    /**
     * Creates a new PDF stream
     *
     * @param document PDF document this stream belongs to
     * @param dictionary PDF dictionary
     * @param rawData raw stream data
     */
    public PdfStream(final PdfDocument document, final Map dictionary, final ByteBuffer rawData) {
        this.document = document;
        this.dictionary = dictionary;
        this.rawData = rawData;
    }

    /**
     * Get the PDF dictionary elements
     *
     * @return map of dictionary elements
     */
    public final Map getDictionary() {
        return dictionary;
    }

    /**
     * Get the raw data of this stream
     *
     * @return  the raw stream data
     */
    public final ByteBuffer getRawData() {
        return rawData;
    }

    /**
     * Set the object reference used for decryption
     *
     * @param ref   object reference
     */
    public final void setReference(ObjectRef ref) {
        this.reference = ref;
    }

    /**
     * Get the decoded stream data
     *
     * @return decoded data
     */
    public final ByteBuffer getDecodedData() {
        ByteBuffer result = (ByteBuffer) document.streamCache.get(this);

        if (result == null) {
            // get raw data of the stream and decrypt it
            result = rawData.duplicate();
            ((Buffer) result).rewind();
            if (document.encryption != null && reference != null) {
                // The object and generation numbers come from the reference set by setReference. An
                // inline image has none: its data are part of the already decrypted content stream.
                result = document.encryption.decryptObject(result, reference.getObjectNumber(), reference.getGeneration());
            }

            final PdfObject filterObj = (PdfObject) dictionary.get("Filter");

            if (filterObj != null) {
                // determine all filters we need to apply to this stream
                final List filters = new ArrayList();

                if (filterObj.getType() == PdfObject.ARRAY) {
                    filters.addAll(filterObj.getArray());
                } else {
                    filters.add(filterObj);
                }

                // The i-th parameter dictionary belongs to the i-th filter; a filter past the end of
                // the params list has none. A single dictionary goes with the first filter.
                final PdfObject params = (PdfObject) dictionary.get("DecodeParms");
                final List paramsList;

                if (params != null) {
                    if (params.getType() == PdfObject.ARRAY) {
                        paramsList = new ArrayList(filters.size());
                        for (Iterator iter = params.getArray().iterator(); iter.hasNext();) {
                            paramsList.add(((PdfObject) iter.next()).getDictionary());
                        }
                    } else {
                        paramsList = new ArrayList(1);
                        paramsList.add(params.getDictionary());
                    }
                } else {
                    paramsList = null;
                }

                // apply all filters
                for (int i = 0, max = filters.size(); i < max; i++) {
                    result = StreamDecoder.getDecoder(((PdfObject) filters.get(i)).getString()).decode(result, paramsList == null || i >= paramsList.size() ? null : (Map) paramsList.get(i));
                }
                // Only filtered results are cached. Unfiltered streams are duplicated and
                // decrypted again on each call.
                document.streamCache.put(this, result);
            }
        } else {
            // A cache hit returns a fresh view at position 0, so callers never move each other's
            // position.
            result = result.duplicate();
            ((Buffer) result).rewind();
        }
        return result;
    }
}
