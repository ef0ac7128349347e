package de.peldatec.common.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Utility methods which simplify working with ByteBuffer
 * 
 */
public final class BufferUtil {
	
	/**
	 * Creates a byte array from a given ByteBuffer
	 * 
	 * @param	buffer	buffer to get the byte array from
	 * @return	byte array for the buffer
	 */
	static public byte[] toByteArray(final ByteBuffer buffer) {
		final byte buf[];
		
		if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.limit() == buffer.array().length) {
			// the backing array holds exactly the buffer's bytes from 0 up to limit
			buf = buffer.array();
		} else {
			// otherwise we copy the buffer's contents to a byte buffer
			buf = new byte[buffer.limit()];
			
	        final int       position = buffer.position();
	        
	        // copy the whole buffer into the byte sequence
	        buffer.position(0);
	        // This reads indices 0 up to limit. The caller's position is restored afterwards.
	        buffer.get(buf);
	        buffer.position(position);
		}
		
        return buf;
	}
	
	/**
	 * Rewind a buffer by a given number of bytes
	 * 
	 * @param	buffer	buffer to rewind
	 * @param	offset	number of bytes by which to rewind the buffer
	 */
	static public void rewindBy(final Buffer buffer, final int offset) {
		// A negative offset moves forward. A result below 0 or above the limit makes position()
		// throw.
		buffer.position(buffer.position() - offset);
	}

}
