package de.peldatec.common.android;

import android.os.Handler;
import android.os.Message;

import java.util.Collection;

/**
 * Passes items received via messages to the file list adapter
 */
final class DirectoryListUpdateHandler extends Handler {

    /**
     * refer to the file manager
     */
    private FileManager manager;

    /**
     * Create a new <code>DirectoryListUpdateHandler</code>.
     * @param manager   refer to the file manager
     */
    DirectoryListUpdateHandler(final FileManager manager) {
        this.manager = manager;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public final void handleMessage(final Message msg) {
        // A String adds one entry to pathAdapter, a Collection adds all of its entries, and
        // REFRESH_MARKER (compared by identity) clears the list. Anything else is ignored. The
        // adapter is changed on the handler's thread, not on the sender's.
        if (msg.obj instanceof String) {
            this.manager.pathAdapter.addItem(msg.obj.toString());
        } else if (msg.obj instanceof Collection) {
            this.manager.pathAdapter.addItems((Collection) msg.obj);
        } else if (msg.obj == FileManager.REFRESH_MARKER) {
            this.manager.pathAdapter.clearItems();
        }
    }
}
