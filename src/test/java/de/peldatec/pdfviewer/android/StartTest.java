/*
 * Starts the file picker and the viewer under Robolectric and checks what each first shows: the
 * picker's tab count and third tab title, and for a one-page PDF the viewer's title line and two
 * pixels of the drawn page. The tab checks rely on RealTabHost so that the TabHost keeps the tabs
 * it is given.
 */
package de.peldatec.pdfviewer.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TabHost;
import android.widget.TextView;

import de.peldatec.pdfviewer.TestPdf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app starts: the picker with its tabs, the viewer with a page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Gives each test an empty folder for the PDF it writes, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickerShowsThreeTabs() {
        // setup takes the activity through create, start and resume, so its layout and tabs exist
        // before the lookup.
        final PDFFilePicker picker = Robolectric.buildActivity(PDFFilePicker.class).setup().get();
        final TabHost tabs = (TabHost) picker.findViewById(picker.getResourceId("tabhost", "id"));

        assertEquals(3, tabs.getTabWidget().getTabCount());
        // Index 2 is the third tab; its label is read from the android.R.id.title view inside that
        // tab's indicator.
        assertEquals("Favourites", ((TextView) tabs.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void viewerShowsPage() throws Exception {
        final File file = TestPdf.pages("0 0 0 rg 50 50 100 50 re f BT /F1 24 Tf 20 150 Td (Hello) Tj ET").write(folder.newFile("one.pdf"));
        final PDFViewer viewer = Launcher.startViewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        final Bitmap page = viewer.currentPageData.bitmap;
        // the page is scaled into the bitmap: the rectangle's middle (100, 75) and a point above it (100, 125)
        final float scale = page.getWidth() / 200f;

        // The title line shows the page number over the page count and the file name: 1/1 for the
        // single page.
        assertEquals("1/1 - one.pdf", ((TextView) viewer.findViewById(viewer.getResourceId("docTitle", "id"))).getText().toString());
        // The black rectangle fills x 50..150 and y 50..100, so its middle has a low red value; at
        // y 125 the page is blank, between the rectangle and the text at 150.
        assertTrue(Color.red(page.getPixel((int) (100 * scale), (int) ((200 - 75) * scale))) < 64);
        assertTrue(Color.red(page.getPixel((int) (100 * scale), (int) ((200 - 125) * scale))) > 192);
    }
}
