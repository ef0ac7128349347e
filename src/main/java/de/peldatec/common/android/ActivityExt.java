package de.peldatec.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Extension of Activity which adds About, Help and Exit options to the options menu,
 * can show a help page and a dialog asking the user to rate the application.
 * It also provides convenience methods to access resources and application settings.
 *
 */
public class ActivityExt extends Activity {
	
	// version code of our application
	protected int                   appVersionCode = 0;
	// use this object to load a save the application settings
	private SafePreferences         sharedPreferences = null;
	// maps menu items to the "show as action" flags we use
	private Map                     showAsActionFlags = new HashMap();
	
	
	/**
	 * Retrieves the application version and shows the rating dialog if necessary.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		final PackageManager    packageManager = getPackageManager();
		
		// retrieve application version
        try {
            // If the package is not found, appVersionCode keeps its initial 0.
            this.appVersionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	// if the package information should not be found we just use version number "0"
        	;
        }
        
        // launch the App rating Dialog if necessary
        showRatingDialogIfNeeded();
	}
	
	/**
	 * Called to create the options menu to display when the user presses the menu key.
	 * Here we add the About, Help, and Exit options if they have not been set already.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean result = super.onCreateOptionsMenu(menu);
        
        // define the About option (item id 7)
        if (menu.findItem(7) == null) {
	        // Ids 7, 8 and 99 are also handled in onOptionsItemSelected. A subclass that adds an
	        // item with one of these ids first keeps its own item. The order value Menu.FIRST + 55
	        // places About near the end.
	        final MenuItem  itemAbout = menu.add(Menu.NONE, 7, Menu.FIRST + 55, this.getResourceString("menu_about"));
	        
	        itemAbout.setIcon(getResourceId("menu_about", "drawable"));
	        setItemShowAsAction(itemAbout, MenuItem.SHOW_AS_ACTION_NEVER);
        }
        
        // define the Help option (item id 8) if our application has a help file
        if (menu.findItem(8) == null && getHelpResourceId() != 0) {
	        final MenuItem  itemHelp = menu.add(Menu.NONE, 8, Menu.FIRST + 56, this.getResourceString("menu_help"));
	        
	        itemHelp.setIcon(getResourceId("menu_help", "drawable"));
	        setItemShowAsAction(itemHelp, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        
        // define the Exit option (item id 99)
        if (menu.findItem(99) == null) {
	        final MenuItem  itemExit = menu.add(Menu.NONE, 99, Menu.FIRST + 98, this.getResourceString("menu_exit"));
	        
	        itemExit.setIcon(getResourceId("menu_exit", "drawable"));
	        setItemShowAsAction(itemExit, MenuItem.SHOW_AS_ACTION_NEVER);
        }
        
        return result;
	}
	
	/**
	 * Called as soon as the options menu becomes visible.
	 * We adjust its "show as action" values dynamically, depending on the screen size.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// on Android 3.0 and above we can adjust showAsAction property of the options menu entries
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.HONEYCOMB) {
			// Only items that went through setItemShowAsAction have stored flags; all other items
			// are left as they are.
			for (int i = 0; i < menu.size(); ++i) {
				// get the next menu item
				final MenuItem	item = menu.getItem(i);
				
				// retrieve the flags set when the item was added to the menu
				final Integer	flags = (Integer)this.showAsActionFlags.get(item);
				
				if (flags != null) {
					// show the text of action items on large screens only
					final int	showAsAction = (getScreenSize(this).x >= 600) ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0;
					
					// The WITH_TEXT bit is cleared from the stored flags and set again only for
					// wide screens. All other bits are kept, and the result is stored again.
					this.setItemShowAsAction(item, (flags.intValue() & ~MenuItem.SHOW_AS_ACTION_WITH_TEXT) | showAsAction);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Performs the necessary actions for the options menu items
	 * 
	 * @param	item	menu item selected
	 * @return			always true
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 99:
				// request a backup of the application data where the BackupManager is available
				try {
					// BackupManager is resolved by reflection so this class still loads on
					// releases without it. Any failure is swallowed, and finish() still runs.
					final Class					clazz = Class.forName("android.app.backup.BackupManager");
					final Constructor	 		constructor = clazz.getConstructor(Context.class);
					// The constructor taking a Context gets this activity; getConstructors() has no
					// fixed order, so its first entry may be another constructor.
					final Object				backupManager = constructor.newInstance(this);
					final Method[]				methods = backupManager.getClass().getMethods();
					
					for (int i = 0; i < methods.length; ++i) {
						final Method	method = methods[i];
						
						// Only the instance method without parameters matches; overloads that take
						// a package name are skipped.
						if ("dataChanged".equals(method.getName()) && method.getParameterTypes().length == 0) {
							method.invoke(backupManager, (Object[])null);
							break;
						}
					}
				} catch (Throwable e) {
					// silently ignore Exceptions
				}

                // The activity finishes whether or not the backup request succeeded.
                super.finish();
				break;
			case 8:
				showHelp();
				break;
			case 7:
				showAboutDialog();
				break;
			// Unknown ids show a warning dialog, and the method still returns true, so the
			// selection counts as handled.
			default:
				// eveything else is not implemented yet
				DialogHelper.showDialog(this, this.getResourceString("title_warning"), this.getResourceString("msg_notImplemented"));
				super.onOptionsItemSelected(item);
				break;
		}
		
		return true;
	}
	
    /**
     * Recycles the views of this activity and runs the garbage collection
     */
    @Override
    protected void onDestroy() {
    	// The superclass runs first. The views are dismantled afterwards, and failures there do
    	// not affect destruction.
    	super.onDestroy();
    	
		try {
			final Window    window = getWindow();
			// android.R.id.content holds the views set through setContentView.
			final View      rootView = window.getDecorView().findViewById(android.R.id.content);
	    	
	    	recycleViews(rootView);
	    	// run the GC to free all released views immediately
	    	System.gc();
		} catch (Throwable e) {
			// silently ignore Throwables
		}
    }
    
