/*
 * Expands run-length encoded bytes. Each length byte is followed by either a literal run to copy
 * or one byte to repeat, and the value 128 ends the data early. The output grows in a buffer that
 * starts at the input size, and the input must hold every byte a length byte announces.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 <p>Class for decoding data which uses Run Length encoding.</p>
 */
final class RunLengthDecoder extends StreamDecoder {
    /**
     <p>Decode PDF data which is encoded using RunLengthDecoder from the given input stream into the given buffer.</p>

     @param    src   original source data
     @param  decodeParms   not used
     @return decompressed data
     */
    @Override
    public final ByteBuffer decode(final ByteBuffer src, final Map decodeParms) {
        final ByteArrayBuffer buffer = new ByteArrayBuffer(src.remaining());
        // 128 bytes is the longest literal run, from length byte 127, so this scratch array always
        // fits.
        final byte[] tmpData = new byte[128];

        while (src.hasRemaining()) {
            // read length byte
            final int length = src.get() & 0xFF;

            // end of data marker
            if (length == 128) {
                // Data after the end marker is left unread.
                break;
            }
            // no compression
            else if (length < 128) {
                // Example: length 2 copies the next 3 bytes. If fewer bytes remain, get throws
                // BufferUnderflowException.
                src.get(tmpData, 0, length + 1);
                buffer.append(tmpData, 0, length + 1);
            }
            // compression
            else {
                // Example: length 254 repeats this byte 257 - 254 = 3 times; 129 gives the longest
                // run, 128 copies.
                final byte b = src.get();

                // repeat next byte as necessary
                for (int i = 0, max = 257 - length; i < max; ++i) {
                    buffer.append(b);
                }
            }
        }

        // we return data which is as long as the buffer
        return ByteBuffer.wrap(buffer.buffer(), 0, buffer.length());
    }
}
