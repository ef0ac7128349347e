package de.peldatec.pdfviewer.android;

import android.preference.Preference;

/**
 * Listens to preference changes and start the settings apply thread when a change occurs
 */
final class PreferencesChangeListener implements Preference.OnPreferenceChangeListener {

	final PreferencesDialog dialog;
	
	/**
	 * Each change starts a new SettingsApplyThread; returning true lets Android store the new
	 * value.
	 */
	PreferencesChangeListener(final PreferencesDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Called by Android when a preference value was changed
	 * 
	 * @param preference	changed preference
	 * @param newValue	new value of the preference
	 */
	public final boolean onPreferenceChange(final Preference preference, Object newValue) {
		// start the preference setter thread
		new SettingsApplyThread(this).start();
		
		// use the new value
		return true;
	}
}
