package de.peldatec.pdfviewer.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import de.peldatec.common.android.PreferenceActivityExt;

import java.util.Iterator;
import java.util.Map;

/**
 * Shows application preferences
 */
public class PreferencesDialog extends PreferenceActivityExt {

    /**
     * Called by Android.
     * Creates the preferences dialog
     * 
     * @param savedInstanceState	previously saved state
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before getSharedPreferences, or the default preferences file is read
        // instead.
        getPreferenceManager().setSharedPreferencesName("PDFViewerPreferences");
    	
    	final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    	final Editor editor = prefs.edit();

    	// convert all numeric preference values to strings
    	final Map<String, ?> values = prefs.getAll();
    	
    	for (final Iterator<String> i = values.keySet().iterator(); i.hasNext(); ) {
    		final String key = i.next();
    		final Object value = values.get(key);
    		
    		if (value != null && value instanceof Number) {
    			editor.putString(key, value.toString());
    		}
    	}
    	editor.commit();
    	
        addPreferencesFromResource(getResources().getIdentifier("preferences", "layout", getPackageName()));
        
        // disable the "send errors" and "render in bg" options
        findPreference("ErrorReporting").setDefaultValue(0);
		findPreference("ErrorReporting").setEnabled(false);
		findPreference("RenderInBackground").setDefaultValue(false);
		findPreference("RenderInBackground").setEnabled(false);
		
		// register an OnPreferenceChangeListener to ensure running the preference updates in a background thread
		final PreferencesChangeListener listener = new PreferencesChangeListener(this);
		
		findPreference("LoadEmbeddedFonts").setOnPreferenceChangeListener(listener);
		findPreference("ShowImages").setOnPreferenceChangeListener(listener);
    }

    /**
     * When the dialog closes we return "ok" as result code to notify the caller about potential changes 
     */
    public void finish() {
    	// Always RESULT_OK, so PDFFilePicker refreshes its file browser even if nothing changed.
    	setResult(RESULT_OK, new Intent());
    	
    	super.finish();
    }
}
