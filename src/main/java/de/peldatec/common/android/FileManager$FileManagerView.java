package de.peldatec.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A view which splits in two halfs, showing directories to the left and filtered entries in their subdirectories to the right.
 *
 */
public abstract class FileManager$FileManagerView extends LinearLayout {
    private FileManager     fileManager = null;
    // file directories
    final ListView          directoryList;
    /**
     * List of files in the currently selected directory
     */
    final FileListPanel     fileList;
    // we switch to dual pane if the device has a large enough screen and recursive searching is active only
    private boolean         dualPane = false;
    
    
    public FileManager$FileManagerView(final Context context) {
    	super(context);
    	
        // The add order makes the directory list the left pane and the file list the right pane.
        this.directoryList = new ListView(context);
        addView(this.directoryList);
        this.fileList = new FileListPanel(this, context);
        addView(this.fileList);
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        // A rotation swaps width and height, which can switch between single and dual pane.
        updateLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        // we need to update the layout at the time we are attached to the window,
        // so that class extending FileManagerView do not need to provide their own layout
        // before calling the super class constructor
        updateLayout();

        // The layout must be set before the superclass attaches the view; setFileManager must have
        // been called by then.
        super.onAttachedToWindow();
    }

    /**
     * (Re-)configures the layout depending on the size of the attached window.
     * On a large screen with recursive search we show the directory list
     * to the left and the file list to its right.
     */
    private void updateLayout() {
        final Point screenSize = this.getContext() instanceof Activity ? ActivityExt.getScreenSize((Activity)this.getContext()) : null;

        // Sizes are in hundredths of an inch. Dual pane needs recursive search and either at least
        // 7.2 inches of width in landscape or at least 10 inches of width.
        this.dualPane = screenSize != null && (((screenSize.x >= 720 && screenSize.x > screenSize.y) || screenSize.x >= 1000) && this.fileManager.isRecursive());

        // adjust relative between the two panels and rearrange them if necessary
        final int   directoryRelation = this.dualPane ? 40 : 0;
        // With width 0 the weights split the row, so a weight of 0 hides the list. In dual pane
        // 40:60 gives, say, 400 and 600 of 1000 px.
        this.directoryList.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, directoryRelation));
        this.fileList.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 60f));

        // The manager's screenSize is also set to null when the context is not an Activity.
        this.fileManager.screenSize = screenSize;
    }

    /**
     * Tells this FileManagerView to use another FileManager
     * 
     * @param	manager	FileManager to use
     */
    final public void setFileManager(final FileManager manager) {
    	this.fileManager = manager;
		this.fileList.setFileManager(manager);
    	// The left list shows the paths that hold matching files, while fileList shows the entries
    	// of the current directory.
    	this.directoryList.setAdapter(this.fileManager.fileAdapter);
        this.directoryList.setOnItemClickListener(new FileItemClickListener(this, manager));
    }
    
    /**
     * Gets the ListView which shows the files in the current directory
     * 
     * @return	ListView to display files
     */
    final public ListView getFileList() {
    	return this.fileList;
    }
    
    /**
     * Event which is fired when the path of this FileManagerView changes, e.g. if the user selects a directory.
     * 
     * @param	path	path which is the new currentPath of this FileManagerView
     */
    public abstract void onPathChanged(final String path);
    
}
