/*
 * Turns a clicked link's target coordinates into a scroll translation that the viewer picks up
 * later, scaled by the current page scale.
 */
package de.peldatec.pdfviewer.android;

import de.peldatec.pdfviewer.pdf.PageLink;

/**
 * Updates the current scroll offset.
 */
final class ScrollOffsetUpdater implements Runnable {

    private ImagePageView pageView;
    private PageLink link;

    ScrollOffsetUpdater(final ImagePageView pageView, final PageLink link) {
        this.pageView = pageView;
        this.link = link;
    }

    public final void run() {
        // Coordinates (50, 200) at scale 2 give (-100, -400).
        final float[] translation = new float[] {
            -link.coordinates[0] * pageView.viewer.pageView.getScale(), -link.coordinates[1] * pageView.viewer.pageView.getScale()
        };

        pageView.viewer.pendingTranslation = translation;
    }
}
