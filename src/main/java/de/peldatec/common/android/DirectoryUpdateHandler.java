package de.peldatec.common.android;

import android.os.Handler;
import android.os.Message;

import java.util.Collection;

/**
 * Passes items received via messages to the entry adapter
 */
final class DirectoryUpdateHandler extends Handler {

    /**
     * refer to the file manager
     */
    private FileManager manager;

    /**
     * Create a new <code>DirectoryUpdateHandler</code>.
     * @param manager   refer to the file manager
     */
    DirectoryUpdateHandler(final FileManager manager) {
        this.manager = manager;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public final void handleMessage(final Message msg) {
        // A String adds one entry to entryAdapter, a Collection adds all of its entries, and
        // REFRESH_MARKER (compared by identity) clears the list. Anything else is ignored. The
        // adapter is changed on the handler's thread, not on the sender's.
        if (msg.obj instanceof String) {
            this.manager.entryAdapter.addItem(msg.obj.toString());
        } else if (msg.obj instanceof Collection) {
            this.manager.entryAdapter.addItems((Collection) msg.obj);
        } else if (msg.obj == FileManager.REFRESH_MARKER) {
            this.manager.entryAdapter.clearItems();
        }
    }
}
