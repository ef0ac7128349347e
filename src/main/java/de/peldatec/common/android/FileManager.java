package de.peldatec.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helps us to browse your file system and select files of a certain type.
 * FileManager requires a list of file extensions to filter the files found in the searched directories.
 * 
 */
abstract public class FileManager {
	
    /**
     * Intent extra which will hold the path to the current file
     */
    final static public String      CURRENT_FILE_EXTRA = FileDialog.class.getName() + ".currentFile";
    /**
     * This Integer object will be posted in a message to indicate we now need to refresh elements
     */
    final static Integer            REFRESH_MARKER = new Integer(0);

    
    /**
     * File currently worked at
     */
    File                            currentDir = null;
    /**
     * Nested directories are processed if recursion is set
     */
    private boolean                 recursive = false;
    /**
     * Handles messages updating the list of entries
     */
    private Handler                 entriesHandler = new DirectoryUpdateHandler(this);
    /**
     * Handles messages updating the list of paths
     */
    private Handler                 pathHandler = new DirectoryListUpdateHandler(this);
    // Adapter listing the entries of the current path
    final FileSelectionAdapter      entryAdapter = new FileSelectionAdapter(this);
    // Adapter listing the paths containing matching files
    final FileListAdapter           pathAdapter = new FileListAdapter(this);
    // paths already visited while searching, prevents double use of items in case of symbolic links;
    // synchronized, as a loader thread of an earlier setPath may still be filling it
    private final Set               visitedPaths = Collections.synchronizedSet(new HashSet());
    // the current screen size, set by the views showing the files
    protected Point 				screenSize = null;
    // reference to the context we use to get resources
    protected final Context         context;
    // path with which we currently call setPath()
    private String                  currentPath = null;
    

	/**
	 * The context supplies resources, and when it is an Activity, it also hosts the error dialogs.
	 */
	public FileManager(final Context context) {
		this.context = context;
	}
	
	/**
	 * Gets a copy of the entries stored by the entry adapter.
	 * Modifying the returned list will not modify the list of the adapter.
	 * 
	 * @return List of entries stored by this adapter
	 */
	final public List getEntries() {
		// The copy is taken at call time; entries posted later do not appear in it.
		return new ArrayList(this.entryAdapter.items);
	}
	
	/**
	 * Is recursive search turned on?
	 * 
	 * @return	true if recursive searching is set, false else 
	 */
	final public boolean isRecursive() {
		return this.recursive;
	}
	
	/**
	 * Switches on or off recursive search
	 * 
	 * @param recursive	turn on recursive search?
	 */
	final public void setRecursive(boolean recursive) {
		// This only affects later setPath calls; the current lists are not rescanned here.
		this.recursive = recursive;
		this.entryAdapter.clearItems();
		this.pathAdapter.clearItems();
	}
    
    /**
     * Sets the base path for this FileManager and scans for files to fill the filePath.
     * If the path does not change, we just refresh the list of the filePath adapter.
     * 
     * @param path		Directory to scan
     */
    final public void setPath(final String path) {
    	// do not execute a refresh if the path does not change
    	if (path == null || path.equals(this.currentPath)) {
    		// if we are not doing a refresh, we need to remove entries which do no longer exist
    		for (final Iterator i = new ArrayList(this.entryAdapter.getItems()).iterator(); i.hasNext(); ) {
    			// The loop runs over a copy, so removeItem cannot disturb the iteration.
    			final String	item = (String)i.next();
    			
    			if (!new File(item).exists()) {
    				this.entryAdapter.removeItem(item);
    			}
    		}
    		for (final Iterator i = new ArrayList(this.pathAdapter.getItems()).iterator(); i.hasNext(); ) {
    			final String	item = (String)i.next();
    			
    			if (!new File(item).exists()) {
    				this.pathAdapter.removeItem(item);
    			}
    		}
		} else {
			// The path is stored before scanning, so calling again with the same path takes the
			// pruning branch.
			this.currentPath = path;
	
			// clear the old entry list
	    	refreshEntries();
	    	// add the new base directory to the adapter
	        final Message   message = new Message();
	
	        // A Handler delivers messages in the order they were sent, so this marker reaches the
	        // path handler before any path found by the scan.
	        message.obj = REFRESH_MARKER;
	        this.pathHandler.sendMessage(message);
		}
        // no paths have been visited yet
        this.visitedPaths.clear();
    	// let the thread run to collect the files in the given directory (recursive or not)
    	final Thread    loader = new FileLoaderThread(this, path);
        // visitedPaths was just cleared, so every call, including a null or unchanged path, starts
        // with no visited directories. In recursive mode the scan runs on its own thread and
        // reports only through the handlers. Otherwise run() finishes before setPath returns.
        if (this.recursive) {
        	// start thread only if we are in recursive search mode
        	loader.start();
        } else {
        	// in non-recursive mode it is not worth the overhead of running a separate thread
        	loader.run();
        }
    }
    
