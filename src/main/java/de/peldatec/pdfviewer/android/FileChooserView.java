package de.peldatec.pdfviewer.android;

import android.content.Context;
import android.content.SharedPreferences;

import de.peldatec.common.android.FileManager.FileManagerView;

import java.io.File;

final class FileChooserView extends FileManagerView {

    private PDFFilePicker picker;

    /**
     * Create a new FileChooserView
     *
     * @param picker PDFFilePicker parent activity
     * @param context context
     */
    public FileChooserView(PDFFilePicker picker, Context context) {
        super(context);
        this.picker = picker;
    }

    /**
     * Remember the directory of the selected file and open the file
     * @see FileManagerView#onPathChanged(java.lang.String)
     */
    @Override
    public void onPathChanged(final String path) {
        // The parent directory is stored before the document is opened, so it is kept even if
        // opening fails.
        SharedPreferences.Editor editor = this.picker.getSharedPrefs().edit();
        editor.putString("FileSearchStartDir", new File(path).getParent());
        editor.commit();

        this.picker.openDocument(path);
    }
}
