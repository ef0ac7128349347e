/*
 * Renders the viewer's current page on a background thread, caches newly rendered results and
 * passes the page to showLoadedPage, with a notice when the result carries "HadErrors".
 * pageChangeLocked stays true while it runs.
 */
package de.peldatec.pdfviewer.android;

import android.util.Log;

/**
 * Loads a page asynchronously
 * 
 * 
 */
final class PageLoaderThread extends Thread {

	final PDFViewer viewer;

	/**
	 * Create a new PageLoaderThread
	 * 
	 * @param viewer	PDFViewer instance
	 */
	PageLoaderThread(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		this.viewer.pageChangeLocked = true;
		// The page number is read once, so the cache key, lock and notice all refer to the same
		// page even if pageNo changes meanwhile.
		final int currentPageNumber = this.viewer.pageNo;

		try {
			final String cacheKey = currentPageNumber + "#" + this.viewer.docName;
			final Object lock = this.viewer.lockForPage(currentPageNumber);

			synchronized (lock) {
				this.viewer.currentPageData = this.viewer.renderPage(currentPageNumber);
				// Results read from the cache are not stored again; DocumentCache.put also skips
				// results carrying "HadErrors".
				if (!Boolean.TRUE.equals(this.viewer.currentPageData.attributes.get("IsFromCache"))) {
					this.viewer.pageCache.put(cacheKey, this.viewer.currentPageData);
				}
				this.viewer.releaseLockForPage(lock);
			}

			// show notification
			if (this.viewer.currentPageData.hasAttribute("HadErrors")) {
				this.viewer.showLoadedPage(currentPageNumber, this.viewer.currentPageData.getAttribute("HadErrors").toString());
			} else {
				this.viewer.showLoadedPage(currentPageNumber, null);
			}
		} catch (OutOfMemoryError e) {
			// output an error if too little memory is available
			this.viewer.runOnUiThread(new OutOfMemoryDialogTask(this));
		} catch (Throwable e) {
			this.viewer.showMessage(Log.getStackTraceString(e), PDFViewer.errorCode);
		}

		// Also reached after a caught error, so page changes are unlocked on failure too.
		this.viewer.pageChangeLocked = false;
	}
}
