package de.peldatec.common.util;

import java.nio.ByteBuffer;

/**
 * BitReader helps to read a given number of bits from a ByteBuffer.
 * The bits are taken from the buffer byte by byte starting at the current position.
 * 
 * You can read more than 8 bits at a time, but fewer than 24.
 * 
 */
public final class BitReader {
    /**
     * bit masks
     */
    private final static int    MASKS[] = new int[24];
    // initialize the bit masks
    static {
        for (int i = 0, l = MASKS.length; i < l; ++i) {
            // MASKS[i] keeps the lowest i bits, e.g. MASKS[5] = 31. The table covers 0 to 23,
            // which is why a single read must take fewer than 24 bits.
            MASKS[i] = (1 << i) - 1;
        }
    }
    // buffered bits
    private int                 bitsInBuffer = 0, bitBuffer = 0;
    // buffer containing the data to be read
    private final ByteBuffer    buffer;
    
    /**
     * Creates a new BitReader for reading the next bits of the given byte buffer
     * 
     * @param	buffer	bytes to be read
     */
    public BitReader(final ByteBuffer buffer) {
        this.buffer = buffer;
    }
    
    /**
     * Read the next bits and return them as an int.
     * The number of bits must be lower than 24.
     * 
     * @param numBits	number of bits
     * @return 			next bits read at once
     */
    public final int readBits(final int numBits) {
        // ByteBuffer.get throws BufferUnderflowException once the buffer runs out in the middle of
        // a read.
        while (this.bitsInBuffer < numBits) {
            // read the next byte, append it to the bit buffer
            this.bitBuffer <<= 8;
            // Masking with 255 stops a negative byte from sign-extending over the bits already
            // buffered.
            this.bitBuffer |= this.buffer.get() & 255;
            this.bitsInBuffer += 8;
        }
        this.bitsInBuffer -= numBits;
        
        // Bits come out most significant first. For example, with 0xB4 buffered, reading 3 bits
        // leaves 5 in the buffer and returns (0xB4 >> 5) & 7 = 5.
        return (this.bitBuffer >> this.bitsInBuffer) & MASKS[numBits];
    }
    
    /**
     * Checks how many bits are remaining to be read from the buffer
     * 
     * @return	number of bits left
     */
	public final int remainingBits() {
		// Each unread byte counts as 8 bits, plus the bits already buffered but not yet returned.
		return (this.buffer.remaining() << 3) + this.bitsInBuffer;
	}
	
}