    /**
     * Recursively calls setCallback(null) on the backgrounds of a View and its children
     * and then calls removeAllViews to remove all child views of the View.
     * 
     * @param   view                   view to recycle
     */
    private void recycleViews(final View view) {
        if (view.getBackground() != null) {
            // Clearing the callback means the drawable no longer refers back to this view.
            view.getBackground().setCallback(null);
        }
        
        if (view instanceof ViewGroup) {
	        final ViewGroup     group = (ViewGroup)view;
	        
	        // Children are visited before removeAllViews, because afterwards they can no longer be
	        // reached from the group.
	        for (int i = 0, l = group.getChildCount(); i < l; ++i) {
	            recycleViews(group.getChildAt(i));
	        }
	        
	        group.removeAllViews();
        }
    }
	
	/**
	 * Called when the configuration changes.
	 * We refresh the options menu here.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Android calls this only for configuration changes the activity declares it handles
		// itself.
		super.onConfigurationChanged(newConfig);
		
		// update the options menu to list only the action items which fit on the screen
		refreshOptionsMenu();
	}
	
	/**
	 * Defines the show as action flags for a menu item.
	 * Automatically adds the item and its flags to this.showAsActionFlags to retrieve it later for the onPrepareOptionsMenu() method.
	 */
	protected final void setItemShowAsAction(final MenuItem item, final int flags) {
		// setShowAsAction is missing before Android 3.0. There getMethod throws, no flags are
		// stored, and onPrepareOptionsMenu finds nothing to adjust.
		try {
			// invoke setShowAsAction() dynamically, available on Android 3.0 and above only
			final Method	showAsAction = item.getClass().getMethod("setShowAsAction", int.class);
			
			// Flags are recorded only after the invoke succeeded.
			showAsAction.invoke(item, Integer.valueOf(flags));
			
			// remember show as action flags for dynamic restructuring of the options menu
			this.showAsActionFlags.put(item, Integer.valueOf(flags));
		} catch (Exception e) {
			// do nothing on Android 2.3 and lower
		}
	}
	
	/**
	 * Retrieves the size of the screen in hundredths of an inch,
	 * computed from the display size in pixels and the horizontal and vertical dpi values.
	 */
	static public Point getScreenSize(final Activity activity) {
		final Point	result = new Point();
		final Display	display = activity.getWindowManager().getDefaultDisplay();
		final int	width = display.getWidth();
		final int	height = display.getHeight();
		
	    final DisplayMetrics	displayMetrics = new DisplayMetrics();
	    
	    display.getMetrics(displayMetrics);
		// The pixel size is divided by dpi. For example, 1280 px at 160 dpi gives 800, i.e. 8
		// inches.
		result.x = (int)(100 * width / displayMetrics.xdpi);
		result.y = (int)(100 * height / displayMetrics.ydpi);
		
	    return result;
	}
	
	/**
	 * Force the recreation of the options menu, e.g. after a configuration change
	 */
	protected final void refreshOptionsMenu() {
		try {
			// invalidateOptionsMenu is only available on Android 3.0 and above, so we invoke it dynamically
			final Method	invalidateOptionsMenu =  getClass().getMethod("invalidateOptionsMenu");
			
			invalidateOptionsMenu.invoke(this);
		} catch (Exception e) {
			// on Android API 10 and lower, ignore the exception
		}
	}
	
