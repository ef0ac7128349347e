package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener calling the viewer's zoomIn; ZoomOutClickListener is the counterpart.
 */
final class ZoomInClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new ZoomInClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	ZoomInClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.zoomIn();
	}
}
