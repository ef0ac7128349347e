package de.peldatec.common.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides the files and directories shown in the file selection dialog
 */
final class FileSelectionAdapter extends BaseAdapter {

    /**
     * collection of file and directory names presented by this adapter
     */
    final Set items = Collections.synchronizedSet(new TreeSet(new Comparator() {
        public int compare(final Object a, final Object b) {
            return sortKey((String) a).compareTo(sortKey((String) b));
        }
    }));
    /**
     * items that shall not be selectable
     */
    private final Set disabledItems = Collections.synchronizedSet(new HashSet());
    /**
     * refer to the owner of this adapter
     */
    private FileManager manager;

    /**
     * Create a new <code>FileSelectionAdapter</code>.
     * @param owner display owner
     */
    FileSelectionAdapter(final FileManager owner) {
        this.manager = owner;
    }

    /**
     * Clear the list of item names
     */
    public final void clearItems() {
        this.items.clear();
        this.disabledItems.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Add some items to display
     */
    public final void addItems(final Collection items) {
        // Unlike addItem, bulk-added entries are not checked for being directories, so they stay
        // enabled.
        if (this.items.addAll(items)) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Add an item to display
     */
    public final void addItem(final String item) {
        // In recursive mode, directory rows act as headers that cannot be clicked.
        if (this.manager.isRecursive() && FileManager.isDirectoryFile(new File(item))) {
            // when selecting a directory in recursive mode then the directory shall not be selectable
            this.disabledItems.add(item);
        }
        if (this.items.add(item)) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * In recursive mode a file sorts right after the heading of its own directory, before the headings of
     * its subdirectories; otherwise items sort by path.
     */
    private String sortKey(final String item) {
        final String parent = new File(item).getParent();

        return this.manager.isRecursive() && parent != null && !this.disabledItems.contains(item) ? parent + '\0' + item : item;
    }

    /**
     * Remove an item section from the items list
     */
    public final void removeItem(final String item) {
        // disabledItems is left untouched here, so a path that is added again keeps its disabled state.
        if (this.items.remove(item)) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Get all loaded directory items
     * @return  synchronized access to all loaded items
     */
    public final Collection getItems() {
        synchronized (this.items) {
            return this.items;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final FileRowView result;

        if (convertView != null && convertView instanceof FileRowView) {
            result = (FileRowView) convertView;
        } else {
            result = new FileRowView(this.manager, this.manager.context);
        }
        // The position is passed so that a ".." entry in row 0 gets its own icon.
        result.showEntry((String) this.getItem(position), position);

        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#areAllItemsEnabled()
     */
    @Override
    public final boolean areAllItemsEnabled() {
        // In recursive mode some rows may be disabled, so the list must ask isEnabled for each
        // row.
        return !this.manager.isRecursive();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#isEnabled(int)
     */
    @Override
    public final boolean isEnabled(final int position) {
        boolean enabled = false;

        try {
            // A failure leaves the row disabled. An out-of-range position yields "", which is not
            // in the set, so it counts as enabled.
            enabled = !this.disabledItems.contains((String) this.getItem(position));
        } catch (Exception e) {
        }
        return enabled;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public final int getCount() {
        return this.items.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public final Object getItem(final int position) {
        synchronized (this.items) {
            final Iterator i = this.items.iterator();

            // Linear walk to the position. A position past the end yields "".
            for (int n = 0; n < position && i.hasNext(); ++n) {
                i.next();
            }

            return i.hasNext() ? (String) i.next() : "";
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public final long getItemId(int position) {
        // Ids are positions and change whenever an insertion shifts the sorted order.
        return position;
    }
}
