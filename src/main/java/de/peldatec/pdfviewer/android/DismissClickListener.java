package de.peldatec.pdfviewer.android;

import android.content.DialogInterface;

/**
 * Listens to the dismiss action on a dialog
 */
final class DismissClickListener implements DialogInterface.OnClickListener {

    private PDFViewer viewer;

    DismissClickListener(final PDFViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Dismisses the dialog
     * @param dialog	dialog to dismiss
     * @param clickId	ID of click that was performed on the dialog
     */
    public final void onClick(final DialogInterface dialog, final int clickId) {
        // Only closes the dialog, whichever button was clicked.
        dialog.dismiss();
    }
}
