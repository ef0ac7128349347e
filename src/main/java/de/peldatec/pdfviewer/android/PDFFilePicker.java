package de.peldatec.pdfviewer.android;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabHost;

import de.peldatec.common.android.DialogHelper;
import de.peldatec.common.android.FileManager;
import de.peldatec.common.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks PDFs for viewing
 */
public class PDFFilePicker extends BaseActivity
{

	/**
	 * Activity started for opened documents; subclasses may set another one.
	 */
	protected Class viewerClass = PDFViewer.class;
	FileManager fileBrowser = null, recentDocuments = null, favouriteDocuments = null, fileSearch = null;

	/**
	 * Called initially when the activity is started
	 * 
	 * @param savedInstanceState	bundle with saved data
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// hide tiltebar on one-touch devices
		if (isSingleTouchDevice()) {
			// Must be requested before setContentView below, since Android rejects window features
			// once content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// set UI
		setContentView(getResourceId("pdffilepicker", "layout"));
		updateActionsBar();

		// initialize tabs
		final LocalActivityManager mgr = new LocalActivityManager(this, false);

		// The manager gets the create call before the tab host is set up with it, as the tab
		// contents run through this manager.
		mgr.dispatchCreate(savedInstanceState);

		final TabHost host = (TabHost) findViewById(getResourceId("tabhost", "id"));

		host.setup(mgr);

		// add content of the tabs
		final FilePickerTabFactory factory = new FilePickerTabFactory(this);

		// add file browser tab
		host.addTab(host.newTabSpec("files")
				.setIndicator(getResourceString("title_files"), getResources().getDrawable(getResourceId("menu_folder", "drawable")))
				.setContent(factory));

		// add "recent documents" tab
		host.addTab(host.newTabSpec("recent")
				.setIndicator(getResourceString("title_recent"), getResources().getDrawable(getResourceId("menu_history", "drawable")))
				.setContent(factory));

		// add "favourites" tab
		host.addTab(host.newTabSpec("favourites")
				.setIndicator(getResourceString("title_favourites"), getResources().getDrawable(getResourceId("menu_favourites", "drawable")))
				.setContent(factory));

		// react when the user switches tabs
		host.setOnTabChangedListener(new TabChangeListener(this, factory));
		
		// configure actions bar (shown on single-touch devices)
		((ImageView) findViewById(getResourceId("help", "id"))).setOnClickListener(new HelpClickListener(this));
		((ImageView) findViewById(getResourceId("settings", "id"))).setOnClickListener(new PreferencesClickListener(this));
		((ImageView) findViewById(getResourceId("menu", "id"))).setOnClickListener(new PickerOptionsClickListener(this));
		
		// check if this version is started the first time
		int lastStartedVersion = 0;

		// "FirstStart" holds the version code of the last version started, or 0 if nothing was
		// stored yet.
		try {
			lastStartedVersion = getSharedPrefs().getInt("FirstStart", 0);
		} catch (final Exception e) {
			// no problem if we could not determine the first start
		}
		// Example: stored 5 and appVersionCode 6 shows the news once and stores 6; on the next
		// start 6 < 6 is false. The welcome text shows only when nothing was stored before.
		if (lastStartedVersion < appVersionCode) {
			final Editor editor = getSharedPrefs().edit();

			editor.putInt("FirstStart", appVersionCode);
			editor.commit();

			// show what is new if this is the first start of a new version
			if (getResourceString("msg_newInVersion") != null && ! "".equals(getResourceString("msg_newInVersion"))) {
				DialogHelper.showInfoDialog(this, getResourceString("title_newInVersion"), getResourceString("msg_newInVersion"));
			}

			// display welcome message
			if (adSupported && lastStartedVersion == 0) {
				DialogHelper.showInfoDialog(this, getResourceString("title_welcome"), getResourceString("msg_welcome"));
			}
		}
	}

	/**
	 * Called by android if we can create the options menu
	 * 
	 * @param menu	menu to create
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean result = super.onCreateOptionsMenu(menu);
		// Item ID 12 is also the request code used by openPreferences, so both paths refresh the
		// file browser on return.
		final MenuItem item = menu.add(0, 12, 3, getResourceString("menu_settings"));

		item.setIcon(getResourceId("menu_settings", "drawable"));
		setItemShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return result;
	}
	
	/**
	 * Called by android if the user selects one of the options menu items
	 * 
	 * @param item	selected item
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case 12:
            openPreferences();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * Called by android when we return from a child activity.
	 * Refreshes the file list when we return from the preferences dialog
	 * 
	 * @param requestCode	code of request
	 * @param resultCode	return code
	 * @param data	returned data	
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored. 10 and 100 open a file, 12 comes back from the
		// preferences, and 102 and 103 come from the context menu through onContextItemSelected.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10:
				// local file selected
				openDocument(data.getStringExtra(FileManager.CURRENT_FILE_EXTRA));
				break;
			case 12:
			    // refresh the file list as directory or filter settings might have changed in the preferences 
			    refreshFileBrowser();
				break;
			case 100:
				// open document
				openDocument(data.getStringExtra(FileManager.CURRENT_FILE_EXTRA));
				break;
			case 102:
				// remember document in favourites
				final String path = data.getStringExtra(FileManager.CURRENT_FILE_EXTRA);

				setFavourite(getSharedPrefs(), path, true);
				refreshFavourites();
				break;
			case 103:
				// remove document from favourites				
				setFavourite(getSharedPrefs(), data.getStringExtra(FileManager.CURRENT_FILE_EXTRA), false);
				refreshFavourites();				
				break;
			}
		}
	}

	/**
	 * Called by android during context menu creation
	 * 
	 * @param menu the menu to create
	 * @param v the clicked view
	 * @param menuInfo provided info about selected item
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The position indexes the fileSearch entry list.
		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		final String path = (String) fileSearch.getEntries().get(position);

		// IDs 100, 102 and 103 must match the cases in onActivityResult.
		menu.add(0, 100, 1, getResourceString("menu_loadPDF"));
		if (isFavourite(getSharedPrefs(), path)) {
			menu.add(0, 103, 3, getResourceString("menu_removeFavourite"));	
		} else {
			menu.add(0, 102, 3, getResourceString("menu_addFavourite"));
		}
	}

	/**
	 * Called by android when the user selected a context menu item
	 * 
	 * @param item	item selected by the user
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Intent intent = new Intent();

		intent.putExtra(FileManager.CURRENT_FILE_EXTRA, (String) fileSearch.getEntries().get(menuInfo.position));
		// Reuses onActivityResult, with the menu item ID as the request code.
		onActivityResult(item.getItemId(), RESULT_OK, intent);

		return true;
	}
	
	/**
	 * Called when configuration changes, e.g. when switching to landscape mode
	 * 
	 * @param newConfiguration	new configuration 
	 */
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		
		updateActionsBar();
		
