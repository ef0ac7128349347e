/*
 * Robolectric tests drive an open PDFViewer the way a user would. Each test writes a generated PDF
 * into a temporary folder and opens it through ViewerOpenTest.open. It then sends clicks, menu
 * items, keys and synthetic touch events, and checks the title, page number, scale, translation
 * and which controls are shown. Page changes are awaited, so every action that may turn a page
 * goes through turn, which runs it and then blocks in Launcher.waitForPage before the next
 * assertion. Touch events carry fixed, hand-picked times so that taps, double taps, flings and
 * two-finger pinches are seen the same way on every run.
 */
package de.peldatec.pdfviewer.android;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import de.peldatec.pdfviewer.TestPdf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static de.peldatec.pdfviewer.android.ViewerOpenTest.enterText;
import static de.peldatec.pdfviewer.android.ViewerOpenTest.message;
import static de.peldatec.pdfviewer.android.ViewerOpenTest.open;
import static de.peldatec.pdfviewer.android.ViewerOpenTest.pages;
import static de.peldatec.pdfviewer.android.ViewerOpenTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user works with an open document: V2-V7, V9, V10.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerUseTest {

    /**
     * The rule gives each test a fresh folder that is deleted afterwards, so files named only by
     * their page count never meet across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PDFViewer openPages(final int count) throws Exception {
        // The file is named by its page count plus ".pdf", which is why titles read like "2/3 -
        // 3.pdf".
        return open(Uri.fromFile(pages(count).write(folder.newFile(count + ".pdf"))));
    }

    private static View view(final PDFViewer viewer, final String id) {
        // Ids are looked up by name at run time through the viewer's getResourceId, so the tests
        // need no generated resource constants.
        return viewer.findViewById(viewer.getResourceId(id, "id"));
    }

    /** Does the action and waits for the page it shows. */
    private static void turn(final PDFViewer viewer, final Runnable action) throws InterruptedException {
        action.run();
        // Without this wait, the following assertions could read pageNo and the title before the
        // new page is shown.
        Launcher.waitForPage(viewer);
    }

    private static void menu(final PDFViewer viewer, final int item) throws InterruptedException {
        // Menu items are addressed only by numeric id, and a click may change the page, so it is
        // wrapped in turn.
        turn(viewer, () -> shadowOf(viewer).clickMenuItem(item));
    }

    private static MotionEvent touch(final int action, final long time, final float x, final float y) {
        // The down time and meta state are always 0; only the event time varies, and gesture
        // detection judges durations and gaps between taps by it.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    private static void tap(final View view, final long time, final float x, final float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, time, x, y));
        // The up comes 10 ms after the down at the same point, so the pair reads as a tap rather
        // than a drag or long press.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, time + 10, x, y));
    }

    private static void space(final PDFViewer viewer, final int meta) throws InterruptedException {
        // Only a key-down is sent; meta carries modifiers, and the test passes META_ALT_ON to move
        // in the other direction.
        turn(viewer, () -> viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0, meta)));
    }

    @Test
    public void pagesTurnByButtonsMenuSpaceAndFling() throws Exception {
        final PDFViewer viewer = openPages(3);
        turn(viewer, () -> view(viewer, "down").performClick());
        assertEquals("2/3 - 3.pdf", title(viewer));
        turn(viewer, () -> view(viewer, "up").performClick());
        menu(viewer, 13);
        menu(viewer, 13);
        menu(viewer, 13);
        assertEquals("3/3 - 3.pdf", title(viewer));
        // After three presses of item 13 the viewer is on the last of three pages, where the down
        // button is disabled.
        assertFalse(view(viewer, "down").isEnabled());
        menu(viewer, 14);
        menu(viewer, 14);
        assertEquals(1, viewer.pageNo);

        // zoomed in, the page is higher than the view: Space scrolls down first, then turns, also after a tap
        final View page = (View) viewer.pageView;
        menu(viewer, 17);
        menu(viewer, 17);
        menu(viewer, 17);
        // The tap gives the page view focus, which the assert checks before the Space keys are
        // sent; time 500 keeps it apart from later events.
        tap(page, 500, 100, 100);
        assertTrue(page.isFocused());
        space(viewer, 0);
        assertEquals(1, viewer.pageNo);
        // The first Space keeps page 1 but moves the page up, which shows as a negative y
        // translation.
        assertTrue(viewer.pageView.getTranslation()[1] < 0);
        space(viewer, 0);
        assertEquals(2, viewer.pageNo);
        // With Alt held, Space goes back from page 2 to page 1.
        space(viewer, KeyEvent.META_ALT_ON);
        assertEquals(1, viewer.pageNo);

        // flinging up at the page's end
        space(viewer, 0);
        assertEquals(1, viewer.pageNo);
        // The finger travels from y 390 to y 10 in 20 ms, a fast upward fling; at the page's end
        // it turns to page 2 instead of scrolling.
        turn(viewer, () -> {
            page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000, 100, 390));
            page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1010, 100, 200));
            page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1020, 100, 10));
        });
        assertEquals(2, viewer.pageNo);
    }

    @Test
    public void gotoDialogJumpsAndHistoryGoesBackAndForward() throws Exception {
        final PDFViewer viewer = openPages(3);
        view(viewer, "gotoPage").performClick();
        // enterText types into the latest alert dialog and confirms it; the jump it causes is
        // awaited through turn.
        turn(viewer, () -> enterText(ShadowAlertDialog.getLatestAlertDialog(), "3"));
        assertEquals("3/3 - 3.pdf", title(viewer));

        // Back returns to page 1, where the jump started; with nothing earlier in the history the
        // back button is then disabled.
        turn(viewer, () -> view(viewer, "back").performClick());
        assertEquals(1, viewer.pageNo);
        assertFalse(view(viewer, "back").isEnabled());
        // The asserts show item 16 leading to page 3, and after item 15 the forward button
        // reaching page 3 again.
        menu(viewer, 16);
        assertEquals(3, viewer.pageNo);
        menu(viewer, 15);
        turn(viewer, () -> view(viewer, "forward").performClick());
        assertEquals(3, viewer.pageNo);

        menu(viewer, 11);
        enterText(ShadowAlertDialog.getLatestAlertDialog(), "x");
        // Text that is not a number ends in the error dialog, whose message quotes the
        // NumberFormatException.
        assertTrue(message().startsWith("The error message was:\njava.lang.NumberFormatException"));
    }

    @Test
    public void imageViewZoomsByPinchSeekBarAndDoubleTap() throws Exception {
        final PDFViewer viewer = openPages(2);
        final PDFPageImageView page = (PDFPageImageView) viewer.pageView;
        // fit is the scale the page opens at; every later scale is compared with it.
        final float fit = page.getScale();
        final Menu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(18).isVisible());
        assertTrue(menu.findItem(17).isVisible());

        // Two fingers 50 apart spread to 100 apart, doubling their distance, so the pinch should
        // double the scale to 2 * fit.
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 50));
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // The second finger has lifted; the first one now lifts at time 40 and ends the gesture.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 100, 100));
        assertEquals(2 * fit, page.getScale(), 0.001f);

        // Two taps 100 ms apart form a double tap, which brings the scale back from 2 * fit to
        // fit.
        tap(page, 1000, 100, 100);
        tap(page, 1100, 100, 100);
        assertEquals(fit, page.getScale(), 0.001f);

        // single-touch devices: the seek bar, here moved by its keys
        final SeekBar scaler = (SeekBar) view(viewer, "scaler");
        assertTrue(scaler.isShown());
        // A right-arrow key on the seek bar raises its progress, which the viewer turns into a
        // scale larger than fit.
        scaler.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(page.getScale() > fit);
        viewer.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(18).isVisible());
    }

    /**
     * Builds a two-pointer event at time 20: pointer 0 at (100, 100) and pointer 1, id 1, at (100
     * + spread, 100), so the fingers are spread apart.
     */
    private static MotionEvent pinch(final int action, final float spread) {
        final MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = coords[0].y = coords[1].y = 100;
        coords[1].x = 100 + spread;
        // Two pointers with meta and button state 0, x and y precision 1, and device, edge and
        // source flags 0.
        return MotionEvent.obtain(0, 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void textViewShowsThePageTextWithZoomButtons() throws Exception {
        final PDFViewer viewer = openPages(2);
        // In the image view the zoom buttons are gone; item 19 switches to a WebView showing the
        // page text.
        assertEquals(View.GONE, view(viewer, "scaleUp").getVisibility());
        menu(viewer, 19);

        final WebView web = (WebView) viewer.pageView;
        // The WebView's last loaded URL is a file URI; the file is read back as UTF-8 to check
        // that "One" appears as element text.
        final String html = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath()).toPath()), "UTF-8");
        assertTrue(html.contains(">One<"));
        assertTrue(view(viewer, "scaleUp").isShown() && view(viewer, "scaleUp").isEnabled());
        assertTrue(view(viewer, "scaleDown").isShown() && view(viewer, "scaleDown").isEnabled());
        final Menu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(17).isVisible() && menu.findItem(18).isVisible() && menu.findItem(20).isVisible());
        assertFalse(menu.findItem(19).isVisible());
        view(viewer, "scaleUp").performClick();

        // zoomed to twice the size, text 300 high scrolled by 400 is not at its end: a fling up keeps the page
        final Object engine = ReflectionHelpers.getField(web, "mProvider");
        // mProvider is reached by reflection and replaced by a proxy over all interfaces of its
        // class. The proxy answers getScale with 2 and getContentHeight with 300 and forwards
        // every other call to the real engine.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(engine.getClass().getClassLoader(), engine.getClass().getInterfaces(),
                (proxy, method, args) -> method.getName().equals("getScale") ? 2f : method.getName().equals("getContentHeight") ? 300 : method.invoke(engine, args)));
        web.scrollTo(0, 400);
        ((WebPageView) web).onFling(touch(MotionEvent.ACTION_DOWN, 0, 100, 300), touch(MotionEvent.ACTION_UP, 20, 100, 10), 0, -5000);
        // The upward fling has velocity -5000, yet page 1 stays because the scrolled text has not
        // reached its end.
        assertEquals(1, viewer.pageNo);

        menu(viewer, 20);
        // Item 20 returns to an ImagePageView, and the zoom buttons are hidden again.
        assertTrue(viewer.pageView instanceof ImagePageView);
        assertEquals(View.GONE, view(viewer, "scaleUp").getVisibility());
    }

    /**
     * The landscape qualifier makes Robolectric use the landscape resources for this test.
     */
    @Test
    @Config(qualifiers = "land")
    public void favouritesFromButtonsAndMenuReachThePicker() throws Exception {
        final PDFViewer viewer = openPages(1);
        final String path = viewer.getIntent().getData().getPath();
        // Item 19 switches to the text view, as in the test above; the favourites button is then
        // shown.
        menu(viewer, 19);
        assertTrue(view(viewer, "favourites_add").isShown());
        view(viewer, "favourites_add").performClick();
        assertTrue(view(viewer, "favourites_remove").isShown());
        assertFalse(view(viewer, "favourites_add").isShown());

        // A separate picker activity is started; selecting its favourites tab and idling the main
        // looper lets the list load, and it must contain the viewer's file path.
        final PDFFilePicker picker = Robolectric.buildActivity(PDFFilePicker.class).setup().get();
        picker.<android.widget.TabHost>findViewById(picker.getResourceId("tabhost", "id")).setCurrentTabByTag("favourites");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.favouriteDocuments.getEntries().contains(path));

        // Item 22 removes the document, which is checked in the shared preferences and by the add
        // button showing again.
        shadowOf(viewer).clickMenuItem(22);
        assertFalse(PDFFilePicker.isFavourite(viewer.getSharedPrefs(), path));
        assertTrue(view(viewer, "favourites_add").isShown());
    }

    /** The view's y of a point on a page 200 high. */
    private static float y(final PDFViewer viewer, final float pageY) {
        // PDF y grows upward while view y grows downward, so the distance from the page top is 200
        // - pageY. It is turned into pixels by scale times bitmap width over 200, then shifted by
        // the translation; for example, scale 1, a 400-wide bitmap and no translation map pageY
        // 180 to 40.
        return viewer.pageView.getTranslation()[1] + (200 - pageY) * viewer.pageView.getScale() * viewer.currentPageData.bitmap.getWidth() / 200f;
    }

    @Test
    public void linksJumpOpenTheBrowserAndOpenOtherFiles() throws Exception {
        final TestPdf pdf = ViewerOpenTest.doc("/MediaBox [0 0 200 200] /Annots [5 0 R 6 0 R]", "/MediaBox [0 0 200 200] /Annots [7 0 R]");
        // The top band of page 1 links to position y 180 on object 4, which the asserts show to be
        // page 2.
        pdf.add("<< /Subtype /Link /Rect [0 150 200 200] /Dest [4 0 R /XYZ 0 180 0] >>");
        pdf.add("<< /Subtype /Link /Rect [0 100 200 140] /A << /S /URI /URI (http://example.com/) >> >>");
        pdf.add("<< /Subtype /Link /Rect [0 0 200 50] /A << /S /GoToR /F << /F (other.pdf) >> >> >>");
        // The GoToR target is written to external storage, where the test expects the viewer to
        // find the relative name.
        pages(3).write(new File(Environment.getExternalStorageDirectory(), "other.pdf"));
        final PDFViewer viewer = open(Uri.fromFile(pdf.write(folder.newFile("links.pdf"))));
        final View page = (View) viewer.pageView;
        // zoomed in, the page is higher than the view, so a target position can be scrolled to
        menu(viewer, 17);
        menu(viewer, 17);
        menu(viewer, 17);

        // Page y 120 lies in the URI band 100 to 140; the viewer starts an activity for that URI
        // and stays on the page, so no turn is needed.
        tap(page, 0, 100, y(viewer, 120));
        assertEquals("http://example.com/", shadowOf(viewer).getNextStartedActivity().getDataString());

        // Page y 190 lies in the band 150 to 200, which jumps inside the document.
        turn(viewer, () -> tap(page, 100, 100, y(viewer, 190)));
        assertEquals(2, viewer.pageNo);
        // View y 0 now matches page y 180 within one pixel: the target position is at the top.
        assertEquals(0, y(viewer, 180), 1);
        assertTrue(view(viewer, "back").isEnabled());

        // the link to another file is on page 2: that file opens at its first page
        turn(viewer, () -> tap(page, 200, 100, y(viewer, 30)));
        assertEquals("1/3 - other.pdf", title(viewer));
    }

    @Test
    public void eachHintShowsOnce() throws Exception {
        final PDFViewer viewer = openPages(3);
        assertEquals("To jump to any page, use \"Go to page\" in the menu or the Go button.", message());
        menu(viewer, 13);
        // The same file is opened again, and across all shown dialogs only one alert is titled
        // "Hint".
        open(viewer.getIntent().getData());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && "Hint".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
    }

    @Test
    public void afterAPinchTheFingerLeftOnThePagePansIt() throws Exception {
        final PDFPageImageView page = (PDFPageImageView) openPages(1).pageView;
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 50));
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        // Spreading to 150 puts the second finger at x 250.
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
        // the first finger lifts; the second, at x 250, drags 10 to the left
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP, 150));
        final float x = page.getTranslation()[0];
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 240, 100));
        // The remaining finger moves from x 250 to 240, and the page follows by exactly 10;
        // panning therefore starts from that finger's own position and not from the lifted one's.
        assertEquals(x - 10, page.getTranslation()[0], 0.001f);
    }
}
