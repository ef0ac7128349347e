package de.peldatec.common.android;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides file and directory entries for the file manager,
 * including the parent directories of the added entries
 */
final class FileListAdapter extends BaseAdapter {

    /**
     * collection of file and directory names presented by this adapter
     */
    final Set items = Collections.synchronizedSet(new TreeSet());
    /**
     * refer to the owner of this adapter
     */
    private FileManager manager;
    /**
     * current position of the cursor
     */
    private int selectedPosition = 0;

    /**
     * Create a new <code>FileListAdapter</code>.
     * @param owner display owner
     */
    FileListAdapter(final FileManager owner) {
        // Items live in a TreeSet, so they are sorted by path string and duplicates are dropped.
        // The set is synchronized, and iterating it requires holding its lock.
        this.manager = owner;
    }

    /**
     * Clear the list of item names
     */
    public final void clearItems() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Add some items to display
     */
    public final void addItems(final Collection items) {
        boolean updated = false;

        for (Iterator i = items.iterator(); i.hasNext();) {
            final String item = (String) i.next();

            // Parents are added only for newly added items. Each parent goes through addItem,
            // which walks further up and notifies on its own.
            if (this.items.add(item)) {
                this.addWithParents(item);
                updated = true;
            }
        }

        if (updated) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Add an item to display
     */
    public final void addItem(final String item) {
        if (this.items.add(item)) {
            this.addWithParents(item);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Add the parent directory of an item unless it is already present
     * or the item is the external storage directory.
     * @param item  item name
     */
    private void addWithParents(final String item) {
        final File file = new File(item);
        final String parentPath = file.getParent();

        // The walk stops at the root, at a parent already present, or at the external storage
        // directory itself. E.g. with /mnt/sdcard as external storage, /mnt/sdcard/a/b.txt adds
        // /mnt/sdcard/a and /mnt/sdcard, but not /mnt.
        if (parentPath != null && !this.items.contains(parentPath) && !file.equals(Environment.getExternalStorageDirectory())) {
            this.addItem(parentPath);
        }
    }

    /**
     * Remove an item section from the items list
     */
    public final void removeItem(final String item) {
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
            // Callers get the live backing set; they must synchronize on it while iterating.
            return this.items;
        }
    }

    /**
     * Get the current cursor position
     * @return  position of the cursor
     */
    public final int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Set the cursor position to the item at a specific position
     * @param position  new position of the cursor
     */
    public final void setSelectedPosition(final int position) {
        // Stored as given, with no range check.
        this.selectedPosition = position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final FileItemView result;

        if (convertView != null && convertView instanceof FileItemView) {
            result = (FileItemView) convertView;
        } else {
            result = new FileItemView(this.manager, this.manager.context);
        }
        // Only the row at the selected position is drawn as selected.
        result.showItem((String) this.getItem(position), position == this.selectedPosition);

        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#areAllItemsEnabled()
     */
    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#isEnabled(int)
     */
    @Override
    public final boolean isEnabled(final int position) {
        return true;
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
        // Ids are positions, so an id refers to a different path once an insertion shifts the
        // sorted order.
        return position;
    }
}
