package de.peldatec.common.util;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Helper class used to easily write bits to a byte buffer.
 * The bits need to be passed in chunks of up to 24 bits long.
 * You can fill the output with n empty or false bits or with n filled or true bits.
 * 
 */
public final class BitWriter {
    // output buffer
    private final ByteArrayBuffer   buffer;
    // number of bits buffered
    private int                     bitCount = 0;
    // bit buffer
    private int                     bitBuffer = 0;
    
    
    /**
     * Creates a new BitWriter
     * 
     * @param   out Output to write the bits to
     */
    public BitWriter(final ByteArrayBuffer out) {
        // The writer only appends to out; it neither clears it nor takes it over.
        this.buffer = out;
    }
    
    /**
     * Writes numBits bits from bits to the output. 
     * 
     * @param   numBits 	number of bits to write
     * @param   bits 		the bits to write
     */
    public final void writeBits(final int numBits, final int bits) {
        // add the bits to the bit buffer
        this.bitBuffer <<= numBits;
        // bits must fit in numBits. Any higher set bit would be ORed into the bits buffered
        // earlier.
        this.bitBuffer |= bits;
        this.bitCount += numBits;
        // write as many full bytes from the buffer as possible 
        while (this.bitCount >= 8) {
            // get an unsigned int containing the most significant byte of the buffer
            final int   byteVal = (this.bitBuffer >> (this.bitCount - 8)) & 255;
            
            this.buffer.append(byteVal);
            // Fewer than 8 bits stay pending afterwards. They are only written once later bits
            // complete a byte.
            this.bitCount -= 8;
        }
    }
    
    /**
     * Writes numBits bits with value fillbit to the output. 
     * 
     * @param   numBits 	number of bits to write
     * @param   fillBits 	the VALUES of the individual bits to write
     */
    public final void writeFill(final int numBits, final boolean fillBits) {
        // split long bit sequences into groups of up to 24 bits each
        for (int i = 0; i < numBits; i += 24) {
            // For example, 50 bits are written as chunks of 24, 24 and 2.
            final int   n = Math.min(numBits - i, 24);
            
            // (1 << n) - 1 sets the lowest n bits, e.g. 7 for n = 3.
            writeBits(n, fillBits ? ((1 << n) - 1) : 0);
        }
    }
    
    /**
     * Gets the number of bits written so far
     * 
     * @return	number of bits written
     */
    public final int getBitCount() {
    	// This counts every byte in the output buffer, including bytes that were there before this
    	// writer existed, plus the pending bits.
    	return (this.buffer.length() << 3) + this.bitCount;
    }
    
}
