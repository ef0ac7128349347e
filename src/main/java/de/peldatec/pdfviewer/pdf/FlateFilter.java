package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.zip.Inflater;

import org.apache.http.util.ByteArrayBuffer;

/**
 * A filter to decode Flate (i.e. zip) encoded streams
 */
final class FlateFilter extends StreamDecoder {

  public final ByteBuffer decode(final ByteBuffer stream, final Map params) {
    try {
      // initialize a new inflater, expecting Zlib headers
      
      final Inflater decoder = new Inflater(false);

      if (stream.hasArray()) {
        decoder.setInput(stream.array(), stream.arrayOffset(), stream.limit());
      } else {
        final byte[] input = new byte[stream.remaining()];
        
        stream.get(input);
        decoder.setInput(input);
      }
      
      // The compressed size is only the starting capacity; the buffer grows as the data inflates.
      final ByteArrayBuffer out = new ByteArrayBuffer(stream.remaining());
      final byte[] readBuffer = new byte[1000];

      try {
        // repeat extraction until all data has been read

        while (!decoder.finished()) {
          final int count = decoder.inflate(readBuffer);

          // stop on truncated data instead of looping forever
          if (count == 0 && (decoder.needsInput() || decoder.needsDictionary())) {
            break;
          }
          out.append(readBuffer, 0, count);
        }
      } catch (final Exception e) {
        // Inflater errors lose their type and are reported as an IOException that contains only
        // the message.
        throw new IOException("Could not decode stream!\nThe error message was: " + e);
      } finally {
        // release the inflater's native memory
        decoder.end();
      }

      // apply the predictor to the extracted data, if specified
      
      return Predictor.create(params).decode(ByteBuffer.wrap(out.buffer(), 0, out.length()));
    } catch (final Throwable t) {
      // Checked exceptions, including the IOException above, pass through rethrow unchanged, even
      // though decode declares none.
      throw rethrow(t);
    }
  }


  /**
   * Throws the given throwable unchanged, even if it is a checked exception
   * 
   * @param   t   throwable to throw
   * @return  never returns
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
    throw (T)t;
  }
}