	/**
	 * Shows a dialog to tell the user to rate our application.
	 * Overwrite the method if you do not want to provide rating.
	 */
	protected void showRatingDialogIfNeeded() {
		if (getMarketUrl().startsWith("market://") || this.getMarketUrl().equals("")) {
			// The stored counter counts launches. A value of Integer.MIN_VALUE is never
			// incremented.
			final int	count = getSharedPrefs().getInt("ratingAppUser", 0);
			
			// Counts 0 to 3 are incremented, so the dialog first appears on the fifth launch. From
			// 4 on the counter is no longer raised, so the dialog shows on every launch until the
			// stored value changes. It also requires a title_rateApp string.
			if (count >= 4 && getResourceString("title_rateApp") != null) {
				final RatingDialogListener	ratingDialogListener = new RatingDialogListener(this);
				final RatingDismissListener	ratingDismissListener = new RatingDismissListener(this);
				final RatingLaterListener	ratingLaterListener = new RatingLaterListener(this);
				
				final TextView	messageView = new TextView(this);
				
				messageView.setText(getResourceString("msg_rateApp"));
				messageView.setSingleLine(false);
				messageView.setPadding(4, 4, 4, 4);
				
				final Dialog    dialog = new AlertDialog.Builder(this).setTitle(getResourceString("title_rateApp")).setView(messageView)
					.setPositiveButton(android.R.string.ok, ratingDialogListener)
					.setNegativeButton(getResourceString("btn_never"), ratingDismissListener)
					.setNeutralButton(getResourceString("btn_later"), ratingLaterListener)
					.create();
				
		        dialog.show();
			} else if (count != Integer.MIN_VALUE) {
				// count this launch, a counter of Integer.MIN_VALUE stays as it is
				final SharedPreferences.Editor	editor = getSharedPrefs().edit();
				
				// commit() writes synchronously before returning.
				editor.putInt("ratingAppUser", count + 1);
				editor.commit();
			}
		}
	}

	/**
	 * Get a resource id for a given resource name
	 * 
	 * @param	name	resource name
	 * @param	type	resource type
	 * @return	resource id
	 */
	public final int getResourceId(final String name, final String type) {
    	// Returns 0 if this package has no resource with that name and type.
    	return getResources().getIdentifier(name, type, getPackageName());
    }
	
    /**
     * Get a string resource using its key name
     * 
     * @param	name 	String resource key name
     * @return	Resource string for the given key name, null if the key is not present
     */
    public final String getResourceString(final String name) {
    	String result = null;
    	
    	try {
    		// A missing name gives id 0, which throws NotFoundException and leaves the result
    		// null.
    		result = getResources().getString(getResourceId(name, "string"));
    	} catch (Resources.NotFoundException e) {
    		// ignore: the result stays null
    	}
    	
    	return result;
    }
	
	/**
	 * Retrieves an object to load and save the application settings.
	 * 
	 * @return	object to load and save settings
	 */
	public final SharedPreferences getSharedPrefs() {
		// The preferences are created lazily, once per activity instance, in the file named by
		// getPreferencesName.
		if (this.sharedPreferences == null) {
			final String	name = getPreferencesName();
			
			this.sharedPreferences = new SafePreferences(getSharedPreferences(name, MODE_PRIVATE));
		}
		
		return this.sharedPreferences;
	}
	
	/**
	 * Prepares and shows the About dialog
	 */
	public void showAboutDialog() {
    	String	versionName = "";
    	
		try {
			final PackageManager    packageManager = getPackageManager();
			// The version is looked up under the installed application package.
			versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// ignore Exceptions here, use the empty version name
		}
    	
		// replaceFirst treats '$' and '\' in versionName as special characters of the replacement
		// string.
		DialogHelper.showDialog(this, this.getResourceString("title_about"), this.getResourceString("msg_about").replaceFirst("#VERSION#", versionName));
	}
    
    /**
     * Shows a help page
     */
    public final void showHelp() {
        final Intent    intent = new Intent();
        
        intent.setClass(this, HTMLViewer.class);
    	intent.putExtra(HTMLViewer.EXTRA_RESOURCE, this.getHelpResourceId());
    	intent.putExtra(HTMLViewer.EXTRA_ICON, this.getIconResourceId());
        this.startActivity(intent);
    }
    
    /**
     * Get the id of the standard icon
     * 
     * @return id of the standard icon
     */
    protected int getIconResourceId() {
    	return getResourceId("appicon", "drawable");
    }
    
    /**
     * Get the id of the help file for our application
     * 
     * @return  id of the help file for our application, 0 if no help is available
     */
    private int getHelpResourceId() {
        return getResourceId("help", "raw");
    }
    
    /**
     * Returns the name of the preferences file where the application settings are stored.
     * Override this method to store the settings in another file.
     * 
     * @returns	name of the preferences file to write the application settings to
     */
    protected String getPreferencesName() {
    	// The default file name is the fully qualified class name, so each subclass gets its own
    	// settings file.
    	return this.getClass().getName();
    }
    
    /**
     * Returns the application URL in the market.
     * Override this method if you want to show the dialog asking the user to rate the application.
     * 
     * @return	URL in the market, empty String if none is set
     */
    protected String getMarketUrl() {
    	// An empty URL still passes the check in showRatingDialogIfNeeded.
    	return "";
    }
	
}
