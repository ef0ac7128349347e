package de.peldatec.pdfviewer.android;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pages are rendered into HTML which is displayed by this view type.
 */
final class WebPageView extends PDFPageWebView {

    private PDFViewer viewer;

    /**
     * Creates a new view for pages
     * 
     * @param viewer	the PDF viewer application
     * @param context	application context
     */
    WebPageView(final PDFViewer viewer, final Context context) {
        super(context);

        this.viewer = viewer;
    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings go to the viewer as in ImagePageView, so page turning behaves the same in both
        // views.
        return viewer.onFling(e1, e2, velocityX, velocityY);
    }
}
