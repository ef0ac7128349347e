/*
 * Handles a click on a row of a FileManager list. It reads the entry string at the clicked
 * position from the manager's entry list, so positions must match indices in getEntries. Depending
 * on the entry, it moves the manager to the parent directory or into a directory through setPath,
 * or passes a chosen file to the list through onPathChanged.
 */
package de.peldatec.common.android;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * Handles clicks on the entries of a FileListView: directories are opened, files are passed to the view.
 */
final class FileListItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * the list view which was clicked
     */
    private final FileManager.FileListView list;
    /**
     * refer to the file manager
     */
    private final FileManager manager;

    FileListItemClickListener(final FileManager.FileListView list, final FileManager manager) {
        this.list = list;
        this.manager = manager;
    }

    @Override
    public final void onItemClick(final AdapterView parent, final View clickedView, final int position, final long id) {
        final String entry = (String) this.manager.getEntries().get(position);

        // An entry ".." counts as the parent only at position 0; anywhere else it falls through to
        // the directory check.
        if (position == 0 && "..".equals(entry)) {
            // selected the parent directory entry: return to parent
            this.manager.setPath(this.manager.currentDir.getParent());
        } else if (FileManager.isDirectoryFile(new File(entry))) {
            // selected item is a directory: set it as the new path
            this.manager.setPath(new File(entry).getAbsolutePath());
        } else {
            // a file was selected
            this.list.onPathChanged(entry);
        }
    }
}
