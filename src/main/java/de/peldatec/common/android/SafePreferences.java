package de.peldatec.common.android;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Encapsulates a <code>SharedPreferences</code> object and takes of damaged values, i.e.
 * invalid preferences that contain values of the wrong type
 */
public final class SafePreferences implements SharedPreferences {

    final private SharedPreferences delegate;

    /**
     * Create a new <code>SafePreferences</code>
     * @param delegate the object to delegate calls to
     */
    public SafePreferences(final SharedPreferences delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Map getAll() {
        return this.delegate.getAll();
    }

    @Override
    public final String getString(final String key, final String defValue) {
        return this.delegate.getString(key, defValue);
    }

    @Override
    public final int getInt(final String key, final int defValue) {
        int result;

        try {
            result = this.delegate.getInt(key, defValue);
        } catch (ClassCastException e) {
            // Fallback for values stored as strings, e.g. "5" gives 5. A non-numeric string throws
            // NumberFormatException, and a value of another type throws again from getString.
            result = Integer.valueOf(this.delegate.getString(key, Integer.toString(defValue)));
        }

        return result;
    }

    @Override
    public final long getLong(final String key, final long defValue) {
        long result;

        try {
            result = this.delegate.getLong(key, defValue);
        } catch (ClassCastException e) {
            // Same fallback as getInt: only string values are parsed, and the default is formatted
            // so that it parses back.
            result = Long.valueOf(this.delegate.getString(key, Long.toString(defValue)));
        }

        return result;
    }

    @Override
    public final float getFloat(final String key, final float defValue) {
        float result;

        try {
            result = this.delegate.getFloat(key, defValue);
        } catch (ClassCastException e) {
            // Same fallback as getInt, parsed with Float.valueOf.
            result = Float.valueOf(this.delegate.getString(key, Float.toString(defValue)));
        }

        return result;
    }

    @Override
    public final boolean getBoolean(final String key, final boolean defValue) {
        // Not guarded: a value of another type makes this throw ClassCastException.
        return this.delegate.getBoolean(key, defValue);
    }

    @Override
    public final boolean contains(final String key) {
        return this.delegate.contains(key);
    }

    @Override
    public final SharedPreferences.Editor edit() {
        // Writes go straight to the delegate, so nothing here stops a value of the wrong type from
        // being stored.
        return this.delegate.edit();
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getStringSet(java.lang.String, java.util.Set)
     */
    @Override
    public final Set getStringSet(final String key, final Set defValues) {
        Set result = null;

        // invoke in Reflection mode if target system supports that
        try {
            // Looked up by reflection with the declared parameter types. Any failure, such as a
            // release without getStringSet, yields null rather than defValues.
            result = (Set) this.delegate.getClass().getMethod("getStringSet", new Class[]{String.class, Set.class}).invoke(this.delegate, new Object[]{key, defValues});
        } catch (Exception e) {
        }

        return result;
    }
}
