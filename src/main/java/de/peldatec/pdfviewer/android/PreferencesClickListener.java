package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener that opens the file picker's preferences.
 */
final class PreferencesClickListener implements View.OnClickListener {

	private PDFFilePicker picker;

	/**
	 * Create a new PreferencesClickListener
	 * 
	 * @param picker	instance of the PdfFilePicker handling this action
	 */
	PreferencesClickListener(PDFFilePicker picker) {
		this.picker = picker;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.picker.openPreferences();
	}
}
