/*
 * Decodes hexadecimal text: significant characters are gathered in pairs, each pair becomes one
 * byte through PdfDocument.hexPair, and '>' ends the data.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

final class AsciiHexFilter extends StreamDecoder {

    @Override
    public final ByteBuffer decode(final ByteBuffer input, final Map parameter) {
        final ByteArrayBuffer output = new ByteArrayBuffer(input.remaining());
        final StringBuilder hex = new StringBuilder();

        while (input.hasRemaining()) {
            final char ch = PdfDocument.nextSignificantChar(input);

            if (PdfDocument.isHexDigit(ch)) {
                hex.append(ch);
                
                if (hex.length() >= 2) {
                    output.append(PdfDocument.hexPair(hex.charAt(0), hex.charAt(1)));
                    // Deleting the used pair keeps at most one pending digit in the builder
                    // between iterations.
                    hex.delete(0, 2);
                }
            } else if (ch == '>') {
                // a single remaining digit is completed with a zero
                if (hex.length() > 0) {
                    output.append(PdfDocument.hexPair(hex.charAt(0), '0'));
                }
                // Anything after '>' is left unread; if the buffer ends without a '>', a leftover
                // single digit is dropped.
                break;
            } else {
                throw new IllegalStateException("Illegal character in hex stream: '" + ch + "'!");
            }
        }
        
        return ByteBuffer.wrap(output.buffer(), 0, output.length());
    }
}
