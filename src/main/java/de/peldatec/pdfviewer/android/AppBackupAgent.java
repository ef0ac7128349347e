package de.peldatec.pdfviewer.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * The file name must equal the preferences name used by PDFFilePicker and PreferencesDialog, or
 * the backup holds nothing.
 */
public class AppBackupAgent extends BackupAgentHelper {

	public void onCreate() {
		// create the backup helper for the application preferences
		final SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper (this, "PDFViewerPreferences");

		// all done, add the helper now to activate it
		addHelper("MobilePDFViewer", helper);
	}
}
