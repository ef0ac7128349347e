/*
 * A FileManager.FileListView that hands each path change it reports on to the FileManagerView
 * given at construction, which then reacts to the new path.
 */
package de.peldatec.common.android;

import android.content.Context;

/**
 * Used to overwrite the onPathChanged method
 */
final class PathForwardingFileListView extends FileManager.FileListView {
    private FileManager.FileManagerView view;

    public PathForwardingFileListView(final FileManager.FileManagerView view, final Context context) {
        super(context);
        this.view = view;
    }

    @Override
    public final void onPathChanged(final String path) {
        this.view.onPathChanged(path);
    }
}
