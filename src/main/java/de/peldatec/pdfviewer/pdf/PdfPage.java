package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

import de.peldatec.common.util.BufferUtil;
import de.peldatec.common.util.Callback;
import de.peldatec.common.util.Listenable;
import de.peldatec.common.util.ListenerSet;

/**
 * A single page of a PDF document.
 */
public final class PdfPage extends PdfPageNode implements Listenable {

    /**
     * generated operations used to draw the page
     */
    private List operations = null;
    /**
     * a cache of the fonts used in this page
     */
    private final Hashtable fontCache = new Hashtable();
    /**
     * the delegate handling listeners
     */
    private final Listenable delegate = new ListenerSet();
    /**
     * the page's number within the document
     */
    private Integer pageIndex = null;
    /**
     * Determines whether this page selects a font with an embedded typeface
     */
    protected boolean usesEmbeddedFonts = false;
    /**
     * Determines whether external links are included in the page
     */
    protected boolean hasExternalLinks = false;
    /**
     * Determines whether internal links are included in the page
     */
    protected boolean hasInternalLinks = false;
    /**
     * Collection warnings occurring during the parsing process
     */
    protected List warnings = new ArrayList();
    /**
     * scale of the generated image
     */
    private float scale = 1f;

    /**
     * Create a page from its page object
     *
     * @param doc document the page belongs to
     * @param obj page dictionary object
     */
    public PdfPage(PdfDocument doc, PdfObject obj) {
        // The page dictionary must be a dictionary (type 5) whose Type is /Page. Anything else is
        // rejected after the node has been set up.
        super(doc, obj);
        if (obj.getType() != PdfObject.DICTIONARY ||
                !((PdfObject) obj.getDictionary().get("Type")).getName().matchesString("Page")) {
            throw new IllegalArgumentException("Not a PDF page: " + obj + "!");
        }
    }

    @Override
    public final int hashCode() {
        // Pages are identified by their object reference. createDestinationLink relies on this
        // when it looks a target page up with indexOf.
        return node.getReference().hashCode();
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof PdfPage && hashCode() == o.hashCode();
    }

    /**
     * Get the page's number within the document
     *
     * @return the page index
     */
    public final Integer getPageIndex() {
        return pageIndex;
    }

    public final void setPageIndex(final int value) {
        pageIndex = value;
    }

    /**
     * Get all content streams the page is made up of
     *
     * @return  list of all page content streams
     */
    private List getContentStreams() {
        // Contents may be a single stream or an array of streams. A missing or unreadable entry
        // yields an empty list.
        final List streams = new ArrayList();

        try {
            final PdfObject contentsObj = (PdfObject) dictionary.get("Contents");

            if (contentsObj.getType() == PdfObject.ARRAY) {
                streams.addAll(contentsObj.getArray());
            } else if (contentsObj.getType() != PdfObject.NULL) {
                streams.add(contentsObj);
            }
        } catch (final Exception e) {
        // ignore error
        }
        return streams;
    }

    /**
     * Parses and collects all content streams of this page and returns
     * a list of operators used to draw the page.
     *
     * @return  list of operators for drawing
     */
    private List parseContents() {
        // Synchronized so that text extraction and rendering on different threads parse the
        // content only once and then share the cached operations.
        synchronized (this) {
            final ParseEntry parseEntry = new ParseEntry(this, "Parsing");

            setPending(true);
            fireChange(parseEntry);
            if (operations == null) {
                final ProgressForwarder updater = new ProgressForwarder(this, parseEntry);
                final List streams = getContentStreams();

                if (streams.size() == 1) {
                    // single streams are easy
                    operations = parser.getContentParser().parse(((PdfObject) streams.get(0)).getStream().getDecodedData(), updater);

                } else {
                    // The page content is the concatenation of all its streams, so they are joined
                    // before parsing. Cancelling stops the joining and parses only what was
                    // collected so far. An empty list also takes this path and parses an empty
                    // buffer.
                    final ByteArrayBuffer bb = new ByteArrayBuffer(1000);
                    for (int i = 0, max = streams.size(); i < max && !parser.isDisposed(); i++) {
                        final byte[] bytes = BufferUtil.toByteArray(((PdfObject) streams.get(i)).getStream().getDecodedData());
                        bb.append(bytes, 0, bytes.length);
                    }
                    operations = parser.getContentParser().parse(ByteBuffer.wrap(bb.buffer(), 0, bb.length()), updater);
                }
            }
            // An index of 100 signals to listeners that parsing has finished.
            parseEntry.percent = 100;
            setPending(true);
            fireChange(parseEntry);
            return operations;
        }
    }

