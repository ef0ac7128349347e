package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener calling the viewer's nextPage; PreviousPageClickListener is the counterpart.
 */
final class NextPageClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new NextPageClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	NextPageClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.viewer.nextPage();
	}
}
