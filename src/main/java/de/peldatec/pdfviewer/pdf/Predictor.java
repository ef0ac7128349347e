package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Base class for prediction filters as used to pre-process image data.
 */
public abstract class Predictor {

    /**
     * an identity filter instance
     */
    private static final Predictor IDENTITY_PREDICTOR = new IdentityFilter();
    /**
     * colors per sample
     */
    protected int colors = 1;
    /**
     * bits per color component
     */
    protected int bitsPerComponent = 8;
    /**
     * number of columns in the image data
     */
    protected int columns = 1;

    /**
     * Creates a new Predictor
     *
     * @param   params  filter parameters
     */
    protected Predictor(Map params) {
        // Missing parameters keep the defaults of 1 color, 8 bits per component and 1 column.
        if (params != null && params.containsKey("Colors")) {
            colors = ((PdfObject) params.get("Colors")).getInt();
        }
        if (params != null && params.containsKey("BitsPerComponent")) {
            bitsPerComponent = ((PdfObject) params.get("BitsPerComponent")).getInt();
        }
        if (params != null && params.containsKey("Columns")) {
            columns = ((PdfObject) params.get("Columns")).getInt();
        }
    }

    /**
     * Get a Predictor for the given parameters
     *
     * @param   params  filter parameters
     * @return Predictor
     */
    public static Predictor create(Map params) {
        final Predictor result;

        if (params != null && params.containsKey("Predictor")) {
            final int pred = ((PdfObject) params.get("Predictor")).getInt();

            // 1 means no prediction, 2 is TIFF Predictor 2, and 10 to 15 are PNG predictors. Any
            // other value throws.
            switch (pred) {
                case 1:
                    // The identity predictor is one shared instance. It is also used when there is
                    // no Predictor entry at all.
                    result = IDENTITY_PREDICTOR;
                    break;
                case 2:
                    result = new DifferenceFilter(params);
                    break;
                default:
                    if (pred < 10 ||
                            pred> 15) {
                        throw new IllegalArgumentException("Unknown predictor algorithm: " + pred + "!");
                    }
                    result = new PngPredictorFilter(params);
                    break;
            }
        } else {
            result = IDENTITY_PREDICTOR;
        }
        return result;
    }

    /**
     * Decodes the image data using a predictor filter.
     * 
     * @param   in  input image data
     * @return  decoded image data
     */
    public abstract ByteBuffer decode(ByteBuffer in);
}
