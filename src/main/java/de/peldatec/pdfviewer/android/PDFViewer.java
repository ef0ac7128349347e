package de.peldatec.pdfviewer.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.peldatec.common.android.DialogHelper;
import de.peldatec.common.util.Callback;
import de.peldatec.pdfviewer.pdf.PageResult;
import de.peldatec.pdfviewer.pdf.ParseEntry;
import de.peldatec.pdfviewer.pdf.PdfDocument;
import de.peldatec.pdfviewer.pdf.PdfException;
import de.peldatec.pdfviewer.pdf.PdfFont;
import de.peldatec.pdfviewer.pdf.PdfPage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

/**
 * Android activity to display PDF files
 */
public class PDFViewer extends BaseActivity implements Callback {

    // menu item IDs
    private static final int MENU_GOTO_PAGE = 11;
    private static final int MENU_NEXT_PAGE = 13;
    private static final int MENU_PREVIOUS_PAGE = 14;
    private static final int MENU_BACK = 15;
    private static final int MENU_FORWARD = 16;
    private static final int MENU_SCALE_UP = 17;
    private static final int MENU_SCALE_DOWN = 18;
    private static final int MENU_TEXT_VIEW = 19;
    private static final int MENU_IMAGE_VIEW = 20;
    private static final int MENU_ADD_FAVOURITE = 21;
    private static final int MENU_REMOVE_FAVOURITE = 22;

