package de.peldatec.pdfviewer.android;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Go to the entered page number when the user clicked the OK button
 */
final class PageNumberClickListener implements DialogInterface.OnClickListener {

    private PDFViewer viewer;
    private EditText pageInput;

    PageNumberClickListener(final PDFViewer viewer, final EditText pageInput) {
        this.viewer = viewer;
        this.pageInput = pageInput;
    }

    /**
     * Called when the user clicked the OK button
     * 
     * @param dialog	dialog to close
     * @param clickId	ID of click action
     */
    public final void onClick(final DialogInterface dialog, final int clickId) {
        final String pageNo = pageInput.getText().toString();

        // An empty or non-numeric entry makes parseInt throw and is reported through showError;
        // the current page is already in the history by then.
        try {
            // push current page to history before jumping to a new page
            viewer.addToHistory(viewer.pageNo);

            viewer.setPageNo(Integer.parseInt(pageNo));
            viewer.updatePageView();
        } catch (final Throwable e) {
            viewer.showError(e);
        }
    }
}
