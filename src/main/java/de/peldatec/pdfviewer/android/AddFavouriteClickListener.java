/*
 * Click listener that sets the favourite flag of the PDFViewer given at construction to true; it
 * ignores which view was clicked and keeps no other state.
 */
package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Marks the current document as favourite when clicked
 * 
 * 
 */
final class AddFavouriteClickListener implements View.OnClickListener {

	private PDFViewer viewer;

	/**
	 * Create a new AddFavouriteClickListener
	 * 
	 * @param viewer	document viewer instance
	 */
	AddFavouriteClickListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		// Passes true; RemoveFavouriteClickListener passes false for the same favourite flag.
		this.viewer.setFavourite(true);
	}
}