    /**
     * Extracts the text of this page
     *
     * @return  the pages text
     */
    public final HtmlTextCollector extractText() {
        final HtmlTextCollector textCollector = new HtmlTextCollector();
        // the document is busy until the text is extracted
        parser.busyPages.incrementAndGet();
        try {
            final List operations = parseContents();
            ParseEntry interpreteEntry = new ParseEntry(this, "Interpreting");
            setPending(true);
            this.fireChange(interpreteEntry);
            ProgressForwarder updater = new ProgressForwarder(this, interpreteEntry);
            TextRenderer renderer = new TextRenderer(this, textCollector);

            renderer.processOperators(operations, updater);
            interpreteEntry.percent = 100;
            setPending(true);
            this.fireChange(interpreteEntry);
        } finally {
            parser.busyPages.decrementAndGet();
        }
        return textCollector;
    }

    /**
     * Renders this page into a Bitmap
     *
     * @return  the generated image
     * @throws java.io.IOException in case the page couldn't be rendered
     */
    public final Bitmap renderToBitmap() throws IOException {
        final RectF size = getCropBox();

        // Crop boxes smaller than one unit in either direction are rejected before any drawing.
        if (size.width() < 1f ||
                size.height() < 1f) {
            throw new IOException("Illegal page dimensions: " + size.width() + " x " + size.height() + "!");
        }

        // The bitmap is shared, so rendering is synchronized on it and only one page draws into it
        // at a time.
        final Bitmap bitmap = PdfDocument.getSharedBitmap();

        // fit the page into the bitmap
        scale = Math.min(bitmap.getWidth() / size.width(), bitmap.getHeight() / size.height());

        final Canvas canvas = new Canvas(bitmap);

        // the document is busy until the page is rendered
        parser.busyPages.incrementAndGet();
        synchronized (bitmap) {
            try {
                canvas.drawColor(Color.WHITE);

                final List operations = parseContents();
                final ParseEntry interpreteEntry = new ParseEntry(this, "Interpreting");

                setPending(true);
                this.fireChange(interpreteEntry);
                final ProgressForwarder updater = new ProgressForwarder(this, interpreteEntry);
                final CanvasRenderer renderer = new CanvasRenderer(this, canvas, scale);

                renderer.processOperators(operations, updater);
                interpreteEntry.percent = 100;
                setPending(true);
                this.fireChange(interpreteEntry);

                return bitmap;
            } finally {
                parser.busyPages.decrementAndGet();
            }
        }
    }

