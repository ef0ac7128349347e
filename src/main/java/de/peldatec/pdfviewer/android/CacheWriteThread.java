package de.peldatec.pdfviewer.android;

import android.os.Parcel;

import de.peldatec.common.util.Callback;
import de.peldatec.pdfviewer.pdf.PageResult;

/**
 * Process to write cache entries to the cache on the file system
 *
 *
 */
final class CacheWriteThread extends Thread {

    private DocumentCache cache;
    private String key;
    private PageResult result;
    private Callback listener;

    /**
     * Create a new CacheWriteThread
     *
     * @param cache DocumentCache to store the result to
     * @param key cache key to write to
     * @param result page result to write
     */
    CacheWriteThread(DocumentCache cache, String key, PageResult result) {
        this.cache = cache;
        this.key = key;
        this.result = result;
        this.listener = null;
    }

    /**
     * Write the cache entries
     */
    public void run() {
        // make sure the cache entry is active until the cache file exists
        try {
            final Parcel p = Parcel.obtain();

            // writeParcelable stores the class name with the data so DocumentCache.get can rebuild
            // it with readParcelable.
            p.writeParcelable(this.result, 0);
            this.cache.writeBytes(this.key, p.marshall());
            p.recycle();
        } catch (Throwable t) {
            // ignore any errors when writing to disk
        }
        // Removed after the write attempt, whether or not it succeeded. After a failed write the
        // entry is neither in memory nor on disk.
        this.cache.memory.remove(this.key);
        // This constructor leaves the listener null, so no callback happens unless it is set.
        if (this.listener != null) {
            this.listener.onChange(this.result);
        }
    }
}
