package de.peldatec.common.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Allows to show HTML resource files, e.g. a help text
 * 
 */
public class HTMLViewer extends Activity {
    /**
     * This key carries the exception text back with RESULT_CANCELED.
     */
    private static String	EXTRA_EXCEPTION = HTMLViewer.class.getPackage().getName() + ".htmlViewer.exception";
    /**
     * Name of the intent extra which must hold the id of the HTML resource to show
     */
    public static final String	EXTRA_RESOURCE = HTMLViewer.class.getPackage().getName() + ".htmlViewer.resource";
    /**
     * Name of the intent extra which holds the id of the icon for the HTML resource
     */
    public static final String	EXTRA_ICON = HTMLViewer.class.getPackage().getName() + ".htmlViewer.icon";
	
	
	/**
	 * Shows the HTML resource with the id passed along in the Intent
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure, such as missing extras or resource id 0, ends in RESULT_CANCELED instead of
		// crashing.
		try {
	        final WebView	view = new WebView(this);
	        // get the resource id we should display
	        final int	resource = getIntent().getExtras().getInt(EXTRA_RESOURCE, 0);
	        // get the id of the icon we should display
	        final int	icon = getIntent().getExtras().getInt(EXTRA_ICON, 0);
			// read the resource' data
			final BufferedReader    reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(resource)), 8192);
			final StringBuilder	buf = new StringBuilder();
			
			for (String line; (line = reader.readLine()) != null; ) {
				// Lines are rejoined with '\n', so "\r\n" endings become '\n'.
				buf.append(line).append('\n');
			}
			reader.close();
			// load the data into the viewer; with a base URL the data is taken as is, so '#' and '%'
			// are not read as URL escapes
			view.loadDataWithBaseURL(null, buf.toString(), "text/html", "utf-8", null);
			
			// request for icon display
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			
			// display the HTML data
			setContentView(view);

            // The drawable shows only because FEATURE_LEFT_ICON was requested, and that request
            // had to come before setContentView.
            if (icon > 0) {
                // display the given icon
                setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
            }
            
			// RESULT_OK is set only after the content was loaded and shown.
			setResult(Activity.RESULT_OK);
		} catch (Exception e) {
			final Intent    intent = new Intent();

			intent.putExtra(EXTRA_EXCEPTION, e.toString());
	        setResult(Activity.RESULT_CANCELED, intent);
		}
	}
	
}