    /**
     * Get a list of all links within this page
     *
     * @return  list of PageLink objects
     */
    public final List getLinks() {
        final List result = new ArrayList();

        if (dictionary.containsKey("Annots")) {
            final Matrix pageMatrix = new Matrix();

            // This converts PDF coordinates (origin at the bottom left) to bitmap coordinates. It
            // uses the scale of the last renderToBitmap, or 1 before any render. For example, with
            // height 792 and scale 2, (100, 792) maps to (200, 0) and (0, 0) maps to (0, 1584).
            pageMatrix.setTranslate(0, getCropBox().height());
            pageMatrix.preScale(1, -1);
            pageMatrix.postScale(scale, scale);

            // The destinations are fetched at most once per call, and only when a link needs them.
            List destinations = null;
            for (final Iterator i = ((PdfObject) dictionary.get("Annots")).getArray().iterator(); i.hasNext();) {
                final Map annotation = ((PdfObject) i.next()).getDictionary();
                final ByteBuilder subType = ((PdfObject) annotation.get("Subtype")).getName();
                final boolean isLink = subType.matchesString("Link");

                // only handle links
                if (isLink) {
                    // create the destination rectangle for this link
                    final RectF bbox = parseRect((PdfObject) annotation.get("Rect"));

                    pageMatrix.mapRect(bbox);

                    // handle links to internal or external resources
                    if (annotation.containsKey("A")) {
                        final Map linkDefinition = ((PdfObject) annotation.get("A")).getDictionary();
                        final ByteBuilder linkType = ((PdfObject) linkDefinition.get("S")).getName();

                        // external link
                        if (linkType.matchesString("URI")) {
                            final String uri = ((PdfObject) linkDefinition.get("URI")).getString();

                            result.add(new PageLink(bbox, uri));
                            hasExternalLinks = true;
                        } else if (linkType.matchesString("GoTo")) {
                            final PdfObject dest = (PdfObject) linkDefinition.get("D");

                            // Only explicit destination arrays become links. Named destinations
                            // are skipped.
                            if (dest.getType() == PdfObject.ARRAY) {
                                // make sure we know all named destinations
                                if (destinations == null) {
                                    destinations = parser.getPages();
                                }
                                final PageLink link = createDestinationLink(dest, destinations, pageMatrix, bbox);

                                result.add(link);
                                hasInternalLinks = true;
                            }
                        } else if (linkType.matchesString("GoToR")) {

                            final PdfObject fileObject = (PdfObject) linkDefinition.get("F");

                            // Only file specification dictionaries are handled. A plain string
                            // file specification is skipped.
                            if (fileObject.getType() == PdfObject.DICTIONARY) {
                                // determine the reference to the target file
                                final String uri;
                                final Map fileDictionary = fileObject.getDictionary();
                                final PdfObject fileSpecifier;

                                // The platform-specific entries are preferred over UF, and F is
                                // used last.
                                if (fileDictionary.containsKey("DOS")) {
                                    fileSpecifier = (PdfObject) fileDictionary.get("DOS");

                                } else if (fileDictionary.containsKey("Mac")) {
                                    fileSpecifier = (PdfObject) fileDictionary.get("Mac");

                                } else if (fileDictionary.containsKey("Unix")) {
                                    fileSpecifier = (PdfObject) fileDictionary.get("Unix");

                                } else if (fileDictionary.containsKey("UF")) {
                                    fileSpecifier = (PdfObject) fileDictionary.get("UF");

                                } else if (fileDictionary.containsKey("F")) {
                                    fileSpecifier = (PdfObject) fileDictionary.get("F");

                                } else {
                                    fileSpecifier = null;
                                }
                                // The path is taken relative to external storage and encoded with
                                // '/' kept. For example, "docs/a b.pdf" becomes
                                // ".../docs/a%20b.pdf".
                                uri = fileSpecifier == null ? null : "file://" + Environment.getExternalStorageDirectory() + "/" + Uri.encode(fileSpecifier.getString(), "/");
                                if (uri != null) {
                                    result.add(new PageLink(bbox, uri));
                                    hasExternalLinks = true;
                                }
                            }
                        // other action types are skipped
                        }
                    } else if (annotation.containsKey("Dest")) {
                        final PdfObject dest = (PdfObject) annotation.get("Dest");

                        // only explicit destination arrays are handled here
                        if (dest.getType() == PdfObject.ARRAY) {
                            // make sure we know all named destinations
                            if (destinations == null) {
                                destinations = parser.getPages();
                            }
                            result.add(createDestinationLink(dest, destinations, pageMatrix, bbox));
                            hasInternalLinks = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Creates a PageLink to an internal destination
     *
     * @param   dest    target destination
     * @param   destinations    list of known destinations
     * @param   pageMatrix  matrix to convert PDF to Bitmap coordinates
     * @param   bbox    bounding box of the destination area
     * @return  created PageLink object
     */
    private PageLink createDestinationLink(final PdfObject dest, final List destinations, final Matrix pageMatrix, final RectF bbox) {
        // The destination array starts with the page reference and the fit type. indexOf yields -1
        // if the page is not in the destinations list. For XYZ, entries 2 and 3 are left and top,
        // mapped like the link box.
        final List destArray = dest.getArray();
        final ByteBuilder destName = ((PdfObject) destArray.get(1)).getName();
        final int page = destinations.indexOf((PdfPage) createNode((PdfObject) destArray.get(0)));
        final float[] coordinates;

        // XYZ destination needs a conversion of the destination coordinates
        if (destName.matchesString("XYZ")) {
            coordinates = new float[]{((PdfObject) destArray.get(2)).getFloat(), ((PdfObject) destArray.get(3)).getFloat()};
            pageMatrix.mapPoints(coordinates);
        } else {
            coordinates = null;
        }
        return new PageLink(bbox, page, coordinates);
    }

    /**
     * Return a font for this page
     * 
     * @param   fonts       the Font resources in effect, the page's or a form's
     * @param   fontName    name of the font resource
     * @return  matching font object
     */
    protected final PdfFont getFont(final PdfObject fonts, final String fontName) {
        // Fonts are cached by object reference, so forms may use a name of the page for another
        // font; a direct font object is cached by resource name. A failed font is not cached, so
        // each lookup retries it and adds another warning.
        final PdfObject fontObject = (PdfObject) fonts.getDictionary().get(fontName);
        final Object key = fontObject == null || fontObject.getReference() == null ? fontName : fontObject.getReference();
        PdfFont result = (PdfFont) fontCache.get(key);

        if (result == null) {

            try {
                // create a specific font depending on the font type
                result = PdfFont.create(parser, fontObject);
                fontCache.put(key, result);
            } catch (Exception e) {
                result = PdfFont.DEFAULT_FONT;
                warnings.add(Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see de.peldatec.common.util.Listenable#addListener(de.peldatec.common.util.Callback)
     */
    @Override
    public final void addListener(final Callback listener) {
        delegate.addListener(listener);
    }

    /* (non-Javadoc)
     * @see de.peldatec.common.util.Listenable#removeListener(de.peldatec.common.util.Callback)
     */
    @Override
    public final void removeListener(final Callback listener) {
        delegate.removeListener(listener);
    }

    /* (non-Javadoc)
     * @see de.peldatec.common.util.Listenable#fireChange(Object)
     */
    @Override
    public final void fireChange(final Object event) {
        delegate.fireChange(event);
    }

    /* (non-Javadoc)
     * @see de.peldatec.common.util.Listenable#setPending(boolean)
     */
    @Override
    public final void setPending(final boolean pending) {
        delegate.setPending(pending);
    }
}
