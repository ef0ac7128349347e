/*
 * Forwards every click on its view to goForward on the PDFViewer given at construction, no matter
 * which view was clicked.
 */
package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener calling the viewer's goForward; GoBackClickListener is the counterpart.
 */
final class GoForwardClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new GoForwardClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	GoForwardClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.goForward();
	}
}