    final protected void logError(final String message, final Throwable t) {
    	// The stack trace is always printed. The dialog goes through runOnUiThread because this
    	// may be called from the loader thread.
    	t.printStackTrace();
    	
        if (this.context instanceof Activity) {
            final Activity  activity = (Activity)this.context;
            
            activity.runOnUiThread(new ErrorDialogRunnable(this, message));
        }
    }
    
    /**
     * Load a directory to add all corresponding files
     * @param path	path to load directory from
     */
    protected void loadDirectory(final File path) {
    	// topCall true makes listDirectory treat path as the current directory.
    	listDirectory(path, true);
    }
    
    /**
     * Searches for files and nested directories in a given path.
     * Calls itself if we find a nested directory in the current path.
     * The paths found are posted to the handlers which update the adapters.
     * 
     * @param	path        file path to search at
     * @param	topCall     is this the initial call for listing a directory?
     */
    private void listDirectory(final File path, final boolean topCall) {
        // The first branch lists a directory as the current one. The second branch only reports
        // whether a nested directory holds matching files.
        if (topCall) {
            // search for nested directories
            this.currentDir = path;
            
	        // The parent entry ".." is posted only in non-recursive mode, and only when a parent
	        // exists, i.e. not at the root.
	        final boolean   hasParent = !recursive && this.currentDir.getParentFile() != null;
	        
	        if (hasParent) {
	        	// we always add the parent directory to the list
	        	postEntry("..");
	        }
            // listFiles returns null for unreadable paths; the loop then runs zero times.
            final File[] files = this.currentDir.listFiles();
            // process all files and directories of the current folder
            final Set       hits = new TreeSet();
            // dirs holds each directory only once, keyed by canonical path. hits, a TreeSet, keeps
            // paths sorted and unique.
            final List      dirs = new ArrayList();
            for (int i = 0, l = files != null ? files.length : 0; i < l; ++i) {
            	final File	currentFile = files[i];
            	final String currentFileName = currentFile.getAbsolutePath();

            	if (currentFile.isDirectory()) {
            		// search for directories of interest
            		try {
            			// add each path to the visited paths only once
            			final String	canonicalPath = currentFile.getCanonicalPath();
            			
            			// The canonical path resolves symbolic links, so a directory reached twice
            			// is processed once.
            			if (!this.visitedPaths.contains(canonicalPath)) {
            				this.visitedPaths.add(canonicalPath);
            				
            				dirs.add(currentFile);
                    	}
            		} catch (IOException e) {
            			// silently ignore IOExceptions during search
            		}
            	} else {
                	String  extension = de.peldatec.common.names.ClassNames.simpleName(currentFile.getAbsolutePath());
                	
                	// check if the filter is active and we find a matching extension
                	final List	filter = getFilter();
                	// A null filter accepts every file; an empty list accepts none.
                	boolean	filterMatches = filter == null;
                	
                	if (!filterMatches) {
	                	for (int j = 0, l2 = filter.size(); j < l2; ++j) {
	                		// The extension is lowercased before the lookup, so filter entries must be
	                		// lower case to match.
	                		if (filter.contains(extension.toLowerCase())) {
	                			filterMatches = true;
	                			break;
	                		}
	                	}
                	}
                	if (filterMatches) {
                    	hits.add(currentFileName);
                	}
            	}
            }
            
            // This fixes the order of the recursive scan. In non-recursive mode the TreeSet
            // reorders the directories among the files anyway.
            Collections.sort(dirs);
            // Without recursion, subdirectories appear as entries so the user can open them.
            if (!this.recursive) {
        		for (final Iterator j = dirs.iterator(); j.hasNext(); ) {
        			hits.add(((File)j.next()).getAbsolutePath());
		        }
            } else if (!hits.isEmpty()) {
                // add the directory as a path entry
                postEntry(path.getAbsolutePath());
            }
            // add all files in the directory
            postEntries(hits);
            // Nested directories are scanned depth first, after this directory's files have been
            // posted.
            if (recursive) {
                // search in all nested directories
                for (final Iterator j = dirs.iterator(); j.hasNext(); ) {
                    loadDirectory((File)j.next());
                }
            }
            // The path handler receives this directory only after its subdirectories, so nested
            // paths are posted before their parent.
            if (recursive && !hits.isEmpty()) {
                // add the directory as a path entry
                postPath(path.getAbsolutePath());
            }
        } else {
        	// search for files in a nested directory
            try {
        		// add each path to the visited paths only once
        		final String	canonicalPath = path.getCanonicalPath();
				
				// Canonical paths keep symbolic links from causing repeated or endless descent.
				if (!this.visitedPaths.contains(canonicalPath)) {
	                this.visitedPaths.add(canonicalPath);
	                
	                // This becomes true at the first matching file. Later files are not tested,
	                // but subdirectories are still descended into.
	                boolean         containsMatchingFiles = false;
	                final File      nested[] = path.listFiles();
	                final List		filter = getFilter();
	                
	                if (nested != null) {
	                	for (int i = 0, l = nested.length; i < l; ++i) {
	                		final File    f = nested[i];
	                		
	                		// Subdirectories are scanned immediately, before the remaining files
	                		// of this directory.
	                		if (f.isDirectory()) {
	                    		// search for nested directories of interest
	                			this.listDirectory(f, topCall);
	                    	} else if (!containsMatchingFiles) {
	                			String  extension = de.peldatec.common.names.ClassNames.simpleName(f.getName());
	                			
	                			// check if the filter is active and we find a matching extension
	                			boolean	filterMatches = filter == null;
	                			if (!filterMatches) {
		                            for (int j = 0, l2 = filter.size(); j < l2; ++j) {
		                        		if (filter.contains(extension.toLowerCase())) {
		                        			filterMatches = true;
		                        			break;
		                        		}
		                        	}
	                			}
	                			if (filterMatches) {
	                				containsMatchingFiles = true;
		                        }
	                		}
	                	}
	                }
		                
	                // add the path resembling the parent directory of the matching files to the list
	                if (containsMatchingFiles) {
	                    // This is posted after all nested directories, so deeper paths come first.
	                    postPath(path.getAbsolutePath());
	                }
				}
			} catch (IOException e) {
    			// silently ignore IOExceptions during search
			}
        }
    }
    
