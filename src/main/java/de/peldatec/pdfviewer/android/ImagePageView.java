package de.peldatec.pdfviewer.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import de.peldatec.pdfviewer.pdf.PageLink;

/**
 * Pages are rendered into bitmaps which are displayed by this view type.
 */
final class ImagePageView extends PDFPageImageView {

    final PDFViewer viewer;

    /**
     * Creates a new view for pages
     * 
     * @param viewer	the PDF viewer application
     * @param context	application context
     */
    ImagePageView(final PDFViewer viewer, final Context context) {
        super(context);

        this.viewer = viewer;
    }

    public final boolean onLinkClicked(final PageLink link) {
        if (link.target.startsWith("page://")) {
            // open the referenced page
            viewer.addToHistory(viewer.pageNo);
            if (link.coordinates != null) {
                // remember scroll offsets for target page
                viewer.runOnUiThread(new ScrollOffsetUpdater(this, link));
            }
            // Viewer page numbers start at 1, as the range check in PageRenderThread shows, hence
            // the +1.
            viewer.setPageNo(link.getPageNumber() + 1);
            viewer.updatePageView();
        } else if (link.target.startsWith("file://")) {
            // open the referenced local file, at its first page unless it has a saved one
            viewer.setPageNo(1);
            viewer.openDocument(Uri.parse(link.target));
        } else {
            try {
                // open the linked web page
                final Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(link.target));

                viewer.startActivity(openUrl);
            } catch (final Exception e) {
                viewer.showError(e);
            }
        }

        // Always reports the link as handled.
        return true;
    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return viewer.onFling(e1, e2, velocityX, velocityY);
    }

    public final boolean fitToWidth() {
        // Stays false if the scale cannot be computed or applied.
        boolean result = false;

        try {
            setScale(getFitWidthScale());
            viewer.refreshControls();
            result = true;
        } catch (final Exception e) {
            // no problem, we just try to fit the page to the width ...
        }

        return result;
    }

    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Any layout change re-fits the page to the new width, replacing the current zoom.
        if (changed) {
            // page was re-layouted, we need to adjust the scale
            try {
                setScale(getFitWidthScale());
                viewer.refreshControls();
            } catch (final Exception e) {
                // not really relevant if we cannot perform this task ...
            }
        }
    }
}
