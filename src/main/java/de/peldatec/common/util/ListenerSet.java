package de.peldatec.common.util;

import java.util.Vector;

/**
 * A set of listeners for an object which can be observed.
 * Change events are passed to the listeners only while the pending flag is set,
 * the flag is reset after each event that has been passed on.
 * 
 */
public final class ListenerSet implements Listenable {
    // dynamic list of listeners
    private final Vector    listeners = new Vector();
    /**
     * The flag starts false, so fireChange does nothing until setPending(true) is called.
     */
    private boolean         pending = false;
    // object to commit an event for
    private final Object    self = this;


    public final void addListener(final Callback listener) {
        // Duplicates are skipped, so each listener is notified once per event.
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public final void removeListener(final Callback listener) {
        this.listeners.removeElement(listener);
    }

    public final void fireChange(final Object o) {
        // The flag is cleared only after every listener has run. An exception thrown by a listener
        // leaves it set.
        if (this.pending) {
            // notify all listeners, from a copy, so that a listener may remove itself meanwhile
            final Object[] current = this.listeners.toArray();

            for (int i = 0, l = current.length; i < l; ++i) {
                final Callback listener = (Callback)current[i];

                listener.onChange(o);
            }

            // remove the pending flag, the event has been committed to all listeners
            this.pending = false;
        }
    }

    public final void setPending(final boolean isPending) {
        this.pending = isPending;
    }

}
