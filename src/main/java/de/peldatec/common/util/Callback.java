package de.peldatec.common.util;

/**
 * Receives change events, e.g. from a Listenable.
 *
 */
public interface Callback {

    /**
     * Called when the observed object changed
     *
     * @param   o   object describing the change
     */
    public void onChange(final Object o);
}
