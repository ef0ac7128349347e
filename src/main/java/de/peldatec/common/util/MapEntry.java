package de.peldatec.common.util;

import java.util.Map;

/**
 * A single entry of a map. Access to domain data is only provided through
 * the methods defined in the Entry interface.
 * 
 */
final class MapEntry implements Map.Entry {
    // domain data
    private final Object    key;
    /**
     * Not final, so setValue can replace the value; the key stays fixed for the entry's lifetime.
     */
    private Object          value;


    public MapEntry(final Object key, final Object value) {
        this.key = key;
        this.value = value;
    }
    

    public final Object getKey() {
        return this.key;
    }

    public final Object getValue() {
        return this.value;
    }

    /**
     * Returns the previous value, as the Map.Entry contract requires.
     */
    public final Object setValue(final Object value) {
        final Object oldValue = this.value;

        this.value = value;

        return oldValue;
    }

}
