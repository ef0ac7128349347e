package de.peldatec.common.android;

import android.content.DialogInterface;

/**
 * <p>
 * Allows to easily dismiss a dialog
 * </p>
 */
final class DismissOnClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Dismisses whichever button was pressed.
        dialog.dismiss();
    }
}
