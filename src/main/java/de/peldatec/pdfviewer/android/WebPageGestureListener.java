/*
 * Passes fling gestures on to the PDFPageWebView's onFling and returns its result as the consumed
 * flag; every other gesture keeps the default handling of SimpleOnGestureListener.
 */
package de.peldatec.pdfviewer.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class WebPageGestureListener extends GestureDetector.SimpleOnGestureListener {

    private PDFPageWebView view;

    WebPageGestureListener(PDFPageWebView view) {
        this.view = view;
    }

    /**
     * @see GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return this.view.onFling(e1, e2, velocityX, velocityY);
    }
}
