/*
 * Identity decoder: decode returns the very input buffer, with its position untouched, and ignores
 * its parameters.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Returns the data unchanged.
 * 
 */
final class NullFilter extends StreamDecoder {

    @Override
    public final ByteBuffer decode(final ByteBuffer input, final Map parameter) {
        return input;
    }
}
