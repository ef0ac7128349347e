/*
 * Runs the app's picker or viewer under Robolectric as a manual tool driven by system properties,
 * and provides waiting helpers that the other tests share. startViewer and waitForPage drive the
 * viewer through its lifecycle. They then alternate real sleeps, so background loader threads can
 * run, with main-looper idling, so the results those threads post are applied. waitForFiles does
 * the same for the picker's file loaders, and running finds those loaders by the class name of
 * live threads.
 */
package de.peldatec.pdfviewer.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric, the Android host here (not a test):
 * mvn -q test -Dtest=Launcher [-Dpdf=file.pdf] [-Dstorage=dir] [-Dshot=out.png]
 * Without -Dpdf the file picker starts (on -Dstorage as the device's external storage); with it the viewer opens
 * the file as the picker does.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // An absent or empty pdf property starts the picker instead of the viewer.
        final String pdf = System.getProperty("pdf");
        final Activity activity;

        if (pdf == null || pdf.isEmpty()) {
            final String storage = System.getProperty("storage");
            if (storage != null && !storage.isEmpty()) {
                // Must come before the picker is built, so that it lists this folder.
                ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
            }
            activity = Robolectric.buildActivity(PDFFilePicker.class).setup().get();
            // The lists printed below are only complete once the loaders are done.
            waitForFiles();
            final TabHost tabs = (TabHost) activity.findViewById(((PDFFilePicker) activity).getResourceId("tabhost", "id"));
            for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
                System.out.println("tab: " + ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
            }
            for (final Object entry : ((PDFFilePicker) activity).fileBrowser.getEntries()) {
                System.out.println("file: " + entry);
            }
        } else {
            final PDFViewer viewer = startViewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(pdf).getAbsoluteFile())));
            activity = viewer;
            System.out.println("title: " + ((TextView) viewer.findViewById(viewer.getResourceId("docTitle", "id"))).getText());
        }

        final String shot = System.getProperty("shot");
        if (shot != null && !shot.isEmpty()) {
            final View root = activity.getWindow().getDecorView();
            // The decor view has already been laid out by setup or startViewer, so its size is the
            // window's.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + shot);
        }
    }

    /**
     * Starts the viewer with an intent as the picker or another app sends it, and waits until its page is shown.
     * The window is laid out before onResume starts loading the page, as on a device.
     */
    static PDFViewer startViewer(final Intent intent) throws InterruptedException {
        // postCreate(null) passes no saved state, as on a fresh start.
        return waitForPage(Robolectric.buildActivity(PDFViewer.class, intent).create().start().postCreate(null).visible().resume().get());
    }

    /** Runs the main looper until the viewer's page loader is done and the page is shown. */
    static PDFViewer waitForPage(final PDFViewer viewer) throws InterruptedException {
        // a loader thread that has been started but not yet run has not set pageChangeLocked
        for (int i = 0; i < 600 && (i < 2 || viewer.pageChangeLocked || viewer.currentPageData == null
                || running("PageLoaderThread")); i++) {
            // Each round sleeps 50 ms for the loader thread and advances the main looper clock by
            // 50 ms; after 600 rounds, about 30 seconds, it stops waiting and returns anyway.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Runs tasks still queued once the loader is gone, such as showing the page.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /** Runs the main looper until the picker's file loaders are done and the entries they found are listed. */
    static void waitForFiles() throws InterruptedException {
        // Up to 600 rounds of 20 ms, about 12 seconds; the main looper is not idled in the
        // meantime.
        for (int i = 0; i < 600 && running("FileLoaderThread"); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a thread of the given class, started and not yet ended, is alive. */
    private static boolean running(final String threadClass) {
        // getAllStackTraces only lists live threads; matching on the thread object's own class
        // means only Thread subclasses of that simple name are found.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals(threadClass));
    }
}
