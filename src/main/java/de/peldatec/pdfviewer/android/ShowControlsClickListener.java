package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Marks the current document as favourite when clicked
 * 
 * 
 */
final class ShowControlsClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new ShowControlsClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	ShowControlsClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		// Passes true; HideControlsClickListener passes false for the same favourite flag.
		this.viewer.setFavourite(true);
	}
}