    // message codes
    static int errorCode = 1;
    static int logCode = 2;
    // cache for rendered pages
    DocumentCache pageCache;
    // thread for rendering page data outside the UI thread
    private PageRenderThread renderThread;
    // point in time when loading started
    private long loadStartTime;
    // point in time when stream was loaded
    private long readEndTime;
    // point in time when document was ready
    private long docReadyTime;
    // point in time when page was ready
    private long pageReadyTime;
    // free memory when starting
    private long freeMemoryAtLoad;
    // page data of currently shown page
    PageResult currentPageData = null;
    // currently locked for showing page?
    boolean pageChangeLocked = false;
    // document name
    String docName = null;
    // file the document is loaded from
    private File docFile = null;
    // the pdf document
    PdfDocument document = null;
    // current page
    int pageNo = 1;
    // number of pages in document
    int pageCount = 1;
    // page history
    final Stack pageHistory = new Stack();
    // position in the page stack
    int historyPos = 0;
    // view showing the currently rendered page
    public PageView pageView = null;
    // lock objects for the pages being rendered
    final Vector pageLocks = new Vector();
    // image view or text view?
    int viewType = 0;
    // document size
    private long docSize = 0;
    // translation (x, y) to apply when the next page is shown, set when a link is followed
    float[] pendingTranslation = null;
    // progress dialog to show loading progress
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the window title on single touch devices
        if (isSingleTouchDevice()) {
            // requestWindowFeature has to run before setContentView, which Android enforces.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        final boolean fullscreen = getSharedPrefs().getBoolean("FullScreenMode", false);
        if (fullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // the page cache
        pageCache = new DocumentCache(getCacheDir());

        // setup the asset manager from the shipped resources
        PdfFont.assetManager = getResources().getAssets();

        setContentView(getResourceId("pdfviewer", "layout"));
        // Must follow setContentView because it looks up the button bar view.
        updateButtonBar();

        // link action buttons with event handlers
        final ImageView up = (ImageView) findViewById(getResourceId("up", "id"));
        up.setOnClickListener(new PreviousPageClickListener(this));
        // Navigation buttons start disabled; refreshControls enables them according to the page
        // state.
        up.setEnabled(false);
        final ImageView down = (ImageView) findViewById(getResourceId("down", "id"));
        down.setOnClickListener(new NextPageClickListener(this));
        down.setEnabled(false);
        final ImageView back = (ImageView) findViewById(getResourceId("back", "id"));
        back.setOnClickListener(new GoBackClickListener(this));
        back.setEnabled(false);
        final ImageView forward = (ImageView) findViewById(getResourceId("forward", "id"));
        forward.setOnClickListener(new GoForwardClickListener(this));
        forward.setEnabled(false);
        final ImageView scaleUp = (ImageView) findViewById(getResourceId("scaleUp", "id"));
        scaleUp.setOnClickListener(new ZoomInClickListener(this));
        scaleUp.setEnabled(false);
        scaleUp.setVisibility(View.GONE);
        final ImageView scaleDown = (ImageView) findViewById(getResourceId("scaleDown", "id"));
        scaleDown.setOnClickListener(new ZoomOutClickListener(this));
        scaleDown.setEnabled(false);
        scaleDown.setVisibility(View.GONE);
        final ImageView gotoPage = (ImageView) findViewById(getResourceId("gotoPage", "id"));
        gotoPage.setOnClickListener(new GotoClickListener(this));
        gotoPage.setEnabled(false);

        final ImageView addFav = (ImageView) findViewById(getResourceId("favourites_add", "id"));
        addFav.setOnClickListener(new AddFavouriteClickListener(this));
        final ImageView removeFav = (ImageView) findViewById(getResourceId("favourites_remove", "id"));
        removeFav.setOnClickListener(new RemoveFavouriteClickListener(this));

        // the menu button
        final ImageView menuBtn = (ImageView) findViewById(getResourceId("menu", "id"));
        menuBtn.setOnClickListener(new OpenOptionsClickListener(this));

        // the scale seek bar
        final SeekBar scaler = (SeekBar) findViewById(getResourceId("scaler", "id"));
        scaler.setOnSeekBarChangeListener(new ZoomSeekBarListener(this));
        scaler.setEnabled(false);

        // create the page render thread
        this.renderThread = new PageRenderThread(this);
        // Lowest priority keeps rendering from competing with the UI thread.
        this.renderThread.setPriority(Thread.MIN_PRIORITY);

        // the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // check if Internet connection is available before continuing
    @Override
    protected void onResume() {
        // Without a connection the document is not opened, but super.onResume must still run on
        // this path as well, since Android requires it.
        if (this.requiresInternet()) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final boolean hasConnection = null != connectivityManager && null != connectivityManager.getActiveNetworkInfo() && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
            if (!hasConnection) {
                DialogHelper.showMessageDialog(PDFViewer.this, getResourceString("title_error"), getResourceString("msg_noInternetConnection"));
                super.onResume();
                return;
            }
        }

        // open the document if this was not yet done
        if (document == null) {
            openDocument(getIntent().getData());
        }

        super.onResume();
    }

    // onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean res = super.onCreateOptionsMenu(menu);
        final boolean singleTouch = isSingleTouchDevice();

        // handle the parent class's options
        MenuItem item = menu.findItem(8);
        item.setAlphabeticShortcut('h');

        // add additional options
        item = menu.add(0, MENU_NEXT_PAGE, 4, getResourceString("btn_nextPage"));
        item.setAlphabeticShortcut('n');
        item.setIcon(getResourceId("menu_down", "drawable"));
        // On single-touch devices these actions stay in the overflow menu, since those devices get
        // the on-screen button bar instead.
        setItemShowAsAction(item, singleTouch ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, MENU_PREVIOUS_PAGE, 5, getResourceString("btn_prevPage"));
        item.setAlphabeticShortcut('p');
        item.setIcon(getResourceId("menu_up", "drawable"));
        setItemShowAsAction(item, singleTouch ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0, MENU_GOTO_PAGE, 6, getResourceString("menu_gotoPage"));
        item.setAlphabeticShortcut('g');
        item.setIcon(getResourceId("menu_goto_page", "drawable"));
        setItemShowAsAction(item, singleTouch ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, MENU_SCALE_UP, 7, getResourceString("btn_scaleUp"));
        item.setAlphabeticShortcut('i');
        item.setIcon(getResourceId("menu_scale_up", "drawable"));
        setItemShowAsAction(item, singleTouch ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0, MENU_SCALE_DOWN, 8, getResourceString("btn_scaleDown"));
        item.setAlphabeticShortcut('o');
        item.setIcon(getResourceId("menu_scale_down", "drawable"));
        setItemShowAsAction(item, singleTouch ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, MENU_TEXT_VIEW, 9, getResourceString("btn_textView"));
        item.setAlphabeticShortcut('t');
        item.setIcon(getResourceId("menu_document", "drawable"));
        item = menu.add(0, MENU_IMAGE_VIEW, 9, getResourceString("btn_imageView"));
        item.setAlphabeticShortcut('f');
        item.setIcon(getResourceId("menu_gallery", "drawable"));
        item = menu.add(0, MENU_BACK, 10, getResourceString("btn_back"));
        item.setAlphabeticShortcut('j');
        item.setIcon(getResourceId("menu_back", "drawable"));
        item = menu.add(0, MENU_FORWARD, 11, getResourceString("btn_forward"));
        item.setAlphabeticShortcut('k');
        item.setIcon(getResourceId("menu_forward", "drawable"));

        item = menu.add(0, MENU_ADD_FAVOURITE, 6, getResourceString("menu_addFavourite"));
        item.setIcon(getResourceId("menu_favourites", "drawable"));
        item = menu.add(0, MENU_REMOVE_FAVOURITE, 6, getResourceString("menu_removeFavourite"));
        item.setIcon(getResourceId("menu_remove_favourite", "drawable"));

        return res;
    }

    // onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item;

        final boolean res = super.onPrepareOptionsMenu(menu);

        item = menu.findItem(MENU_GOTO_PAGE);
        item.setVisible(pageView != null && pageCount > 1);
        // The switch items are hidden while a page change is locked and for the view type already
        // shown.
        menu.findItem(MENU_TEXT_VIEW).setVisible(pageView != null && !this.pageChangeLocked && viewType != 1);
        menu.findItem(MENU_IMAGE_VIEW).setVisible(pageView != null && !this.pageChangeLocked && viewType != 0);

