/*
 * Supplies and switches the three tabs of the file picker: "files", "recent" and "favourites".
 * createTabContent builds a FileChooserView over a new PdfFileManager kept in the picker,
 * registers its list for the context menu and fills it. selectTab, reached from TabChangeListener,
 * refreshes an existing tab and points picker.fileSearch at its manager.
 */
package de.peldatec.pdfviewer.android;

import android.view.View;
import android.widget.TabHost;

final class FilePickerTabFactory implements TabHost.TabContentFactory {

    private PDFFilePicker picker;
    /**
     * Tag of the tab last built or selected; it is null at first, so the first selectTab call
     * never matches it.
     */
    private String currentTab;

    /**
     * Create a new FilePickerTabFactory
     *
     * @param fp file picker with the three views
     */
    FilePickerTabFactory(PDFFilePicker fp) {
        this.picker = fp;
        this.currentTab = null;
    }

    /**
     * Select a certain view in a tab
     *
     * @param tag one of "files", "recent" or "favourites"
     */
    public void selectTab(String tag) {
        // Re-selecting the current tag does nothing, so a tab just built by createTabContent is
        // not refreshed a second time.
        if (!tag.equals(this.currentTab)) {
            this.currentTab = tag;
            if ("files".equals(tag)) {
                this.picker.refreshFileBrowser();
                this.picker.fileSearch = this.picker.fileBrowser;
            } else if ("recent".equals(tag)) {
                this.picker.refreshRecentDocuments();
                this.picker.fileSearch = this.picker.recentDocuments;
            } else if ("favourites".equals(tag)) {
                this.picker.refreshFavourites();
                this.picker.fileSearch = this.picker.favouriteDocuments;
            }
        }
    }

    /**
     * @see android.widget.TabHost.TabContentFactory#createTabContent(String tag)
     */
    @Override
    public View createTabContent(final String tag) {
        View result = null;

        // Recorded before building so that a selectTab for this same tag right after is skipped.
        this.currentTab = tag;
        if ("files".equals(tag)) {
            final FileChooserView fmv = new FileChooserView(this.picker, this.picker);

            // Kept on the picker so that selectTab and the refresh methods can reach this manager
            // later; fileSearch follows the tab being shown.
            this.picker.fileBrowser = new PdfFileManager(this.picker);
            this.picker.fileSearch = this.picker.fileBrowser;
            
            fmv.setFileManager(this.picker.fileBrowser);
            this.picker.registerForContextMenu(fmv.getFileList());
            this.picker.refreshFileBrowser();
            result = fmv;
        } else if ("recent".equals(tag)) {
            final FileChooserView fmv = new FileChooserView(this.picker, this.picker);

            this.picker.recentDocuments = new PdfFileManager(this.picker);
            this.picker.fileSearch = this.picker.recentDocuments;
            
            fmv.setFileManager(this.picker.recentDocuments);
            this.picker.registerForContextMenu(fmv.getFileList());
            this.picker.refreshRecentDocuments();
            result = fmv;
        } else if ("favourites".equals(tag)) {
            final FileChooserView fmv = new FileChooserView(this.picker, this.picker);

            this.picker.favouriteDocuments = new PdfFileManager(this.picker);
            this.picker.fileSearch = this.picker.favouriteDocuments;
            
            fmv.setFileManager(this.picker.favouriteDocuments);
            this.picker.registerForContextMenu(fmv.getFileList());
            this.picker.refreshFavourites();
            result = fmv;
        } else {
            // Only the three tags above have content; any other tag fails here.
            throw new IllegalArgumentException("Unknown tab name: " + tag + "!");
        }

        return result;
    }
}
