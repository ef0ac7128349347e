/*
 * Forwards gestures to a PDFPageImageView: a fling goes to the view's own onFling, and a double
 * tap fits the page to the width; both return the view's result as the consumed flag.
 */
package de.peldatec.pdfviewer.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class PageImageGestureListener extends GestureDetector.SimpleOnGestureListener {

	private PDFPageImageView view;

	PageImageGestureListener(PDFPageImageView view) {
		this.view = view;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return this.view.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return this.view.fitToWidth();
	}
}
