/*
 * Click listener that sets the favourite flag of the PDFViewer given at construction to false; it
 * ignores which view was clicked and keeps no other state.
 */
package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Removes the favourite mark of the current document when clicked
 * 
 * 
 */
final class RemoveFavouriteClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new RemoveFavouriteClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	RemoveFavouriteClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		// Passes false; AddFavouriteClickListener sets the same favourite flag to true.
		this.viewer.setFavourite(false);
	}
}
