package de.peldatec.pdfviewer.android;

import android.view.View;

/**
 * Click listener that opens the file picker's options menu.
 */
final class PickerOptionsClickListener implements View.OnClickListener {

	private PDFFilePicker picker;

	/**
	 * Create a new PickerOptionsClickListener
	 * 
	 * @param picker	instance of the PdfFilePicker handling this action
	 */
	PickerOptionsClickListener(PDFFilePicker picker) {
		this.picker = picker;
	}

	/**
	 * @see View.OnClickListener#onClick(View view);
	 */
	public void onClick(View view) {
		this.picker.openOptionsMenu();
	}
}
