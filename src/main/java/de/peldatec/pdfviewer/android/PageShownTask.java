package de.peldatec.pdfviewer.android;

import android.media.MediaPlayer;

/**
 * Task submitted to the user interface thread to show the page data
 * 
 * 
 */
final class PageShownTask implements Runnable {

    private PDFViewer viewer;
    private int pageNumber;
    private String errorMessage;

    /**
     * Create a new PageShownTask
     * 
     * @param viewer	PDFViewer instance
     * @param currentPageNumber	page number of the page shown
     * @param notice	optional notice to show to the user
     */
    PageShownTask(PDFViewer viewer, int currentPageNumber, String notice) {
        this.viewer = viewer;
        this.pageNumber = currentPageNumber;
        this.errorMessage = notice;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // The page turn sound is on unless the preference turns it off. Any failure creating or
        // playing it is swallowed, so the page is still shown.
        if (this.viewer.getSharedPrefs().getBoolean("PlayPageFileSound", true)) {
            try {
                final MediaPlayer mp = MediaPlayer.create(this.viewer, this.viewer.getResourceId("turn_page", "raw"));
                
                mp.setVolume(0.1f, 0.1f);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(final MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            } catch (Exception e) {
                // ignore
            }
        }
        
        this.viewer.pageView.setDocument(this.viewer.currentPageData);
        // Without a pending translation the horizontal position is kept and the vertical one reset
        // to 0. A pending translation is used once, then cleared.
        if (this.viewer.pendingTranslation == null) {
        	this.viewer.pageView.setTranslation(this.viewer.pageView.getTranslation()[0], 0d);
        } else {
            this.viewer.pageView.setTranslation(this.viewer.pendingTranslation[0], this.viewer.pendingTranslation[1]);
            this.viewer.pendingTranslation = null;
        }
        this.viewer.setLoadingState(-1);
        this.viewer.setTitle(this.pageNumber + "/" + this.viewer.pageCount + " - " + this.viewer.docName);
        this.viewer.refreshControls();
        this.viewer.showHints();
        // The notice only appears when ErrorReporting is 2 or higher; the default of 1 hides it.
        if (this.errorMessage != null && this.viewer.getSharedPrefs().getInt("ErrorReporting", 1) >= 2) {
            this.viewer.showMessage(errorMessage, PDFViewer.logCode);
        }
        this.viewer.saveDocProperties();
    }
}
