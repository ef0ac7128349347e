package de.peldatec.pdfviewer.android;

import de.peldatec.common.android.DialogHelper;

/**
 * Notifies the user about an error encountered during document rendering.
 */
final class DocumentErrorNotifier implements Runnable {

    private PDFViewer viewer;
    private int status;
    private String errorMessage;

    /**
     * Creates a new notifier
     * 
     * @param viewer	the PDF viewer application to call
     * @param status	status code
     * @param errorMessage	error message to show
     */
    DocumentErrorNotifier(final PDFViewer viewer, final int status, final String errorMessage) {
        this.viewer = viewer;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /**
     * Shows a dialog which informs about an error
     */
    public final void run() {
        // The logCode status shows the generic render error; any other status shows the given
        // message after msg_messageWas.
        if (status == PDFViewer.logCode) {
            DialogHelper.showErrorDialog(viewer, viewer.getResourceString("msg_couldNotRenderPage"));
        } else {
            DialogHelper.showInfoDialog(viewer, viewer.getResourceString("title_error"), viewer.getResourceString("msg_messageWas") + errorMessage);
        }
    }
}
