package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener calling the viewer's zoomOut; ZoomInClickListener is the counterpart.
 */
final class ZoomOutClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new ZoomOutClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	ZoomOutClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.zoomOut();
	}
}
