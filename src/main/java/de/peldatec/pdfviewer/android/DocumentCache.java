package de.peldatec.pdfviewer.android;

import android.os.Parcel;
import android.os.Parcelable;

import de.peldatec.pdfviewer.pdf.PageResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>Stores page results for a much faster access.</p>
 *
 *
 */
public final class DocumentCache {

    /**
     * hold cache entries in memory as long as no write process completes
     */
    final Map memory = new Hashtable();
    /**
     * File directory to use to store the cache data
     */
    private final File directory;

    /**
     * Create a new DocumentCache
     *
     * @param cacheDir directory to use for the cache
     */
    public DocumentCache(File cacheDir) {
        this.directory = cacheDir;
    }

    /**
     * Gets the File for a certain key, i.e. the file representing a cache entry
     *
     * @param key key of the cache entry
     * @return File for the cache entry - this file might not exist yet
     */
    private File cacheFile(final Object key) {
        // The file name is the decimal hash code of key.toString(). Keys whose strings have equal
        // hash codes map to the same file.
        return new File(this.directory, Integer.toString(key.toString().hashCode()));
    }

    /**
     * Check if a key is cached
     *
     * @param key key to check
     * @return true if the key exists in the cache, else false
     */
    public boolean isCached(final Object key) {
        // The memory map holds entries whose file may not be written yet; either place counts as
        // cached.
        return this.memory.containsKey(key.toString()) || this.cacheFile(key).exists();
    }

    /**
     * Write a certain key of the cache from a byte array.
     *
     * @param key key to write to
     * @param data byte array with the data to store for this cache entry
     */
    public void writeBytes(final String key, final byte[] data) {
        final File cacheFile = this.cacheFile(key);

        // The file is registered for deletion when the VM exits normally.
        cacheFile.deleteOnExit();
        try {
            // On an IOException the partly written file is deleted, so no truncated entry remains.
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(cacheFile));

            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // in case of an error delete the cache entry
            cacheFile.delete();
        }
    }

    /**
     * Writes a cache entry
     *
     * @param key used for this cache entry
     * @param pageData data to cache
     */
    public void put(final String key, final PageResult pageData) {
        // Pages marked with HadErrors are never cached.
        if (!pageData.hasAttribute("HadErrors")) {
            // The memory entry answers get() until CacheWriteThread has written the file and
            // removes it.
            this.memory.put(key, pageData);
            new CacheWriteThread(this, key, pageData).start();
        }
    }

    /**
     * Read the data for a cache entry into a byte array
     *
     * @param key key to lookup in the cache
     * @return byte array with the data or null if an error occurred
     */
    public byte[] readBytes(final String key) {
        final File cacheFile = this.cacheFile(key);
        byte[] result = null;

        try {
            final InputStream in = new BufferedInputStream(new FileInputStream(cacheFile));
            final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];

            // Copies 1024 bytes at a time until read returns 0 or -1.
            for (int bytesRead; (bytesRead = in.read(buffer)) > 0; tmp.write(buffer, 0, bytesRead));
            in.close();
            result = tmp.toByteArray();
        } catch (IOException e) {
            // ignore
        }

        return result;
    }

    /**
     * Reads a cache entry
     *
     * @param key key to lookup
     * @return cache result
     */
    public Parcelable get(final String key) {
        // Memory is checked first because the file may still be in progress.
        Parcelable result = (Parcelable) this.memory.get(key);

        // If the file is missing or unreadable, readBytes returns null. The resulting exception is
        // caught and get returns null.
        if (result == null) {
            try {
                final byte[] serialized = this.readBytes(key);
                final Parcel p = Parcel.obtain();

                p.unmarshall(serialized, 0, serialized.length);
                p.setDataPosition(0);
                // This class's loader resolves the class name stored by writeParcelable.
                result = p.readParcelable(this.getClass().getClassLoader());
                p.recycle();
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }

    /**
     * Clear memory cache effectively reducing the used memory.
     */
    public void clear() {
        // Only memory entries are dropped. Files already written stay, so isCached and get still
        // find those pages.
        this.memory.clear();
    }
}
