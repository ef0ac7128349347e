package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener that opens the viewer's goto dialog when the view is tapped.
 */
final class GotoClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new GotoClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	GotoClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.showGotoDialog();
	}
}
