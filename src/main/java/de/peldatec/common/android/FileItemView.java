/*
 * One row of the path list: a horizontal LinearLayout, centred vertically, with an icon followed
 * by a path label. The owning FileManager supplies the icon resource ids. showItem shows the
 * folder icon for the selected path and the half-open folder icon for any other path. A row is
 * built once and showItem can be called again to show another path.
 */
package de.peldatec.common.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Displays a path containing matching files in the list of paths
 */
final class FileItemView extends LinearLayout {

    /**
     * refer to the owner of this view
     */
    private FileManager manager;
    /**
     * view for the column containing the icon, marks the selected path
     */
    final ImageView iconView;
    /**
     * view for the column containing the path
     */
    private final TextView pathLabel;

    /**
     * Create a new <code>FileItemView</code>.
     * @param owner display owner
     * @param context    the <code>Context</code> within which this row is to be created
     */
    public FileItemView(final FileManager owner, final Context context) {
        super(context);
        this.manager = owner;
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        this.iconView = new ImageView(context);
        this.pathLabel = new TextView(context);
        // The order of addView sets the column order, so the icon stays left of the label.
        addView(this.iconView);
        addView(this.pathLabel);
    }

    /**
     * Set the path to be displayed
     * @param path      the path
     * @param selected  is this the selected path?
     */
    public final void showItem(final String path, final boolean selected) {
        this.iconView.setImageResource(selected ? this.manager.getFolderIconId() : this.manager.getHalfOpenFolderIconId());
        // The leading space keeps the text from touching the icon.
        this.pathLabel.setText(" " + path);
    }
}
