package de.peldatec.common.util;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * SoftCache provides the same methods as a Map, but uses SoftReferences to keep the stored objects in memory.
 * 
 */
public final class SoftCache {
    // entries stored by this map
    private final Set   entries = new HashSet();
    /**
     * Both counters are raised on every get, including the gets made by put and containsKey.
     */
    private int         lookups = 0, hits = 0;

    
    /**
     * Adds a new entry to this cache.
     * Any old entry with the same key is first evicted from the cache.
     * 
     * @param   key     key to the entry
     * @param   value   value of the entry
     * @return          old value that has been replaced, null if no old value is known
     */
    public final Object put(final Object key, final Object value) {
        // Locking the set makes get, evict and add one step. The nested synchronized blocks in get
        // and evict reacquire the same monitor, which Java allows.
        synchronized (this.entries) {
            // remember the existing value
            final Object    oldValue = get(key);

            // evict any existing value with this key
            evict(key);

            // add the value under the given key
            this.entries.add(new SoftReference(new MapEntry(key, value)));

            return oldValue;
        }
    }
    
    /**
     * Gets the value under the given key
     * 
     * @param   key     key
     * @return          value, null if no value is found for this key
     */
    public final Object get(final Object key) {
        synchronized (this.entries) {
            ++this.lookups;
            
            for (final Iterator i = this.entries.iterator(); i.hasNext(); ) {
                // A SoftReference returns null once the GC has cleared its entry.
                final Map.Entry entry = (Map.Entry)((SoftReference)i.next()).get();

                // Cleared references are removed during the scan, but only those met before a
                // match.
                if (entry == null) {
                    // remove the value if it has been flushed by the GC
                    i.remove();
                } else if (entry.getKey().equals(key)) {
                    // Hits count only live entries whose key is equal to the one looked up.
                    ++this.hits;
                    return entry.getValue();
                }
            }

            // no entry found for this key
            return null;
        }
    }
    
    /**
     * Checks if the given key is contained in this cache
     * 
     * @param   key     key search for
     * @return          true if the key is contained in the cache
     */
    public final boolean containsKey(final Object key) {
        // A key stored with a null value is reported as absent.
        return this.get(key) != null;
    }
    
    /**
     * Evicts the data stored for a given key or an entry flushed by the GC
     * 
     * @param   key     key to the data to be deleted
     * @return          true if an entry has been removed
     */
    private boolean evict(final Object key) {
        synchronized (this.entries) {
            // evict any data stored for the key
            for (final Iterator i = this.entries.iterator(); i.hasNext(); ) {
                final Map.Entry entry = (Map.Entry)((SoftReference)i.next()).get();

                // The scan stops after the first removal, so one call removes at most one entry,
                // either a cleared one or a matching one.
                if (entry == null || entry.getKey().equals(key)) {
                    i.remove();
                    // This returns true even when only a GC-cleared entry was removed.
                    return true;
                }
            }

            return false;
        }
    }
    
}
