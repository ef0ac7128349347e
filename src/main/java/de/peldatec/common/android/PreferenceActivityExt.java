package de.peldatec.common.android;

import android.preference.PreferenceActivity;

/**
 * Base class for the preference activities of an application.
 * 
 */
public class PreferenceActivityExt extends PreferenceActivity {
}
