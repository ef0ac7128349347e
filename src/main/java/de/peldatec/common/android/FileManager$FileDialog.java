package de.peldatec.common.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

/**
 * An activity asking the user to choose a file
 * 
 */
public abstract class FileManager$FileDialog extends ListActivityExt {
    private FileManager    manager = null;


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
