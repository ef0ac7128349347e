package de.peldatec.pdfviewer.android;

import android.content.DialogInterface;

/**
 * Dialog button listener that closes the viewer activity.
 */
final class FinishActivityListener implements DialogInterface.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new FinishActivityListener
	 * 
	 * @param viewer	document viewer instance
	 */
	FinishActivityListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialog, int which) {
		this.viewer.finish();
	}
}