    /**
     * Posts the refresh marker to the entries handler
     */
    final public void refreshEntries() {
        final Message   message = new Message();

        message.obj = REFRESH_MARKER;
        // The handler clears the entry list when it receives this marker.
        this.entriesHandler.sendMessage(message);
    }
    
    /**
     * Adds a collection of entries to the entries list
     * 
     * @param	entries	entries to add
     */
    final public void postEntries(final Collection entries) {
        final Message	message = new Message();

        message.obj = entries;
        // The collection itself is sent, not a copy; it must not change after posting.
        this.entriesHandler.sendMessage(message);
    }
    
    /**
     * Adds an entry to the entries list
     * 
     * @param	entry	entry to add
     */
    final private void postEntry(final String entry) {
        final Message   message = new Message();

        message.obj = entry;
        this.entriesHandler.sendMessage(message);
    }

    /**
     * Posts a path to the path handler
     * 
     * @param	path	path to add to the entries
     */
    final private void postPath(final String path) {
        final Message   message = new Message();

        message.obj = path;
        this.pathHandler.sendMessage(message);
    }
    
    /**
     * Retrieves the resource id of the half-open folder icon, which marks the paths not selected
     * @return	icon id
     */
    public int getHalfOpenFolderIconId() {
    	return getFolderIconId();
    }
    
    /**
     * Retrieves the resource id of the icon for the parent directory entry ".."
     * @return	icon id
     */
    abstract public int getParentIconId();
    
