package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener calling the viewer's previousPage; NextPageClickListener is the counterpart.
 */
final class PreviousPageClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new PreviousPageClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	PreviousPageClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.previousPage();
	}
}
