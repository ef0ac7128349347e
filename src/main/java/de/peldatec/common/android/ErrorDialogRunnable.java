/*
 * Carries an error message in a Runnable so it can be posted to the UI thread, where it opens an
 * error dialog on the failing FileManager's context.
 */
package de.peldatec.common.android;

import android.app.Activity;

/**
 * Shows an error dialog on the UI thread, e.g. if a directory could not be read
 */
final class ErrorDialogRunnable implements Runnable {

    /**
     * the file manager which failed
     */
    private final FileManager manager;
    /**
     * message to show
     */
    private final String message;

    ErrorDialogRunnable(final FileManager manager, final String message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public final void run() {
        // manager.context must be an Activity for this cast, and showErrorDialog further needs it
        // to be an ActivityExt.
        DialogHelper.showErrorDialog((Activity) this.manager.context, this.message);
    }
}
