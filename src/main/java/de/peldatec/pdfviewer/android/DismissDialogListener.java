package de.peldatec.pdfviewer.android;

import android.content.DialogInterface;

/**
 * Dismisses a dialog
 * 
 * 
 */
final class DismissDialogListener implements DialogInterface.OnClickListener {

	private OutOfMemoryDialogTask owner;

	/**
	 * Create a new DismissDialogListener
	 * 
	 * @param owner owning task
	 */
	DismissDialogListener(OutOfMemoryDialogTask owner) {
		this.owner = owner;
	}

	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Cancel button of the out of memory dialog: it only closes the dialog, and the app
		// continues.
		dialog.dismiss();
	}
}
