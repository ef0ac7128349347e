package de.peldatec.common.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Displays a file or directory in the file selection dialog
 */
final class FileRowView extends LinearLayout {

    /**
     * refer to the owner of this adapter
     */
    private FileManager manager;
    /**
     * view for the column containing the path
     */
    private final TextView pathLabel;
    /**
     * view for the column containing the icon
     */
    private final ImageView iconView;
    /**
     * view for the column containing the name of the file or directory
     */
    private final TextView nameLabel;
    /**
     * view for the column containing the file size
     */
    private final TextView sizeLabel;

    /**
     * Create a new <code>FileRowView</code>.
     * The child views are created here once and reused for each entry.
     * @param owner display owner
     * @param context    the <code>Context</code> within which this row is to be created
     */
    public FileRowView(final FileManager owner, final Context context) {
        super(context);
        this.manager = owner;
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        this.iconView = new ImageView(context);
        // MATRIX scale type lets the scaling matrix set in showEntry take effect.
        this.iconView.setScaleType(ImageView.ScaleType.MATRIX);

        this.pathLabel = new TextView(context);
        this.pathLabel.setBackgroundColor(Color.BLACK);
        this.pathLabel.setTextColor(Color.WHITE);

        this.nameLabel = new TextView(context);
        this.sizeLabel = new TextView(context);
    }

    /**
     * Set the data to be displayed
     * @param entry     the filename or directory
     * @param position  position of this entry in the list
     */
    public final void showEntry(final String entry, final int position) {
        // remove previous views
        this.removeAllViews();

        // choose the icon for the entry
        final File file = new File(entry);

        if (position == 0 && "..".equals(entry)) {
            iconView.setImageResource(this.manager.getParentIconId());
        } else {
            iconView.setImageResource(FileManager.isDirectoryFile(file) ? this.manager.getFolderIconId() : this.manager.getFileIconId());
        }

        // make the icon a bit smaller
        final Matrix matrix = new Matrix();
        // Pixels per dp, e.g. 1.5 on a 240 dpi screen.
        final float pixelDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
        final int origWidth = this.iconView.getDrawable().getIntrinsicWidth(), origHeight = this.iconView.getDrawable().getIntrinsicHeight();
        // E.g. density 1.5 and a 48 px icon give 60 / 48 = 1.25. The width uses the same factor,
        // which keeps the aspect ratio.
        final float scale = 40 * pixelDensity / origHeight; // icons will now have a height of 40dp

        matrix.setScale(scale, scale);
        this.iconView.setImageMatrix(matrix);

        // always provide a 4dp separation between lines
        this.setPadding(0, (int) (4 * pixelDensity), 0, (int) (4 * pixelDensity));

        // display a name in the name label without a path prefix
        if (this.manager.isRecursive() && FileManager.isDirectoryFile(file)) {
            // when recursively selecting directories display the full path instead
            this.pathLabel.setText(entry);
            // Gravity is set in both branches because the row is reused for entries of either
            // kind.
            setGravity(Gravity.CENTER);

            this.addView(this.pathLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            // The leading space separates the name from the icon.
            this.nameLabel.setText(" " + file.getName());
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // View size matches the scaled icon, e.g. 48x48 at 1.25 gives 60x60.
            this.addView(this.iconView, new LinearLayout.LayoutParams((int) (origWidth * scale), (int) (origHeight * scale)));
            this.addView(this.nameLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // on wide enough screens add a column with the file size
            if (this.manager.screenSize != null && this.manager.screenSize.x >= 400) {
                // Entries that no longer exist get no size column.
                if (file.exists()) {
                    final long size = file.length();
                    // Decimal units with one decimal place, e.g. 999 gives "999 B", 1234 gives
                    // "1.2 KB" and 2500000 gives "2.5 MB".
                    final String formattedSize = size < 1000 ? Long.toString(size) + " B" : size < 1000000 ? Math.round(size / 100f) / 10f + " KB" : Math.round(size / 100000f) / 10f + " MB";

                    this.sizeLabel.setText(formattedSize);
                    this.sizeLabel.setGravity(Gravity.RIGHT);

                    this.addView(this.sizeLabel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }
}