    /**
     * Retrieves the id of a given resource
     * @param name		Name of the resource, e.g. its file or key name
     * @param defType	Resource type, e.g. "drawable" or "string"
     * @return			Resource id of the given resource
     */
    final public int getResourceId(String name, String defType) {
    	// Returns 0 if the package has no such resource.
    	return this.context.getResources().getIdentifier(name, defType, this.context.getPackageName());
    }
    
    /**
     * Get a filter with the file extensions that a file must have to be processed
     * @return	filter containing the extensions of the interesting files, null to accept all files
     */
    abstract public List getFilter();
    
    /**
     * Decides if a file is a directory or not.
     * 
     * @param   file    file to check
     * @return          path string is a directory or not
     */
    public static boolean isDirectoryFile(final File file) {
        // Returns false for a path that does not exist.
        return file.isDirectory();
    }
    
    /**
     * Retrieves the resource id of the folder icon
     * @return	resource id to draw directories in the list
     */
    abstract public int getFolderIconId();
    
    /**
     * Retrieves the resource id of the standard icon
     * @return	resource id to draw files in the list
     */
    abstract public int getFileIconId();

    /**
     * An activity asking the user to choose a file
     * 
     */
    public static abstract class FileDialog extends ListActivityExt {
        private FileManager    manager = null;


        /**
         * Tells this FileDialog to use another FileManager
         *
         * @param   manager FileManager to use
         */
        final public void setFileManager(final FileManager manager) {
            this.manager = manager;
            // The list shows the entry adapter, so a clicked position is an index into getEntries().
            setListAdapter(this.manager.entryAdapter);
        }

        @Override
        protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
            // ".." is posted before any other entry, so it can only be at position 0.
            if (position == 0 && "..".equals(manager.getEntries().get(position))) {
                // selected the parent directory entry: return to parent
                this.manager.setPath(this.manager.currentDir.getParent());
            } else {
                final File      item = new File((String)this.manager.getEntries().get(position));

                if (FileManager.isDirectoryFile(item)) {
                    // selected item is a directory: set it as the new path
                    this.manager.setPath(item.getAbsolutePath());
                } else {
                    // if we found a file, set an Intent extra in the parent and finish the activity
                    final Intent    intent = new Intent();

                    // The result is the full path string stored in the entry list.
                    intent.putExtra(FileManager.CURRENT_FILE_EXTRA, (String)this.manager.getEntries().get(position));
                    // RESULT_OK tells the caller that CURRENT_FILE_EXTRA holds the chosen path.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }

    }

    /**
     * A list view which displays the entries of a given FileManager
     * 
     */
    public static abstract class FileListView extends ListView {
        private FileManager     manager = null;

    
        public FileListView(final Context context) {
            super(context);
        }

    
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // setFileManager must be called before the first layout, since manager is dereferenced
            // here. The size is recomputed on every layout, and it is null when the context is not an
            // Activity.
            this.manager.screenSize = getContext() instanceof Activity ? ActivityExt.getScreenSize((Activity)getContext()) : null;
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * Tells this FileListView to use another FileManager
         *
         * @param   manager FileManager to use
         */
        final public void setFileManager(final FileManager manager) {
            this.manager = manager;
            // This list shows the entry adapter, i.e. the entries of the current directory.
            setAdapter(this.manager.entryAdapter);
            setOnItemClickListener(new FileListItemClickListener(this, manager));
        }

        /**
         * Event which is fired when the path of this FileListView changes, e.g. if the user selects a directory.
         * 
         * @param	path	path which is the new current path of this FileListView
         */
        public abstract void onPathChanged(final String path);

    }

    /**
     * A view which splits in two halfs, showing directories to the left and filtered entries in their subdirectories to the right.
     *
     */
    public static abstract class FileManagerView extends LinearLayout {
        private FileManager     fileManager = null;
        // file directories
        final ListView          directoryList;
        /**
         * List of files in the currently selected directory
         */
        final PathForwardingFileListView fileList;
        // we switch to dual pane if the device has a large enough screen and recursive searching is active only
        private boolean         dualPane = false;
    
    
        public FileManagerView(final Context context) {
        	super(context);
    	
            // The add order makes the directory list the left pane and the file list the right pane.
            this.directoryList = new ListView(context);
            addView(this.directoryList);
            this.fileList = new PathForwardingFileListView(this, context);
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
        	this.directoryList.setAdapter(this.fileManager.pathAdapter);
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
}