        menu.findItem(MENU_NEXT_PAGE).setVisible(hasNextPage());
        menu.findItem(MENU_PREVIOUS_PAGE).setVisible(hasPreviousPage());
        menu.findItem(MENU_BACK).setVisible(canGoBack());
        menu.findItem(MENU_FORWARD).setVisible(canGoForward());
        menu.findItem(MENU_SCALE_UP).setVisible(pageView != null && pageView.canZoomIn());
        menu.findItem(MENU_SCALE_DOWN).setVisible(pageView != null && pageView.canZoomOut());

        menu.findItem(MENU_ADD_FAVOURITE).setVisible(pageView != null && !isFavourite());
        menu.findItem(MENU_REMOVE_FAVOURITE).setVisible(pageView != null && isFavourite());

        return res;
    }

    // onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean res;

        switch (item.getItemId()) {
            case MENU_NEXT_PAGE:
                nextPage();
                res = true;
                break;
            case MENU_PREVIOUS_PAGE:
                previousPage();
                res = true;
                break;
            case MENU_BACK:
                goBack();
                res = true;
                break;
            case MENU_FORWARD:
                goForward();
                res = true;
                break;
            case MENU_TEXT_VIEW:
            case MENU_IMAGE_VIEW:
                // remove old page view
                ((FrameLayout) findViewById(getResourceId("page", "id"))).removeView((View) pageView);
                // clear the page cache
                pageCache.clear();
                pageView = null;

                // viewType 1 is the web/text view and 0 the image view; updatePageView rejects any
                // other value.
                viewType = item.getItemId() == MENU_TEXT_VIEW ? 1 : 0;
                updatePageView();
                res = true;
                break;
            case MENU_GOTO_PAGE:
                showGotoDialog();
                res = true;
                break;
            case MENU_SCALE_UP:
                zoomIn();
                res = true;
                break;
            case MENU_SCALE_DOWN:
                zoomOut();
                res = true;
                break;
            case MENU_ADD_FAVOURITE:
                setFavourite(true);
                res = true;
                break;
            case MENU_REMOVE_FAVOURITE:
                setFavourite(false);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    // onKeyDown
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean res;

        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                if (pageView != null && pageView.canScroll()) {
                    // Scroll by 90% of the view height, so a line of context stays visible.
                    // Example: height 800 gives a step of 720.
                    final int step = 9 * pageView.getHeight() / 10;
                    final int scrollAmount = (event.isAltPressed() ? 1 : -1) * step;

                    // translateBy returning false means the view cannot move further, so the key
                    // turns the page instead: forward without Alt, backward with Alt.
                    if (!pageView.translateBy(0, scrollAmount)) {
                        if (!event.isAltPressed()) {
                            nextPage();
                        } else {
                            previousPage();
                        }
                    }
                    res = true;
                    break;
                }
                // fall through
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }
        return res;
    }

    // onSaveInstanceState
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the previous data, if available
        outState.putInt("pageNo", this.pageNo);
        // The stack holds only autoboxed Integers, so it can be copied into an integer list.
        outState.putIntegerArrayList("history", new ArrayList(this.pageHistory));
        outState.putInt("historyPos", this.historyPos);

        // save the currently shown page as a graphic, if available
        try {
            // Same key format as renderPage: "<pageNo>#<docName>".
            final String key = pageNo + "#" + docName;
            // A missing cache entry or any read failure leaves the state saved without page data.
            outState.putByteArray("pageData", this.pageCache.readBytes(key));
            // the key is kept, as docName is not yet known when the state is restored
            outState.putString("pageKey", key);
        } catch (Throwable t) {
            // ignore if not available
        }
    }

    // onRestoreInstanceState
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // load the page data from the last step
        this.pageNo = savedInstanceState.getInt("pageNo");
        // Appends to whatever pageHistory already holds.
        this.pageHistory.addAll(savedInstanceState.getIntegerArrayList("history"));
        this.historyPos = savedInstanceState.getInt("historyPos");

        // cache page data, if available
        try {
            // Missing page bytes throw here and are ignored, so nothing gets cached.
            final String key = savedInstanceState.getString("pageKey");
            final byte[] pageData = savedInstanceState.getByteArray("pageData");
            this.pageCache.writeBytes(key, pageData);
        } catch (Exception ex) {
            // ignored if page data is not available
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    // onConfigurationChanged
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // handle change of screen orientation
        refreshControls();
    }

    // finish
    @Override
    public void finish() {
        if (document != null) {
            document.dispose();
        }
        this.renderThread.stopRendering();

        // save document properties
        saveDocProperties();

        // Any failure while listing or deleting cache files is swallowed so that finishing the
        // activity is never blocked by the cleanup.
        try {
            // remove PDFViewer cached data older than 5 days
            final Date end = new Date();
            // 120 h * 60 min * 60 s * 1000 ms = 432,000,000 ms, which is five days.
            final long fiveDaysMillis = 120 * 60 * 60 * 1000L;
            for (final File cachedFile : getCacheDir().listFiles()) {
                if (cachedFile.lastModified() < end.getTime() - fiveDaysMillis) {
                    cachedFile.delete();
                }
            }
        } catch (Exception ex) {
        }
        super.finish();
    }

    // show the title in the document title view
    @Override
    public void setTitle(CharSequence title) {
        final TextView tv = (TextView) findViewById(getResourceId("docTitle", "id"));

        // The title view may be absent, for example before the content view is set.
        if (null != tv) {
            tv.setText(title);
        }
    }

    // favourites support
    private boolean isFavourite() {
        boolean res = false;

        try {
            res = PDFFilePicker.isFavourite(getSharedPrefs(), docFile.getAbsolutePath());
        } catch (Exception ex) {
            // ignore if document name cannot be determined
        }
        return res;
    }

    void setFavourite(final boolean isFavourite) {
        try {
            // Same null docFile case: favourites are silently unavailable for non-file documents.
            PDFFilePicker.setFavourite(getSharedPrefs(), docFile.getAbsolutePath(), isFavourite);
            refreshControls();
        } catch (Exception ex) {
            // ignore if document name cannot be determined
        }
    }

    // no rating dialog in this activity
    @Override
    protected final void showRatingDialogIfNeeded() {
    }

    // setLoadingState
    public final void setLoadingState(final int state) {
        // State protocol: 0 starts loading, a negative value or 10000 and above ends it, and
        // anything between is progress in hundredths of a percent.
        if (state == 0) {
            // Start loading page
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.progressDialog.setMessage(getResourceString("msg_loadingPage"));
                this.progressDialog.setCancelable(false);
            }
            try {
                this.progressDialog.show();
                this.progressDialog.setProgress(0);
            } catch (Exception ex) {
                // the dialog could not be shown
                this.progressDialog = null;
            }
        } else if (state < 0 || state >= 10000) {
            // Loading page finished
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception ex) {
                    // ignore if the dialog cannot be dismissed
                }
            }
        } else if (this.progressDialog != null) {
            // intermittent progress update
            this.progressDialog.setProgress(state / 100);
        }
    }

    // check if Internet access is required
    protected boolean requiresInternet() {
        // Internet access is needed only when ads are supported.
        return adSupported;
    }

    //--------------------
    // private methods
    //--------------------
    // opens a file/stream and parses it into PDF objects
    void openDocument(final Uri u) {
        final boolean isTrialOver = PDFFilePicker.trialDate != null && new Date().after(PDFFilePicker.trialDate.getTime());

        // Once the trial is over only a dialog is shown and the document is never opened.
        if (isTrialOver) {
            DialogHelper.showMessageDialog(PDFViewer.this, getResourceString("title_trialOver"), getResourceString("msg_trialOver"));
        } else {
            loadStartTime = System.currentTimeMillis();

            // Collect garbage first so the free memory snapshot is not skewed by dead objects.
            System.gc();
            freeMemoryAtLoad = Runtime.getRuntime().freeMemory();
            try {
                // the document's bytes
                ByteBuffer pdfBuffer;

                // get the input bytes of the file specified either by the file picker or the intent
                if ("file".equalsIgnoreCase(u.getScheme())) {
                    // local files get mapped into memory
                    final String s = u.getPath();

                    this.docFile = new File(s);
                    this.docName = this.docFile.getName();

                    // now we can set the title
                    setTitle(this.docName);
                    try {
                        final FileChannel ch = new RandomAccessFile(this.docFile, "r").getChannel();
                        pdfBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
                        // the mapping stays valid when the file is closed
                        ch.close();
                    } catch (IOException ex) {
                        // if the RandomAccessFile is not possible use the FileInputStream
                        pdfBuffer = readStream(new FileInputStream(this.docFile));
                    }
                    this.docSize = this.docFile.length();
                    // The recent list holds the opened path first, then up to 9 older paths
                    // without duplicates, joined by File.pathSeparator. Example: stored "a:b:c",
                    // opening "b", gives "b:a:c".
                    final StringBuffer recentDocs = new StringBuffer(s);
                    final String oldRecents = getSharedPrefs().getString("RecentDocuments", null);

                    if (null != oldRecents) {
                        final String[] recents = oldRecents.split(File.pathSeparator);

                        // count starts at 1 because the current path is already in the buffer,
                        // which caps the list at 10 entries.
                        for (int count = 1, i = 0; count < 10 && i < recents.length; ++i) {
                            if (!recents[i].equals(s)) {
                                ++count;
                                recentDocs.append(File.pathSeparatorChar);
                                recentDocs.append(recents[i]);
                            }
                        }
                    }
                    final Editor ed = getSharedPrefs().edit();

                    ed.putString("RecentDocuments", recentDocs.toString());
                    ed.commit();
                } else {
                    this.docName = u.toString();

                    // now we can set the title
                    setTitle(this.docName);
                    final InputStream in;

                    // Content URIs go through the ContentResolver, anything else is opened as a
                    // URL; an unsupported scheme throws and is reported through showError.
                    if (getIntent().getScheme().equals("content")) {
                        in = getContentResolver().openInputStream(u);
                    } else {
                        final URL url = new URL(u.toString());

                        in = url.openStream();
                    }
                    pdfBuffer = readStream(in);
                    in.close();
                    // A wrapped buffer is at position 0, so remaining() is the full byte count.
                    this.docSize = pdfBuffer.remaining();
                }

                this.readEndTime = System.currentTimeMillis();

                // Properties are loaded before the document is built, so the restored pageNo and
                // viewType are already set when applyDocSettings shows the first page.
                loadDocProperties();

                // create the PDF document, asking for a password if required
                try {
                    document = new PdfDocument(pdfBuffer);
                    // set the cache directory
                    document.setCacheDir(getCacheDir());

                    // apply document settings
                    applyDocSettings();
                } catch (PdfException ex) {
                    askPassword(pdfBuffer);
                } catch (Exception ex) {
                    showError(ex);
                }
            } catch (Throwable e) {
                showError(e);
            }
        }
    }

    private boolean hasNextPage() {
        return pageNo < pageCount;
    }

    private boolean hasPreviousPage() {
        return pageNo > 1;
    }

    // switch to the next page
    final void nextPage() {
        if (hasNextPage()) {
            // switch to the next page...
            setPageNo(pageNo + 1);

            updatePageView();
        }
    }

    // switch to the previous page
    final void previousPage() {
        if (hasPreviousPage()) {
            // switch to the previous page...
            setPageNo(pageNo - 1);

            updatePageView();
        }
    }

    // set another zoom level
    final void zoomIn() {
        if (pageView != null && pageView.canZoomIn()) {
            pageView.zoomIn();
            refreshControls();
        }
    }

    final void zoomOut() {
        if (pageView != null && pageView.canZoomOut()) {
            pageView.zoomOut();
            refreshControls();
        }
    }

    // backward and forward functions
    private boolean canGoBack() {
        return historyPos > 0;
    }

    private boolean canGoForward() {
        return historyPos < pageHistory.size();
    }

    final void goBack() {
        if (canGoBack()) {
            // Swap rather than move: the stored entry takes the current page so that goForward can
            // return here. Example: history [3], historyPos 1, on page 7; goBack gives historyPos
            // 0, history [7], page 3; goForward then reads 7, stores 3 and restores historyPos 1.
            final int previousPageNo = (Integer) pageHistory.get(--historyPos);

            pageHistory.set(historyPos, pageNo);
            setPageNo(previousPageNo);
            updatePageView();
            refreshControls();
        }
    }

    final void goForward() {
        if (canGoForward()) {
            // Mirror of goBack: read the forward entry, then overwrite it with the current page
            // and advance historyPos.
            final int nextPageNo = (Integer) pageHistory.get(historyPos);

            pageHistory.set(historyPos++, pageNo);
            setPageNo(nextPageNo);
            updatePageView();
            refreshControls();
        }
    }

    // add a page to the history, dropping all entries after the current position
    void addToHistory(final int page) {
        while (pageHistory.size() > historyPos) {
            pageHistory.pop();
        }
        pageHistory.push(page);
        historyPos++;
    }

    // read InputStream into a byte array
    private static ByteBuffer readStream(InputStream in) throws IOException {
        in = new BufferedInputStream(in);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 1000-byte chunks until read returns -1; the input stream is closed here.
        final byte[] b = new byte[1000];
        int r;

        try {
            while ((r = in.read(b)) >= 0) {
                out.write(b, 0, r);
            }
        } finally {
            in.close();
        }
        out.flush();

        // Position is 0 and the limit is the byte count, ready for parsing.
        return ByteBuffer.wrap(out.toByteArray());
    }

    // load document properties
    private void loadDocProperties() {
        if (getSharedPrefs().contains("DocProperties#" + this.docName)) {
            // Stored as "viewType=<n>;page=<n>" under "DocProperties#<docName>". A malformed
            // number throws NumberFormatException, which ends up in openDocument's error handling.
            final String[] props = getSharedPrefs().getString("DocProperties#" + this.docName, "").split(";");

            for (String prop : props) {
                if (prop.startsWith("viewType=")) {
                    this.viewType = Integer.parseInt(prop.substring(9));
                } else if (prop.startsWith("page=")) {
                    this.pageNo = Integer.parseInt(prop.substring(5));
                }
            }
        }
    }

    // save document properties
    final void saveDocProperties() {
        // Must stay in the format parsed by loadDocProperties.
        final String docProps = "viewType=" + this.viewType + ";page=" + this.pageNo;
        final Editor ed = getSharedPrefs().edit();

        ed.putString("DocProperties#" + this.docName, docProps);
        ed.commit();
    }

    // support for entering password on loading a file
    void askPassword(final ByteBuffer pdfBuffer) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResourceString("title_enterPassword"));
        alert.setMessage(getResourceString("msg_enterPassword"));

        // set an EditText view to get user input 
        final EditText input = new EditText(this);

        input.setTransformationMethod(new PasswordTransformationMethod());
        alert.setView(input);

        // OK retries parsing with the same buffer; cancel finishes the activity.
        alert.setPositiveButton(android.R.string.ok, new PasswordDialogListener(this, input, pdfBuffer));
        alert.setNegativeButton(android.R.string.cancel, new FinishActivityListener(this));

        alert.show();
    }

    final void applyDocSettings() throws PdfException {
        // set reading of included fonts according to preferences
        document.setLoadEmbeddedFonts(getSharedPrefs().getBoolean("LoadEmbeddedFonts", true));
        // set reading of included images according to preferences
        document.setImagesEnabled(getSharedPrefs().getBoolean("ShowImages", true));

        try {
            // If the count cannot be read the error is shown and pageCount keeps its previous
            // value.
            pageCount = document.getPageCount();
        } catch (IOException ex) {
            showError(ex);
        }

        this.docReadyTime = System.currentTimeMillis();

        // show the current page
        updatePageView();

        this.pageReadyTime = System.currentTimeMillis();
    }

    // get the lock object for the page number,
    // waiting until a lock already held for that page is free
    Object lockForPage(final int page) {
        if (this.pageLocks.contains(page)) {
            synchronized (this.pageLocks.elementAt(this.pageLocks.indexOf(page))) {
            }
        }
        this.pageLocks.addElement(page);

        return this.pageLocks.elementAt(this.pageLocks.indexOf(page));
    }

    // release the lock object of a page and wake up waiting threads
    void releaseLockForPage(final Object lock) {
        this.pageLocks.removeElement(lock);
        lock.notifyAll();
    }

    // render a given page
    final PageResult renderPage(final int pageNo) {
        PageResult result;

        // check if we have the page in the result already
        {
            // create key for page and document
            final String key = pageNo + "#" + docName;
            result = (PageResult) this.pageCache.get(key);

            // check if the page was already rendered and the view is compatible with the page result
            if (result != null && this.pageView.isDocumentCompatible(result)) {
                // use the rendering
                result.attributes.put("InUse", true);
                result.attributes.put("IsFromCache", true);
                // A cache hit reports 100 percent at once because no parsing progress events will
                // follow.
                showStatus(100, null);
            } else {
                PdfPage page = null;

                try {
                    try {
                        // get the page data for the page index
                        page = document.getPage(pageNo - 1);
                        // The activity listens to parse progress for this page only; the finally
                        // block removes the listener on every path.
                        page.addListener(this);

                        switch (this.viewType) {
                            case 1:
                                // The text view (viewType 1) gets the page's text as HTML, while any
                                // other view type gets the page itself.
                                result = new PageResult(page.extractText().toHtml());
                                break;
                            default:
                                result = new PageResult(page);
                                break;
                        }
                    } catch (Exception ex) {
                        showMessage(Log.getStackTraceString(ex), logCode);

                        final BitmapDrawable d = new BitmapDrawable(getResources().openRawResource(getResourceId("cannot_render", "drawable")));

                        result = new PageResult(d.getBitmap(), new Rect(0, 0, d.getBitmap().getWidth(), d.getBitmap().getHeight()), new ArrayList());
                        result.setAttribute("TextHTML", "Could not render page!");
                        result.setAttribute("HadErrors", true);
                    }
                } finally {
                    if (page != null) {
                        page.removeListener(this);
                    }
                }
            }
        }
        return result;
    }

    // set the current page data, the page is only changed if not locked
    final void setPageNo(final int pageNo) {
        if (!this.pageChangeLocked) {
            // Clamps to 1..pageCount. Example: with 10 pages, 12 gives 10 and 0 gives 1. While a
            // page change is locked the request is dropped.
            this.pageNo = Math.min(pageCount, Math.max(1, pageNo));
        }
    }

    // refresh the buttons
    final void refreshControls() {
        // set button state
        ImageView iv = (ImageView) findViewById(getResourceId("up", "id"));

        if (iv != null) {
            iv.setEnabled(hasPreviousPage());
        }
        iv = (ImageView) findViewById(getResourceId("down", "id"));
        if (iv != null) {
            iv.setEnabled(hasNextPage());
        }
        iv = (ImageView) findViewById(getResourceId("back", "id"));
        if (iv != null) {
            iv.setEnabled(canGoBack());
        }
        iv = (ImageView) findViewById(getResourceId("forward", "id"));
        if (iv != null) {
            iv.setEnabled(canGoForward());
        }
        iv = (ImageView) findViewById(getResourceId("scaleUp", "id"));
        if (iv != null) {
            iv.setEnabled(pageView != null && pageView.canZoomIn());
            // zoom buttons are shown for the WebView only
            iv.setVisibility(this.pageView instanceof PDFPageWebView ? View.VISIBLE : View.GONE);
        }
        iv = (ImageView) findViewById(getResourceId("scaleDown", "id"));
        if (iv != null) {
            iv.setEnabled(pageView != null && pageView.canZoomOut());
            // zoom buttons are shown for the WebView only
            iv.setVisibility(this.pageView instanceof PDFPageWebView ? View.VISIBLE : View.GONE);
        }
        iv = (ImageView) findViewById(getResourceId("gotoPage", "id"));
        if (iv != null) {
            iv.setEnabled(pageView != null && pageCount > 1);
        }

        // Zoom via the seek bar is offered only for the image view on devices without multi-touch.
        final SeekBar scaler = (SeekBar) findViewById(getResourceId("scaler", "id"));
        // the zoom seek bar is shown for the image view only
        final boolean zoomingEnabled = this.pageView instanceof PDFPageImageView && !isMultiTouchDevice();

        if (scaler != null) {
            scaler.setEnabled(pageView != null && pageView instanceof PDFPageImageView);
            scaler.setVisibility(zoomingEnabled ? View.VISIBLE : View.GONE);
            if (scaler.isEnabled()) {
                try {
                    // map the scale between the minimum scale and 3 to the scaler's range
                    final PDFPageImageView pageView = (PDFPageImageView) this.pageView;
                    final float minScale = pageView.getMinScale();

                    // Maps a scale in [minScale, 3] onto 0..100. Example: minScale 0.5 and scale
                    // 1.75 give 1.25 / 2.5 * 100 = 50.
                    scaler.setProgress((int) ((pageView.getScale() - minScale) / (3.0f - minScale) * 100f));
                } catch (NullPointerException e) {
                    // ignored
                }
            }
        }

        // the separator follows the zoom seek bar's visibility
        final View separator = findViewById(getResourceId("separatorScaler", "id"));
        if (separator != null) {
            separator.setVisibility(scaler.getVisibility());
        }

        final View addFav = findViewById(getResourceId("favourites_add", "id"));
        final View removeFav = findViewById(getResourceId("favourites_remove", "id"));
        final boolean isFavourite = isFavourite();

        final Display display = getWindowManager().getDefaultDisplay();
        // A square display counts as landscape.
        final boolean isPortraitMode = display.getHeight() > display.getWidth();

        if (addFav != null && removeFav != null) {
            // the favourite buttons are updated in landscape mode only
            if (!isPortraitMode) {
                addFav.setVisibility(!zoomingEnabled && !isFavourite ? View.VISIBLE : View.GONE);
                removeFav.setVisibility(!zoomingEnabled && isFavourite ? View.VISIBLE : View.GONE);
            }
        }

        this.updateButtonBar();
        this.refreshOptionsMenu();
    }

    // update the page view with the data of the currently shown page
    final void updatePageView() {
        // While a page change is locked neither a view is created nor a load started.
        if (!this.pageChangeLocked) {
            // create the page views on startup
            if (pageView == null) {
                switch (this.viewType) {
                    case 0:
                        pageView = new ImagePageView(this, this);
                        break;
                    case 1:
                        pageView = new WebPageView(this, this);
                        ((PDFPageWebView) pageView).getSettings().setBuiltInZoomControls(true);
                        break;
                    default:
                        throw new IllegalStateException("Unknown view type '" + this.viewType + "'!");
                }
                ((FrameLayout) findViewById(getResourceId("page", "id"))).addView((View) pageView);
            }

            // initialize the progress indicator
            setProgress(0);
            setProgressBarVisibility(true);

            // update page through loader thread
            new PageLoaderThread(PDFViewer.this).start();
        }
    }

    // onFling gesture -> switch pages
    protected final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        final boolean res;
        final float absX = Math.abs(velocityX);
        final float absY = Math.abs(velocityY);
        final int height = pageView.getHeight();

        // A fling only turns pages when the vertical speed is at least one view height per second
        // and the finger travelled more than half the height. Example: height 800 needs a speed of
        // at least 800 and a travel above 400 pixels.
        if (absY >= height && Math.abs(e2.getY() - e1.getY()) > height / 2 && getSharedPrefs().getBoolean("UseFlingGesture", true)) {
            // A negative velocityY is an upward fling, and it only counts once the page is
            // scrolled to its bottom.
            if (absY > absX && velocityY < 0 && hasNextPage() && pageView.isAtBottom()) {
                // flinging up -> show next page
                nextPage();
                res = true;
            } else if (absY > absX && velocityY > 0 && hasPreviousPage() && pageView.isAtTop()) {
                // flinging down -> show previous page
                previousPage();
                res = true;
            } else {
                res = false;
            }
        } else {
            res = false;
        }
        return res;
    }

    // Callback.onChange implementation
    @Override
    public final void onChange(final Object object) {
        if (object instanceof ParseEntry) {
            final ParseEntry pe = (ParseEntry) object;

            // ignore events without a page index or from pages other than the currently shown one
            if (pe.page.getPageIndex() != null && pe.page.getPageIndex() + 1 == this.pageNo) {
                showStatus(pe.percent, pe.name);
            }
        }
    }

    //--------------------
    // dialogs
    //--------------------
    // the goto page action gets its own dialog
    final void showGotoDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResourceString("title_enterPageNo"));
        alert.setMessage(getResourceString("msg_enterPageNo"));

        // set an EditText view to get user input 
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("1");

        alert.setView(input);

        // onClick listener for the OK button in the dialog
        final DialogInterface.OnClickListener okListener = new PageNumberClickListener(this, input);

        // onClick listener for the cancel button in the dialog
        final DialogInterface.OnClickListener cancelListener = new DismissClickListener(this);

        alert.setPositiveButton(android.R.string.ok, okListener);
        alert.setNegativeButton(android.R.string.cancel, cancelListener);

        alert.show();
    }

    // show a hint about the document's features, one per call
    void showHints() {
        // At most one hint per call, in this priority order; the flag is stored before the dialog
        // so each hint appears only once.
        if (Boolean.TRUE.equals(currentPageData.attributes.get("UsesEmbeddedFonts")) && !getSharedPrefs().getBoolean("HasSeenUsesEmbeddedFonts", false)) {
            setPrefFlag("HasSeenUsesEmbeddedFonts");
            DialogHelper.showMessageDialog(this, getResourceString("title_hint"), getResourceString("hint_usesEmbeddedFonts"));
        } else if (Boolean.TRUE.equals(currentPageData.attributes.get("ContainsInternalLinks")) && !getSharedPrefs().getBoolean("HasSeenContainsInternalLinks", false)) {
            setPrefFlag("HasSeenContainsInternalLinks");
            DialogHelper.showMessageDialog(this, getResourceString("title_hint"), getResourceString("hint_containsInternalLinks"));
        } else if (Boolean.TRUE.equals(currentPageData.attributes.get("ContainsExternalLinks")) && !getSharedPrefs().getBoolean("HasSeenContainsExternalLinks", false)) {
            setPrefFlag("HasSeenContainsExternalLinks");
            DialogHelper.showMessageDialog(this, getResourceString("title_hint"), getResourceString("hint_containsExternalLinks"));
        } else if (pageCount > 2 && !getSharedPrefs().getBoolean("HasSeenGotoPage", false)) {
            setPrefFlag("HasSeenGotoPage");
            DialogHelper.showMessageDialog(this, getResourceString("title_hint"), getResourceString("hint_gotoPage"));
        }
    }

    // show error message
    void showError(final Throwable e) {
        showMessage(Log.getStackTraceString(e), errorCode);
    }

    // show error message
    void showMessage(final String message, final int status) {
        // Posted to the UI thread because errors are raised from render and loader threads.
        this.runOnUiThread(new DocumentErrorNotifier(PDFViewer.this, status, message));
    }

    private void setPrefFlag(final String attribute) {
        final SharedPreferences.Editor ed = getSharedPrefs().edit();

        ed.putBoolean(attribute, true);
        ed.commit();
    }

    // update the progress message on loading the page
    private void showStatus(final int percent, final String status) {
        // Progress comes from parsing on background threads, hence the UI thread post.
        this.runOnUiThread(new ProgressUpdater(PDFViewer.this, status, percent));
    }

    // show the loaded page, with an optional notice, on the UI thread
    protected void showLoadedPage(final int pageNo, final String notice) {
        this.runOnUiThread(new PageShownTask(PDFViewer.this, pageNo, notice));
    }

    // action button bar
    private void updateButtonBar() {
        final int buttonsId = getResourceId("actions", "id");
        final ViewGroup buttons = (ViewGroup) findViewById(buttonsId);
        final int showActions = getSharedPrefs().getInt("ButtonsVisible", 1);

        final Display display = getWindowManager().getDefaultDisplay();
        final boolean isPortraitMode = display.getHeight() > display.getWidth();

        // the buttons are always shown or only in portrait mode, depending on the preferences
        final boolean showButtons = showActions == 1 || (showActions == 0 && isPortraitMode);

        if (buttons != null) {
            // The button bar is shown only on single-touch devices.
            buttons.setVisibility(showButtons && isSingleTouchDevice() ? View.VISIBLE : View.GONE);
            DialogHelper.arrangeViews(this, buttonsId, getResourceId("docTitle", "id"));
        }
    }

    // override the resource-dependent methods of the superclass
    @Override
    protected final String getPreferencesName() {
        return "PDFViewerPreferences";
    }

    @Override
    protected final int getIconResourceId() {
        return getResourceId("mobilepdfviewer", "drawable");
    }
}
