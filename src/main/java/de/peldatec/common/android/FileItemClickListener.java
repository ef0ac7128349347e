package de.peldatec.common.android;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.List;

/**
 * Handles clicks in the list of paths.
 */
final class FileItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * refer to the view holding the displayed file manager data
     */
    private FileManager.FileManagerView view;
    /**
     * refer to the file manager
     */
    private FileManager manager;

    /**
     * Create a new <code>FileItemClickListener</code>.
     * @param view  refer to the view holding the displayed file manager data
     * @param manager   refer to the FileManager
     */
    FileItemClickListener(final FileManager.FileManagerView view, final FileManager manager) {
        this.view = view;
        this.manager = manager;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public final void onItemClick(final AdapterView parent, final View clickedView, final int position, final long id) {
        // The path string comes from the path adapter at the clicked position.
        final File file = new File(this.manager.pathAdapter.getItem(position).toString());

        // when recursively selecting directories then jump to the first entry within that directory
        if (this.manager.isRecursive()) {
            final String dirName = file.getAbsolutePath();
            final List entries = this.manager.getEntries();
            final int size = entries.size();
            int index = 0;

            for (; index < size; ++index) {
                // First entry within the directory, e.g. /sdcard/music matches /sdcard/music/a.mp3.
                if (((String) entries.get(index)).startsWith(dirName + File.separator)) {
                    break;
                }
            }
            // Without a match the file list jumps to the top.
            if (index >= size) {
                index = 0;
            }
            this.view.fileList.setSelection(index);
        } else {
            // load the file or directory
            this.manager.setPath(file.getAbsolutePath());
        }

        // mark the selected item; the list has child views for its visible rows only, a row out of
        // sight gets its icon from the adapter when it is shown again
        try {
            ((FileItemView) this.view.directoryList.getChildAt(this.manager.pathAdapter.getSelectedPosition() - this.view.directoryList.getFirstVisiblePosition())).iconView.setImageResource(this.manager.getHalfOpenFolderIconId());
        } catch (Exception e) {
        }
        ((FileItemView) clickedView).iconView.setImageResource(this.manager.getFolderIconId());
        // Updated only after the icons are swapped, so the lookup above still finds the previously
        // selected row.
        this.manager.pathAdapter.setSelectedPosition(position);
    }
}
