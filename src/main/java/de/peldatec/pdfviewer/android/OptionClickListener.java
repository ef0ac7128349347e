package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener calling the viewer's goForward; GoBackClickListener is the counterpart.
 */
final class OptionClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new OptionClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	OptionClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.goForward();
	}
}
