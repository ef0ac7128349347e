package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener calling the viewer's goBack; GoForwardClickListener is the counterpart.
 */
final class GoBackClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new GoBackClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	GoBackClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.goBack();
	}
}
