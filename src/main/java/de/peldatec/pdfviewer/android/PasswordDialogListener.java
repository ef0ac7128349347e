/*
 * Handles the password dialog's button. It opens the document from the buffer with the typed
 * password, points the document's cache at the activity's cache directory and applies the document
 * settings.
 */
package de.peldatec.pdfviewer.android;

import android.content.DialogInterface;
import android.widget.EditText;

import de.peldatec.common.android.DialogHelper;
import de.peldatec.pdfviewer.pdf.PdfDocument;
import de.peldatec.pdfviewer.pdf.PdfException;

import java.nio.ByteBuffer;

final class PasswordDialogListener implements DialogInterface.OnClickListener {

	private PDFViewer viewer;
	private EditText editText;
	private ByteBuffer buffer;

	/**
	 * Create a new PasswordDialogListener
	 * 
	 * @param viewer	document viewer instance
	 * @param editText input field for the password
	 * @param buffer	buffer with the document
	 */
	PasswordDialogListener(PDFViewer viewer, EditText editText, ByteBuffer buffer) {
		this.viewer = viewer;
		this.editText = editText;
		this.buffer = buffer;
	}

	/**
	 * @see DialogInterface.OnClickListener#onClick(DialogInterface dialog, int which);
	 */
	public void onClick(DialogInterface dialog, int which) {
		final String password = this.editText.getText().toString();
		
		try {
			this.viewer.document = new PdfDocument(this.buffer, password);
			this.viewer.document.setCacheDir(this.viewer.getCacheDir());
			this.viewer.applyDocSettings();
		} catch (PdfException e) {
			// A PdfException is treated as a wrong password: the prompt is shown again with the
			// same buffer, and a notice tells the user why.
			this.viewer.askPassword(this.buffer);
			DialogHelper.showDialog(this.viewer, this.viewer.getResourceString("title_incorrectPassword"), this.viewer.getResourceString("msg_incorrectPassword"));
		} catch (Throwable e) {
			// Any other failure shows the error text appended to a message, without asking for the
			// password again.
			DialogHelper.showDialog(this.viewer, this.viewer.getResourceString("title_error"), this.viewer.getResourceString("msg_messageWas") + e);
		}
	}
}
