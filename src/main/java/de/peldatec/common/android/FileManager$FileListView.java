package de.peldatec.common.android;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

/**
 * A list view which displays the entries of a given FileManager
 * 
 */
public abstract class FileManager$FileListView extends ListView {
    private FileManager     manager = null;

    
    public FileManager$FileListView(final Context context) {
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
        // This list shows the directory adapter, i.e. the entries of the current directory.
        setAdapter(this.manager.dirAdapter);
        setOnItemClickListener(new FileListItemClickListener(this, manager));
    }

    /**
     * Event which is fired when the path of this FileListView changes, e.g. if the user selects a directory.
     * 
     * @param	path	path which is the new current path of this FileListView
     */
    public abstract void onPathChanged(final String path);

}
