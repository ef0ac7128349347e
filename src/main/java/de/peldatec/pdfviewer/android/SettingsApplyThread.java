/*
 * Background thread that deletes every entry directly inside the cache directory of the owner's
 * dialog.
 */
package de.peldatec.pdfviewer.android;

import java.io.File;

/**
 * Applies changed rendering settings in the background:
 * the cached page images were rendered with the old settings, so they are deleted.
 */
final class SettingsApplyThread extends Thread {

	private final PreferencesChangeListener owner;

	SettingsApplyThread(final PreferencesChangeListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// the pages are rendered again when they are shown next time
		final File[] cachedFiles = this.owner.dialog.getCacheDir().listFiles();

		// listFiles returns null if the directory is missing or cannot be read.
		if (cachedFiles != null) {
			for (final File cachedFile : cachedFiles) {
				// The result of delete is ignored; File.delete fails on a directory that is not
				// empty.
				cachedFile.delete();
			}
		}
	}
}
