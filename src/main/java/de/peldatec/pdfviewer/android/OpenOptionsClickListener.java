package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener that opens the options menu of the viewer activity.
 */
final class OpenOptionsClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new OpenOptionsClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	OpenOptionsClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.openOptionsMenu();
	}
}
