package de.peldatec.common.android;

import java.io.File;

/**
 * Loads the contents of a directory in the separate thread
 */
final class FileLoaderThread extends Thread {

    /**
     * refer to the file manager
     */
    private FileManager manager;
    /**
     * path that will be loaded
     */
    private String path;

    /**
     * Create a new <code>FileLoaderThread</code>.
     * @param manager   refer to the file manager
     * @param path      path name of the directory to load
     */
    FileLoaderThread(final FileManager manager, final String path) {
        this.manager = manager;
        this.path = path;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public final void run() {
        // load the selected directory
        try {
            // This runs on the worker thread.
            this.manager.loadDirectory(new File(this.path));
        } catch (Throwable e) {
            // Throwable is caught, so errors are also only logged together with the path; the
            // thread then ends without rethrowing.
            this.manager.logError(this.path, e);
        }
    }
}
