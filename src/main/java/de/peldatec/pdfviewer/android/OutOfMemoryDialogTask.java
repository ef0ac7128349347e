package de.peldatec.pdfviewer.android;

import android.app.AlertDialog;

import de.peldatec.common.android.DialogHelper;

/**
 * Task to show the out-of-memory dialog on the UI thread
 * 
 * 
 */
final class OutOfMemoryDialogTask implements Runnable {

	private PageLoaderThread owner;

	/**
	 * Create a new OutOfMemoryDialogTask
	 * 
	 * @param owner owning PageLoaderThread
	 */
	OutOfMemoryDialogTask(PageLoaderThread owner) {
		this.owner = owner;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// the page load ends here, so its progress dialog is closed
		this.owner.viewer.setLoadingState(-1);
		// OK ends the whole process through KillProcessListener. Cancel only closes the dialog and
		// the app continues. This must run on the UI thread.
		final AlertDialog errorDialog = DialogHelper.createDialog(this.owner.viewer,
				this.owner.viewer.getResourceString("title_error"),
				this.owner.viewer.getResourceString("msg_outOfMemoryError"));
		errorDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				this.owner.viewer.getResources().getString(android.R.string.ok),
				new KillProcessListener(this));
		errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				this.owner.viewer.getResources().getString(android.R.string.cancel),
				new DismissDialogListener(this));
		errorDialog.show();
	}
}
