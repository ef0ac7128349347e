package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import de.peldatec.common.util.BufferUtil;
import org.jpedal.jbig2.JBIG2Decoder;

/**
 * A filter to decode JBIG2 scanned image streams
 *
 */
final class Jbig2Filter extends StreamDecoder {

  /**
   * Every failure, checked or not, leaves through rethrow unchanged, so callers see the original
   * exception type even though decode declares none.
   */
  public final ByteBuffer decode(final ByteBuffer buffer, final Map parameters) {
    try {
      final JBIG2Decoder decoder = new JBIG2Decoder();

      // decode the PDF image, which is a JBIG2 bitmap
      
      try {
        decoder.decodeJBIG2(BufferUtil.toByteArray(buffer));
      } catch (final Exception e) {
        // Decoder failures of any type are wrapped as an IOException, with the original kept as
        // its cause.
        final IOException ioe = new IOException();

        ioe.initCause(e);
        throw ioe;
      }

      // a JBIG bitmap with page number zero is the decoded image itself

      return ByteBuffer.wrap(decoder.getPageAsJBIG2Bitmap(0).getData(true));
    } catch (final Throwable t) {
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
    // The cast to T is erased at runtime, so the throwable propagates as it is, without being
    // wrapped or checked.
    throw (T)t;
  }
}
