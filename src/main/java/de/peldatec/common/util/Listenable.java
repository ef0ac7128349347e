package de.peldatec.common.util;

/**
 * Interface for objects which pass change events to registered listeners.
 * Events are only passed on while the pending flag is set, see setPending().
 *
 */
public interface Listenable {

    /**
     * Adds a listener to this Listenable
     *
     * @param   listener listener to add
     */
    public void addListener(final Callback listener);

    /**
     * Removes the given listener from this Listenable
     *
     * @param   listener listener to remove
     */
    public void removeListener(final Callback listener);

    /**
     * Fires a change event to all listeners registered via addListener()
     * 
     * @param   o   object to pass to the listeners
     */
    public void fireChange(final Object o);

    /**
     * Sets whether we should propagate change notifications to our callbacks
     * @param   isPending   true to notify listeners, otherwise false
     */
    public void setPending(final boolean isPending);

}
