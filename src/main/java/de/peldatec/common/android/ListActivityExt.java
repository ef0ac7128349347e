package de.peldatec.common.android;

import android.app.ListActivity;

/**
 * Base class for the list activities of an application.
 * 
 */
public class ListActivityExt extends ListActivity {
}
