/*
 * Robolectric tests of the file picker. Each test builds the activity afresh over empty files made
 * under the emulated external storage, with preferences set beforehand where needed. The helpers
 * at the end turn storage-relative names into absolute paths, start the picker and wait for its
 * loader threads, and drive lists, menus and dialogs as a user would. The tests then compare the
 * picker's listed entries, started intents, stored preferences and dialogs.
 */
package de.peldatec.pdfviewer.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.peldatec.common.android.HTMLViewer;
import de.peldatec.pdfviewer.TestPdf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file picker's jobs, run from its start on files under the device's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Test
    public void firstStartShowsNewsAndWelcomeOnce() throws Exception {
        final PDFFilePicker picker = start();

        // On a start with no stored preferences, the news dialog comes before the welcome dialog.
        assertEquals(Arrays.asList(picker.getResourceString("title_newInVersion"), picker.getResourceString("title_welcome")), dialogTitles());
        start();
        // A second start adds no dialog, so the count of all dialogs shown in this test stays 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void filesTabListsFoldersWithPdfsAndTapOpensOne() throws Exception {
        // b holds only a text file and the subfolder c, and n contains .nomedia, so neither b, n
        // nor n/m gets a heading.
        files("a/x.pdf", "a/m/z.pdf", "b/c/y.pdf", "b/notes.txt", "n/.nomedia", "n/z.pdf", "n/m/w.pdf");
        final PDFFilePicker picker = start();

        // each PDF right under its own folder's heading
        assertEquals(paths("a", "a/x.pdf", "a/m", "a/m/z.pdf", "b/c", "b/c/y.pdf"), picker.fileSearch.getEntries());
        // Tapping a PDF starts the viewer with that file's path as the intent data.
        tap(picker, path("b/c/y.pdf"));
        assertEquals(path("b/c/y.pdf"), opened(picker));
    }

    @Test
    public void browseModeStartsInLastFolderAndGoesUp() throws Exception {
        files("b/c/y.pdf", "b/x.pdf");
        // Mode "0" is folder browsing, and the start folder is taken from FileSearchStartDir.
        prefs().edit().putString("FileBrowserMode", "0").putString("FileSearchStartDir", path("b/c")).commit();
        final PDFFilePicker picker = start();

        // Browse mode lists the folder's own entries after the ".." row: here only y.pdf.
        assertEquals(paths("..", "b/c/y.pdf"), picker.fileSearch.getEntries());
        // ".." goes up to b, which shows its subfolder c and its own PDF.
        tap(picker, "..");
        assertEquals(paths("..", "b/c", "b/x.pdf"), picker.fileSearch.getEntries());
        // Tapping the subfolder goes back down.
        tap(picker, path("b/c"));
        assertEquals(paths("..", "b/c/y.pdf"), picker.fileSearch.getEntries());
    }

    @Test
    public void failedFolderLoadShowsErrorDialog() throws Exception {
        final PDFFilePicker picker = start();

        // the loader thread fails on a missing path
        picker.fileBrowser.setPath(null);
        // The failure happens on the loader thread, so the dialog only appears after waitForFiles
        // idles the main looper.
        Launcher.waitForFiles();
        assertEquals(picker.getResourceString("title_error"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void twoPanesScrollToTappedFolderAndMarkIt() throws Exception {
        // 30 PDFs in one folder and 30 single-PDF folders make both lists longer than the screen.
        for (int i = 0; i < 30; i++) {
            files("b-2019/" + i + ".pdf", "d" + i + "/x.pdf");
        }
        files("b/c/y.pdf");
        final PDFFilePicker picker = start();
        final ListView files = list(picker);
        // The folder pane is the first child of the file list's parent.
        final ListView folders = (ListView) ((ViewGroup) files.getParent()).getChildAt(0);
        // Index of b/c/y.pdf in the combined entries, compared with the file list's visible range.
        final int y = picker.fileSearch.getEntries().indexOf(path("b/c/y.pdf"));

        // the folders on the left are the storage, b, b-2019, b/c and d0-d29; b's PDF is below the visible files on the right
        assertFalse(y <= files.getLastVisiblePosition());
        // Tapping folder row 1 marks it with the plain folder icon, while row 0, the storage,
        // shows the half-open one.
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        assertEquals(picker.getResourceId("folder", "drawable"), icon(folders, 1));
        assertEquals(picker.getResourceId("folder_halfopen", "drawable"), icon(folders, 0));
        Launcher.waitForFiles();
        // After the loaders finish, the file list has scrolled so that the tapped folder's PDF is
        // on screen.
        assertTrue(files.getFirstVisiblePosition() <= y && y <= files.getLastVisiblePosition());

        // scrolled down, the tapped row is marked
        folders.setSelection(20);
        // Lays out the folder list at its new scroll position.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the second visible row, so its adapter position is the first visible one plus
        // 1.
        folders.performItemClick(folders.getChildAt(1), folders.getFirstVisiblePosition() + 1, 0);
        assertEquals(picker.getResourceId("folder", "drawable"), icon(folders, 1));
    }

    @Test
    public void recentAndFavouriteTabsListWhatTheViewerStored() throws Exception {
        // Written into the storage root, so its listed path equals path("one.pdf").
        final File pdf = TestPdf.pages("BT /F1 24 Tf 20 150 Td (Hello) Tj ET").write(new File(path("one.pdf")));
        // The viewer is expected to store the file it opened as recent; setFavourite marks it as a
        // favourite too.
        Launcher.startViewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))).setFavourite(true);
        final PDFFilePicker picker = start();

        // Tabs 1 and 2 each list only this one file, and a tap on it opens it.
        for (int tab = 1; tab <= 2; tab++) {
            tabs(picker).setCurrentTab(tab);
            Launcher.waitForFiles();
            assertEquals(paths("one.pdf"), picker.fileSearch.getEntries());
            tap(picker, pdf.getAbsolutePath());
            assertEquals(pdf.getAbsolutePath(), opened(picker));
        }
    }

    @Test
    public void longPressOpensAndAddsOrRemovesFavourite() throws Exception {
        files("a/x.pdf");
        final PDFFilePicker picker = start();

        // Not a favourite yet, so the second item adds it.
        assertEquals(Arrays.asList("Open PDF", "Add to favourites"), longPress(picker, path("a/x.pdf")));
        clickItem(1);
        tabs(picker).setCurrentTab(2);
        Launcher.waitForFiles();
        // The favourites tab now lists the file.
        assertEquals(paths("a/x.pdf"), picker.fileSearch.getEntries());
        assertEquals(Arrays.asList("Open PDF", "Remove from favourites"), longPress(picker, path("a/x.pdf")));
        // Item 0 opens the file, as a tap would.
        clickItem(0);
        assertEquals(path("a/x.pdf"), opened(picker));
        longPress(picker, path("a/x.pdf"));
        // Item 1 now removes the file, emptying the favourites list.
        clickItem(1);
        assertEquals(new ArrayList<>(), picker.fileSearch.getEntries());
    }

    @Test
    public void settingsDropCachedPagesAndRefreshTheFileList() throws Exception {
        files("a/x.pdf");
        final PDFFilePicker picker = start();
        // A second cache on the same folder lets the test see what the picker's cache holds.
        final DocumentCache cache = new DocumentCache(picker.getCacheDir());

        // A one-byte entry is enough to test removal.
        cache.writeBytes("1#x.pdf", new byte[1]);
        assertTrue(cache.isCached("1#x.pdf"));
        picker.findViewById(picker.getResourceId("settings", "id")).performClick();
        final IntentForResult fromButton = shadowOf(picker).getNextStartedActivityForResult();
        menu(picker).performIdentifierAction(12, 0);
        final IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        // The settings button and menu item 12 must start the same intent with the same request
        // code; both are compared as one string.
        assertEquals(fromButton.intent.toUri(0) + fromButton.requestCode, started.intent.toUri(0) + started.requestCode);
        assertEquals(PreferencesDialog.class.getName(), started.intent.getComponent().getClassName());
        final PreferencesDialog settings = Robolectric.buildActivity(PreferencesDialog.class, started.intent).setup().get();

        // Both preferences are shown disabled.
        assertFalse(settings.findPreference("ErrorReporting").isEnabled() || settings.findPreference("RenderInBackground").isEnabled());
        // Changing LoadEmbeddedFonts clears cached pages in the background, so the test polls up
        // to 100 times, 20 ms apart.
        click(settings, "LoadEmbeddedFonts");
        for (int i = 0; i < 100 && cache.isCached("1#x.pdf"); i++) {
            Thread.sleep(20);
        }
        assertFalse(cache.isCached("1#x.pdf"));
        // browse folders, from the external storage as no folder was used yet (the list dialog stores the value so)
        ((ListPreference) settings.findPreference("FileBrowserMode")).setValue("0");
        settings.finish();
        // Delivers the settings result as Android would on return, which makes the picker reload
        // its list.
        shadowOf(picker).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Launcher.waitForFiles();
        // Browse mode now shows the storage root: ".." and the folder a.
        assertEquals(paths("..", "a"), picker.fileSearch.getEntries());
        // a folder that was a heading in recursive mode opens
        tap(picker, path("a"));
        assertEquals(paths("..", "a/x.pdf"), picker.fileSearch.getEntries());
    }

    @Test
    public void helpShowsTheHelpPageWithTheAppIcon() throws Exception {
        final PDFFilePicker picker = start();

        // Menu item 8 and the help button must start the same intent.
        menu(picker).performIdentifierAction(8, 0);
        final Intent fromMenu = shadowOf(picker).getNextStartedActivity();
        picker.findViewById(picker.getResourceId("help", "id")).performClick();
        final Intent fromButton = shadowOf(picker).getNextStartedActivity();
        final HTMLViewer help = Robolectric.buildActivity(HTMLViewer.class, fromButton).setup().get();
        final WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // The id is looked up in the android package, not in the app's own resources.
        final ImageView icon = (ImageView) help.findViewById(help.getResources().getIdentifier("left_icon", "id", "android"));

        assertEquals(fromMenu.toUri(0), fromButton.toUri(0));
        assertEquals(HTMLViewer.class.getName(), fromButton.getComponent().getClassName());
        // The help page is loaded as data, so the shadow's last loaded data holds its HTML.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>PDF Viewer Help</h2>"));
        assertEquals(picker.getResourceId("mobilepdfviewer", "drawable"), shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aboutShowsVersionAndAdTextAndExitRequestsBackup() throws Exception {
        final PDFFilePicker picker = start();

        // Menu item 7 shows the about dialog.
        menu(picker).performIdentifierAction(7, 0);
        assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString()
                .startsWith("PDF Viewer 1.0\nThis version is ad-supported.\nA viewer"));
        // an item the menu does not know
        shadowOf(picker).clickMenuItem(android.R.id.home);
        // An item the picker does not handle shows the not-implemented message.
        assertEquals(picker.getResourceString("msg_notImplemented"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Item 99 tells the backup manager once that data changed, then finishes the picker.
        menu(picker).performIdentifierAction(99, 0);
        assertEquals(1, shadowOf(new BackupManager(picker)).getDataChangedCount());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void ratingPromptFromFifthStartLaterAsksAgainNeverStops() throws Exception {
        // Counting starts on a clean state, so the prompt comes on the fifth start.
        assertEquals(5, startsUntilRatingPrompt());
        // The neutral button postpones: the prompt returns five starts later.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(5, startsUntilRatingPrompt());
        // The negative button stores Integer.MIN_VALUE in ratingAppUser, after which no prompt
        // comes within five further starts.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Integer.MIN_VALUE, prefs().getInt("ratingAppUser", 0));
        assertEquals(0, startsUntilRatingPrompt());
    }

    @Test
    public void ratingOkOpensTheMarketOrSaysItCannot() throws Exception {
        // These preset values make this very start prompt for a rating.
        prefs().edit().putInt("FirstStart", 1).putInt("ratingAppUser", 4).commit();
        final PDFFilePicker picker = start();

        press(DialogInterface.BUTTON_POSITIVE);
        // OK starts a view of the market page for this package and stores MIN_VALUE, so the picker
        // does not ask again.
        assertEquals(Uri.parse("market://details?id=de.peldatec.pdfviewer.android"), shadowOf(picker).getNextStartedActivity().getData());
        assertEquals(Integer.MIN_VALUE, prefs().getInt("ratingAppUser", 0));
        prefs().edit().putInt("ratingAppUser", 4).commit();
        // With activity checks on, starting an activity that nothing handles throws, as it does
        // when no market app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start();
        press(DialogInterface.BUTTON_POSITIVE);
        // The picker then shows the cannot-invoke message instead.
        assertEquals(picker.getResourceString("msg_cantInvokeMarket"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Creates empty files under the device's external storage. */
    private static void files(final String... names) throws IOException {
        for (final String name : names) {
            final File file = new File(Environment.getExternalStorageDirectory(), name);
            // Parent folders are created first; files that already exist are left as they are.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    private static String path(final String name) {
        // ".." is kept as it is, since the list shows it that way.
        return "..".equals(name) ? name : new File(Environment.getExternalStorageDirectory(), name).getAbsolutePath();
    }

    private static List<String> paths(final String... names) {
        final List<String> result = new ArrayList<>();
        for (final String name : names) {
            result.add(path(name));
        }
        return result;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is private mode.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PDFViewerPreferences", 0);
    }

    private static PDFFilePicker start() throws InterruptedException {
        // setup runs create, start, postCreate, resume and visible; the loaders are awaited
        // afterwards.
        final PDFFilePicker picker = Robolectric.buildActivity(PDFFilePicker.class).setup().get();
        Launcher.waitForFiles();
        return picker;
    }

    private static TabHost tabs(final PDFFilePicker picker) {
        return (TabHost) picker.findViewById(picker.getResourceId("tabhost", "id"));
    }

    private static ListView list(final PDFFilePicker picker) {
        // Each tab's content is a FileChooserView holding the list.
        return ((FileChooserView) tabs(picker).getCurrentView()).getFileList();
    }

    /** Taps an entry of the current tab's list, as ListView does on a touch. */
    private static void tap(final PDFFilePicker picker, final String entry) throws InterruptedException {
        final ListView list = list(picker);
        // The entry's index in the picker's entries is taken as its list position.
        final int position = picker.fileSearch.getEntries().indexOf(entry);

        // Disabled rows are skipped, as they are on a device.
        if (list.getAdapter().isEnabled(position)) {
            // The row view is found relative to the first visible row, so the entry must be on
            // screen; the position is also passed as the id.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        }
        // A tap may start a loader, for example when it opens a folder.
        Launcher.waitForFiles();
    }

    /** Long-presses an entry of the current tab's list and returns the context menu's items. */
    private static List<String> longPress(final PDFFilePicker picker, final String entry) {
        final ListView list = list(picker);

        // The context menu appears as an alert dialog whose adapter holds the items.
        list.getChildAt(picker.fileSearch.getEntries().indexOf(entry) - list.getFirstVisiblePosition()).showContextMenu();
        final android.widget.Adapter menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            items.add(menu.getItem(i).toString());
        }
        return items;
    }

    private static void clickItem(final int item) throws InterruptedException {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Launcher.waitForFiles();
    }

    /** The path of the document the picker started the viewer on. */
    private static String opened(final PDFFilePicker picker) {
        // Each call consumes one started intent.
        final Intent intent = shadowOf(picker).getNextStartedActivity();

        assertEquals(PDFViewer.class.getName(), intent.getComponent().getClassName());
        // The path of the file URI is the document's absolute path.
        return intent.getData().getPath();
    }

    /** Opens the options menu with the menu button. */
    private static Menu menu(final PDFFilePicker picker) {
        // Uses the app's own menu button, which opens the options menu.
        picker.findViewById(picker.getResourceId("menu", "id")).performClick();
        return shadowOf(picker).getOptionsMenu();
    }

    /** Clicks a preference in the settings list. */
    private static void click(final PreferencesDialog settings, final String key) {
        final ListView list = settings.getListView();

        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Clicks every row whose preference has this key, passing no view.
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Presses a button of the dialog shown last. */
    private static void press(final int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the button posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the picker until it asks for a rating (0 if not within five starts). */
    private static int startsUntilRatingPrompt() throws InterruptedException {
        for (int i = 1; i <= 5; i++) {
            start();
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog titled "Rate this app" counts; the first-start dialogs do not.
            if (dialog != null && dialog.isShowing() && "Rate this app".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return i;
            }
        }
        return 0;
    }

    private static int icon(final ListView list, final int position) {
        // The icon is the first child of the row layout, and the resource it was created from
        // tells the drawables apart.
        return shadowOf(((ImageView) ((ViewGroup) list.getChildAt(position)).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> dialogTitles() {
        final List<String> titles = new ArrayList<>();
        for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Collected in the order shown, with every dialog cast as an AlertDialog.
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }
}
