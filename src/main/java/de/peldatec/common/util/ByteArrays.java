package de.peldatec.common.util;

/**
 * Helper methods for byte arrays
 * 
 */
public final class ByteArrays {
	
	/**
	 * Copies the first bytes of the specified array into a new array of the specified length.
	 * 
	 * @param	source	the array being copied
	 * @param	length	the length of the copy to be returned
	 * @return	a copy of the first length bytes of the original array
	 */
    public static byte[] copyOf(final byte source[], final int length) {
        final byte   target[] = new byte[length];
        
        // A length beyond source.length makes arraycopy throw instead of padding the copy.
        System.arraycopy(source, 0, target, 0, length);
        
        return target;
    }
}
