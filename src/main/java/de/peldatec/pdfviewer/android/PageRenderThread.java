package de.peldatec.pdfviewer.android;

import de.peldatec.pdfviewer.pdf.PageResult;

/**
 * Render pages in background to speed up display of them during reading
 */
final class PageRenderThread extends Thread {

    private PDFViewer viewer;
    /**
     * Prefetch order: the next page first, then the previous one, then up to four pages ahead.
     */
    private final int[] pageOffsets = new int[] {
        +1, -1, +2, +3, +4
    };
    private volatile boolean running = false;

    PageRenderThread(final PDFViewer viewer) {
        super();
        
        this.viewer = viewer;
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                // Polls every 100 ms and renders at most one page per pass because of the break
                // below.
                Thread.sleep(100L);

                // search for the next page to render in background, unless page changes are locked
                if (!viewer.pageChangeLocked) {
                    for (int i = 0; i < pageOffsets.length; ++i) {
                        final int pageNo = viewer.pageNo + pageOffsets[i];
                        final String pageId = pageNo + "#" + viewer.docName;

                        // Pages run from 1 to pageCount; cached pages are skipped, and nothing
                        // renders while the document is busy.
                        if (pageNo > 0 && pageNo <= viewer.pageCount &&
                            // page not yet in cache ?
                            !viewer.pageCache.isCached(pageId) && !viewer.document.isBusy()) {
                            final Object pageLock = viewer.lockForPage(pageNo);

                            // The page lock is held while the page is rendered and cached, then
                            // released through releaseLockForPage.
                            synchronized (pageLock) {
                                final PageResult result = viewer.renderPage(pageNo);

                                viewer.pageCache.put(pageId, result);
                                viewer.releaseLockForPage(pageLock);
                                break;
                            }
                        }
                    }
                }
            } catch (final Throwable e) {
            	// no problem, the thread continues ...
            }
        }
    }

    /**
     * Stops rendering pages in background
     */
    public final void stopRendering() {
    	// The loop ends after the current pass.
    	running = false;
    }
}
