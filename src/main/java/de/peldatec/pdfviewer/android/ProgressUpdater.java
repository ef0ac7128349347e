package de.peldatec.pdfviewer.android;

/**
 * Task submitted to the user interface thread to update the document loading progress
 * 
 * 
 */
final class ProgressUpdater implements Runnable {

    private PDFViewer viewer;
    private String message;
    private int progress;

    /**
     * Create a new ProgressUpdater
     * 
     * @param viewer	PDFViewer instance of the running application
     * @param message	name of the current loading step
     * @param progress	progress of this step
     */
    ProgressUpdater(PDFViewer viewer, String message, int progress) {
        this.viewer = viewer;
        this.message = message;
        this.progress = progress;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        final int offset;

        if (this.message != null) {
            final double factor;
            
            // Each loading step is weighted into one bar. With viewType 1, "Interpreting" at
            // progress 50 gives 0.6 * 50 + 40 = 70. Otherwise, "Parsing" at 40 gives 0.25 * 40 =
            // 10.
            switch (this.viewer.viewType) {
                case 1:
                    if (this.message.equals("Parsing")) {
                        factor = 0.4;
                        offset = 0;
                    } else if (this.message.equals("Interpreting")) {
                        factor = 0.6;
                        offset = 40;
                    } else {
                        factor = 1.0;
                        offset = 0;
                    }
                    break;
                default:
                    if (this.message.equals("Parsing")) {
                        factor = 0.25;
                        offset = 0;
                    } else if (this.message.equals("Interpreting")) {
                        factor = 0.75;
                        offset = 25;
                    } else {
                        factor = 1.0;
                        offset = 0;
                    }
                    break;
            }
            // The cast truncates before multiplying, so the state is a multiple of 100. For
            // example, 0.25 * 42 = 10.5 becomes 10 and then 1000.
            this.viewer.setLoadingState((int) (factor * this.progress + offset) * 100);
        } else {
            // Without a step name the progress is scaled as is, with no weighting.
            this.viewer.setLoadingState(this.progress * 100);
        }
    }
}
