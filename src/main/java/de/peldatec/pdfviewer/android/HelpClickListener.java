package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener that shows the file picker's help.
 */
final class HelpClickListener implements View.OnClickListener {

	private PDFFilePicker picker;

	/**
	 * Create a new HelpClickListener
	 * 
	 * @param picker	instance of the PdfFilePicker handling this action
	 */
	HelpClickListener(PDFFilePicker picker) {
		this.picker = picker;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.picker.showHelp();
	}
}
