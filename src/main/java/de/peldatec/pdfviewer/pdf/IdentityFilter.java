package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;

/**
 * Predictor that simply does nothing.
 */
final class IdentityFilter extends Predictor {

	/**
	 * Creates a new instance of this predictor
	 */
	public IdentityFilter() {
		// No parameters are needed, so null is passed.
		super( null );
	}

	/**
	 * @see de.peldatec.pdfviewer.pdf.Predictor#decode(java.nio.ByteBuffer)
	 */
	public final ByteBuffer decode( ByteBuffer buffer ) {
		// The same buffer is returned, with contents and position unchanged.
		return buffer;
	}

}
