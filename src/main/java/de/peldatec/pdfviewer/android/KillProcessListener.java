package de.peldatec.pdfviewer.android;

import android.content.DialogInterface;

/**
 * Kills the current process
 * 
 * 
 */
final class KillProcessListener implements DialogInterface.OnClickListener {

	private OutOfMemoryDialogTask owner;

	/**
	 * Create a new KillProcessListener
	 * 
	 * @param owner owning task
	 */
	KillProcessListener(OutOfMemoryDialogTask owner) {
		this.owner = owner;
	}

	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Ends the app's own process at once, so no activity lifecycle callbacks such as onDestroy
		// run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