		// refresh the file list
		refreshFileBrowser();
	}
	
	/**
	 * Updates the actions bar, which is shown differently for single-touch devices.
	 */
	private void updateActionsBar() {
		final int actionBarId = getResourceId("actions", "id");
		final ViewGroup actionsBar = (ViewGroup) findViewById(actionBarId);
		
		DialogHelper.setTitleBar(this, actionBarId, getResourceId("title", "id"));

		// The layout may have no actions bar, hence the null check.
		if (actionsBar != null) {
			actionsBar.setVisibility(isSingleTouchDevice() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks if a document is a favourite document
	 * 
	 * @param prefs	applications preferences
	 * @param docName	document to check
	 * @return	true if it is, false otherwise
	 */
	public static boolean isFavourite(final SharedPreferences prefs, final String docName) {
		// Favourites are one string of paths joined by File.pathSeparator, so a path containing
		// that separator splits into several entries.
		final String favouritesString = prefs.getString("FavouriteDocuments", null);
		final List<String> favourites = favouritesString == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(favouritesString.split(File.pathSeparator)));

		return favourites.contains(docName);
	}

	/**
	 * Sets or removes a document to the favourites list
	 * 
	 * @param prefs	applications preferences
	 * @param doc	PDF to set or remove from favourites
	 * @param isFav	true to set as favourite, false to remove from favourites
	 */
	public static void setFavourite(final SharedPreferences prefs, final String doc, final boolean isFav) {
		final String favouritesString = prefs.getString("FavouriteDocuments", null);
		final List<String> favourites = favouritesString == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(favouritesString.split(File.pathSeparator)));

		// update list of favourites
		if (isFav) {
			// Adding does not check for an existing entry, and removing drops only the first equal
			// entry.
			favourites.add(doc);
		} else {
			favourites.remove(doc);
		}

		// store modified favourite list in the application preferences
		final Editor editor = prefs.edit();

		editor.putString("FavouriteDocuments", StringUtil.join(favourites.toArray(), File.pathSeparator));
		editor.commit();
	}

	/**
	 * Refreshes the list of file browser entries
	 */
	final void refreshFileBrowser() {
		// Mode 1, also the default, browses recursively from the external storage root; any other
		// value starts at FileSearchStartDir.
		final boolean isRecursive = getSharedPrefs().getInt("FileBrowserMode", 1) == 1;

		if (fileBrowser != null) {
			fileBrowser.setRecursive(isRecursive);

			// update path
			final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			final String startDir = isRecursive ? rootDir : getSharedPrefs().getString("FileSearchStartDir", rootDir);

			fileBrowser.setPath(startDir);
		}
	}

	/**
	 * Refresh the recently opened documents
	 */
	final void refreshRecentDocuments() {
		if (recentDocuments != null) {
			recentDocuments.refreshEntries();
			
			final String recent = getSharedPrefs().getString("RecentDocuments", "");
			
			// Splitting an empty string would post one empty entry, so an empty list posts
			// nothing.
			if (!"".equals(recent)) {
				final String docNames[] = recent.split(File.pathSeparator);
						
				recentDocuments.postEntries(Arrays.asList(docNames));
			}
		}
	}

	/**
	 * Refresh the favourites
	 */
	final void refreshFavourites() {
		if (favouriteDocuments != null) {
			favouriteDocuments.refreshEntries();
			
			final String favourites = getSharedPrefs().getString("FavouriteDocuments", "");
			
			if (!"".equals(favourites)) {
				final String docNames[] = favourites.split(File.pathSeparator);
						
				favouriteDocuments.postEntries(Arrays.asList(docNames));
			}
		}
	}

	/**
	 * Opens the selected document
	 * 
	 * @param docPath	path to the document
	 */
	final void openDocument(final String docPath) {
		final Intent result = new Intent();
		
		result.setClass(this, viewerClass);
		result.setData(Uri.fromFile(new File(docPath)));
		
		final Editor editor = getSharedPrefs().edit();
		
		// Remembers the folder so the non-recursive file browser starts there next time.
		editor.putString("FileSearchStartDir", new File(docPath).getParent());
		editor.commit();
		
		startActivity(result);
	}
	
    /**
     * Show screen with preferences
     */
    public final void openPreferences() {
        final Intent startIntent = new Intent();

        startIntent.setClass(this, PreferencesDialog.class);
        // Request code 12 makes onActivityResult refresh the file browser on return.
        startActivityForResult(startIntent, 12);
    }

	@Override
	protected final String getPreferencesName() {
		return "PDFViewerPreferences";
	}
	
	@Override
	protected final int getIconResourceId() {
		return getResourceId("mobilepdfviewer", "drawable");
	}
}
