package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import de.peldatec.common.util.BufferUtil;
import de.peldatec.common.util.SoftCache;

/**
 * PDF document to render from
 */
public final class PdfDocument {

    // options for decoding bitmaps, made purgeable where the platform supports it
    public static final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

    static {
        try {
            BitmapFactory.Options.class.getField("inPurgeable").set(bitmapOptions, true);
            BitmapFactory.Options.class.getField("inInputShareable").set(bitmapOptions, true);
        } catch (final Exception ex) {
        }
    }
    private final static int BITMAP_WIDTH = Runtime.getRuntime().maxMemory() >= 30000000 ? 2000 : Runtime.getRuntime().maxMemory() >= 20000000 ? 1500 : 1000,  /// the maximum size of bitmaps in memory
            BITMAP_HEIGHT = BITMAP_WIDTH;  /// the maximum size of bitmaps in memory
    // bitmap shared by all documents
    private final static Bitmap SHARED_BITMAP = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.RGB_565);

    public static Bitmap getSharedBitmap() {
        return SHARED_BITMAP;
    }

    protected EncryptionHandler encryption = null;  /// handler for document encryption
    private String version = null;	/// version from the PDF header
    private double pdfVersion = 0;	/// PDF version as a double
    protected Map trailer = null;	/// trailer dictionary from the PDF xref table
    private boolean xrefParsed = false;	/// did we already parse the xref table?
    private int pageCount = -1;             /// cache the total number of pages
    protected final SoftCache objectCache = new SoftCache();
    protected final SoftCache pageCache = new SoftCache();
    protected final SoftCache resourceCache = new SoftCache();
    protected final SoftCache streamCache = new SoftCache();
    protected final SoftCache imageCache = new SoftCache();
    private boolean disposed = false;	/// has this document been disposed?
    private boolean textEnabled = true;	/// text rendering is enabled?
    private boolean imagesEnabled = true;	/// image rendering is enabled?
    private File file = null;	/// the file we read the PDF data from
    private File cacheDir = null;	/// directory for temporary files, e.g. embedded fonts
    private boolean loadEmbeddedFonts = true;	/// use the fonts embedded in the document?
    final AtomicInteger busyPages = new AtomicInteger();	/// number of pages being parsed or rendered
    protected final Map cmaps = new HashMap();	/// CMaps by their name
    protected final Map typefaceCache = new HashMap();	/// typefaces of embedded fonts by their checksum
    protected final ByteBuffer buffer;	/// the document data
    private final String password;  /// the password to access the document
    private final ContentParser contentParser;	/// the content parser
    protected final XrefTable xrefTable;	/// the xref table
    
    /**
     * Create a new PDF document as a view on the given data, a password can be given
     * 
     * @param   data        the data for the document
     * @param   password    the password for the document (only needed for encrypted PDF's)
     */
    public PdfDocument(final ByteBuffer data, final String password) {
        this.buffer = data;
        this.password = password;
        this.contentParser = new ContentParser(this);
        this.xrefTable = new XrefTable(this);
    }

    /**
     * Create a new PDF document as a view on the given data
     * 
     * @param   data    the data for the document
     */
    public PdfDocument(final ByteBuffer data) {
        this(data, null);
    }
    
    /**
     * Has this document been disposed?
     * 
     * @return  true or false
     */
    public final boolean isDisposed() {
        return this.disposed;
    }
    
    /**
     * Mark this document as disposed
     */
    public final void dispose() {
        this.disposed = true;
    }
    
    /**
     * Is text enabled?
     * 
     * @return  true or false
     */
    public final boolean isTextEnabled() {
        return this.textEnabled;
    }

    /**
     * Enable or disable the rendering of text
     * 
     * @param   textEnabled true or false
     */
    public final void setTextEnabled(final boolean textEnabled) {
        this.textEnabled = textEnabled;
    }
    
    /**
     * Are images enabled?
     * 
     * @return  true or false
     */
    public final boolean isImagesEnabled() {
        return this.imagesEnabled;
    }

    /**
     * Enable or disable the rendering of images
     * 
     * @param   imagesEnabled true or false
     */
    public final void setImagesEnabled(final boolean imagesEnabled) {
        this.imagesEnabled = imagesEnabled;
    }

    /**
     * Get our content parser
     * @return the content parser
     */
    protected final ContentParser getContentParser() {
        return this.contentParser;
    }

    /**
     * Get the file we parse the PDF from
     *
     * @return  may return null if no file name was set in setFile()
     */
    public final File getFile() {
        return this.file;
    }

    /**
     * Set a file name for the file from which we parse our PDF data
     *
     * @param   file    the file we derive our data from, may be null
     */
    public final void setFile(final File file) {
        this.file = file;
    }

    /**
     * Get the directory for temporary files
     *
     * @return  may return null if no directory was set in setCacheDir()
     */
    public final File getCacheDirectory() {
        return this.cacheDir;
    }

    /**
     * Set the directory for temporary files, e.g. for loading embedded fonts
     *
     * @param   cacheDir    the directory, may be null
     */
    public final void setCacheDir(final File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Are the fonts embedded in the document used?
     *
     * @return  true or false
     */
    public final boolean useEmbeddedFonts() {
        return this.loadEmbeddedFonts;
    }

    /**
     * Enable or disable the use of embedded fonts
     *
     * @param   loadEmbeddedFonts   true or false
     */
    public final void setLoadEmbeddedFonts(final boolean loadEmbeddedFonts) {
        this.loadEmbeddedFonts = loadEmbeddedFonts;
    }

    /**
     * Is a page of this document being parsed or rendered?
     *
     * @return  true or false
     */
    public final boolean isBusy() {
        return this.busyPages.get() > 0;
    }

    /**
     * Parse the xref table
     * 
     * @throws PdfException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private void parseXref() throws PdfException, IOException {
        // start at beginning of file
        this.buffer.rewind();

        // check file header
        String line = readLine(this.buffer);

        if (!line.startsWith("%PDF-")) {
            throw new IOException("This does not seem to be a PDF file!");
        } else {
            this.version = line.substring("%PDF-".length()).trim();
            if (this.version.length() >= 3 && this.version.indexOf('.') >= 0) {
                try {
                    this.pdfVersion = Double.parseDouble(this.version.substring(0, this.version.indexOf('.') + 2));
                } catch (Exception ignored) {
                }
            }
        }

        // search backwards from the end of the file for the start of the xref table
        int limit = this.buffer.limit();
        int xrefStart = 0;

        for (int from = Math.max(0, limit - 100); !(xrefStart > 0) && from >= 0; from -= 50) {
            this.buffer.position(from);
            while (this.buffer.position() < limit) {
                if ("startxref".equals(readLine(this.buffer).trim())) {
                    xrefStart = Integer.parseInt(readLine(this.buffer).trim());
                }
            }
            limit = from;
        }

        if (xrefStart <= 0) {
            throw new IOException("Could not find trailer or start of xref table!");
        }

        // parse xref
        this.buffer.position(xrefStart);
        if (!"xref".equals(readLine(this.buffer).trim())) {
            // there may be no xref tag in the PDF
            this.buffer.position(xrefStart);
        }

        // loop here in case xref was split into multiple sections
        while (true) {
            // check if xref starts with xref stream object
            int pos = this.buffer.position();

            PdfObject o = readObject(this.buffer);
            Map trailer;

            // type 6 is a stream object
            if (o.getType() == PdfObject.STREAM) {
                // read xref stream object which is a special stream object
                ByteBuffer buf = o.getStream().getDecodedData();
                // retrieve xref stream data from stream object
                Map p = o.getDictionary();
                List w = ((PdfObject) p.get("W")).getArray();

                if (w.size() < 3) {
                    throw new IllegalStateException("Invalid W entry in xref stream: " + w.size() + " fields!");
                }

                // data width for each entry
                int[] wLen = new int[w.size()];
                long entrySize = 0;

                for (int i = 0; i < w.size(); ++i) {
                    wLen[i] = ((PdfObject) w.get(i)).getInt();
                    if (wLen[i] < 0) {
                        throw new IllegalStateException("Invalid field width in xref stream: " + wLen[i] + "!");
                    }
                    if (i < 3) {
                        entrySize += wLen[i];
                    }
                }
                
                int[] index = {0, ((PdfObject) p.get("Size")).getInt()};

                if (p.containsKey("Index")) {
                    List ind = ((PdfObject) p.get("Index")).getArray();

                    index = new int[ind.size()];
                    for (int i = 0, to = ind.size(); i < to; ++i) {
                        index[i] = ((PdfObject) ind.get(i)).getInt();
                    }
                }

                if (index.length % 2 != 0) {
                    throw new IllegalStateException("Invalid Index entry in xref stream: " + index.length + " values!");
                }

                for (int k = 0; k < index.length; k += 2) {
                    int from = index[k];
                    int count = index[k + 1];

                    if (from < 0 || count < 0 || (long) from + count > Integer.MAX_VALUE || (long) count * entrySize > buf.remaining()) {
                        throw new IllegalStateException("Invalid xref stream subsection: " + from + " " + count + "!");
                    }

                    int to = from + count;

                    for (int i = from; i < to; ++i) {
                        // a type field of width 0 defaults to 1, an object at an offset
                        int[] fields = {wLen[0] == 0 ? 1 : 0, 0, 0};

                        for (int j = 0; j < fields.length; ++j) {
                            for (int k2 = 0, toK2 = wLen[j]; k2 < toK2; ++k2) {
                                fields[j] <<= 8;
                                fields[j] += ((int) buf.get()) & 0xff;
                            }
                        }
                        
                        switch (fields[0]) {
                            case 0:
                                break;
                            case 1:
                                this.xrefTable.putOffsetEntry(i, fields[1]);
                                break;
                            case 2:
                                this.xrefTable.putObjectStreamEntry(i, fields[1], fields[2]);
                                break;
                            default:
                                throw new IllegalStateException("Invalid type for an xref table entry: '" + fields[0] + "'!");
                        }
                    }
                }

                trailer = o.getDictionary();
            } else {
                this.buffer.position(pos);
                parseXrefTable();

                // read trailer that follows the xref table
                trailer = readObject(this.buffer).getDictionary();
            }

            //
            // a) we are parsing the first section, which contains the trailer with the document information
            // b) we are reading an earlier section with Prev entry
            //
            if (this.trailer == null) {
                this.trailer = trailer;
            }

            // check for more sections
            if (!trailer.containsKey("Prev")) {
                break;
            } else {
                // continue with the section given by the Prev entry
                this.buffer.position(((PdfObject) trailer.get("Prev")).getInt());
                if (!readLine(this.buffer).trim().equals("xref")) {
                    // if we don't find an xref table, we have an xref stream
                    this.buffer.position(((PdfObject) trailer.get("Prev")).getInt());
                }
            }
        }

        // check if the document is encrypted, once all sections are read: the Encrypt dictionary may be listed
        // in an older section, and the xref streams read above are never encrypted
        if (this.trailer.containsKey("Encrypt")) {
            Map encryptionDictionary = ((PdfObject) this.trailer.get("Encrypt")).getDictionary();

            // we only support the standard security handler
            if (encryptionDictionary.containsKey("Filter") && ((PdfObject) encryptionDictionary.get("Filter")).getName().matchesString("Standard")) {
                this.encryption = new EncryptionHandler(this, encryptionDictionary, this.password == null ? "" : this.password);
            } else {
                throw new IllegalStateException("This type of encrypted document is not supported!");
            }
        }

        this.xrefParsed = true;
    }

    /**
     * Parse a cross-reference table section up to the trailer keyword
     */
    private void parseXrefTable() {
        boolean eot = false;

        while (!eot && this.buffer.hasRemaining()) {
            final int lineStart = this.buffer.position();
            String str = readLine(this.buffer);
            StringTokenizer st = new StringTokenizer(str);
            // trailer contained in line?
            String token = st.nextToken();

            // trailer data?
            if (token.startsWith("trailer")) {
                // end of table, the trailer dictionary may follow on the same line
                this.buffer.position(lineStart + str.indexOf("trailer") + "trailer".length());
                eot = true;
            } else {
                // first number
                int first = Integer.parseInt(token);
                // count
                int count = Integer.parseInt(st.nextToken());

                for (int i = 0; i < count; ++i) {
                    String str2 = readLine(this.buffer);
                    StringTokenizer st2 = new StringTokenizer(str2);
                    // offset into PDF
                    int offset = Integer.parseInt(st2.nextToken());
                    // generation
                    st2.nextToken();
                    // type
                    String type = st2.nextToken();

                    if ("n".equals(type)) {
                        this.xrefTable.putOffsetEntry(first + i, offset);
                    }
                }
            }
        }
    }

    /**
     * Return the page at the given index
     *
     * @param   index   page index starting with 0
     * @return  the page
     * @throws PdfException on parsing errors
     * @throws java.io.IOException on I/O errors
     */
    public final PdfPage getPage(final int index) throws PdfException, IOException {
        // on first call we first need to parse the xref table
        synchronized (this) {
            if (!this.xrefParsed) {
                parseXref();
            }
        }

        Map root = ((PdfObject) this.trailer.get("Root")).getDictionary();
        PageTreeNode pageRoot = new PageTreeNode(this, ((PdfObject) root.get("Pages")));
        PdfPage result = pageRoot.pageAt(index);

        result.setPageIndex(index);

        return result;
    }

    /**
     * Get the total number of pages in the document
     *
     * @return  the page count
     * @throws PdfException on parsing errors
     * @throws java.io.IOException on I/O errors
     */
    public final int getPageCount() throws PdfException, IOException {
        synchronized (this) {
            if (this.pageCount < 0) {
                // on first call we first need to parse the xref table
                if (!this.xrefParsed) {
                    parseXref();
                }

                Map root = ((PdfObject) this.trailer.get("Root")).getDictionary();
                PageTreeNode pageRoot = new PageTreeNode(this, ((PdfObject) root.get("Pages")));

                this.pageCount = pageRoot.pageCount();
            }
            return this.pageCount;
        }
    }

    /**
     * Get all the pages
     * 
     * @return  the pages of the page tree
     */
    protected final List getPages() {
        Map root = ((PdfObject) this.trailer.get("Root")).getDictionary();
        final PageTreeNode pageRoot = new PageTreeNode(this, ((PdfObject) root.get("Pages")));

        return pageRoot.getPages();
    }

    /**
     * Reads a line from document data
     * 
     * @return  the read line
     */
    private static String readLine(final ByteBuffer data) {
        final StringBuilder result = new StringBuilder();
        boolean end = false;

        // loop while the end of line has not been reached and the buffer has data remaining
        while (!end && data.hasRemaining()) {
            final char c = (char) data.get();
            
            switch (c) {
                case '\r':
                    // carriage return?
                    // check if it is followed by a line feed
                    if (data.hasRemaining() && data.get(data.position()) == 10) {
                        data.get();
                    }
                    // end line
                    end = true;
                    break;

                case '\n':
                    // line feed?
                    // just end the line
                    end = true;
                    break;

                default:
                    // no control character?
                    result.append(c);
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Read a number from the buffer
     *
     * @return  the number
     */
    protected static Number readNumber(final ByteBuffer data) {
        boolean eon = false;
        double val = 0;
        double baseFactor = 1;
        boolean negative = false;
        boolean decimal = false;

        // loop until end of number has been reached and there is data remaining
        while (!eon && data.hasRemaining()) {
            int intValue = (int)((char) data.get());
            
            switch (intValue) {
                case '-':
                    // minus sign?
                    if (negative) {
                        // the minus sign can only occur once
                        throw new NumberFormatException("Only one '-' allowed in number!");
                    } else {
                        negative = true;
                    }

                    break;

                case '+':
                    // plus sign?
                    // plus can be ignored
                    break;

                case '.':
                    // decimal point?
                    // only one decimal point allowed
                    if (decimal) {
                        throw new NumberFormatException("Only one '.' allowed in number!");
                    } else {
                        decimal = true;
                    }

                    break;

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    intValue = intValue - (int) '0';

                    // add new digit
                    val *= 10;
                    val += intValue;
                    if (decimal) {
                        baseFactor *= 10;
                    }

                    break;

                default:
                    if (!isWhitespace((char) intValue)) {
                        // rewind because we entered another token
                        BufferUtil.rewindBy(data, 1);
                    }

                    eon = true;
                    break;
            }
        }

        // account for negative numbers
        if (negative) {
            val *= -1;
        }
        // and numbers with decimal point
        if (decimal) {
            return val / baseFactor;
        }
        // otherwise simply return the integer representation
        else {
            return (int) val;
        }
    }

    /**
     * Read a keyword from document data
     * 
     * @return the keyword
     */
    static ByteBuilder readKeyword(final ByteBuffer data) {
        final ByteBuilder result = new ByteBuilder(10);
        boolean eok = false;

        // loop while keyword has not yet ended and there is data remaining
        while (!eok && data.hasRemaining()) {
            final char c = (char) data.get();

            if (isRegularChar(c)) {
                result.append(c);
            } else {
                if (!isWhitespace(c)) {
                    // we entered a new token, so rewind for reparsing it
                    BufferUtil.rewindBy(data, 1);
                }
                eok = true;
            }
        }

        return result;
    }

    /**
     * Read a name from document data
     * 
     * @return the name
     */
    protected final ByteBuilder readName(final ByteBuffer data) {
        final ByteBuilder result = new ByteBuilder(20);
        boolean eon = false;

        // loop while name has not yet ended and there is data remaining
        while (!eon && data.hasRemaining()) {
            char c = (char) data.get();

            if (isRegularChar(c)) {
                if ('#' == c && this.pdfVersion >= 1.2) {
                    final char c1 = (char) data.get();
                    final char c2 = (char) data.get();

                    if (!isHexDigit(c1) || !isHexDigit(c2)) {
                        throw new IllegalStateException("Illegal character in hex string: '" + c1 + c2 + "'!");
                    } else {
                        result.append(hexPair(c1, c2));
                    }
                } else {
                    result.append(c);
                }
            } else {
                if (!isWhitespace(c)) {
                    // we entered another token, so rewind for reparsing it
                    BufferUtil.rewindBy(data, 1);
                }

                eon = true;
            }
        }

        return result;
    }

    /**
     * Read a hexadecimal string with pairs of hex digits
     * 
     * @return the hex string
     */
    private static ByteBuilder readHexString(final ByteBuffer data) {
        final ByteBuilder result = new ByteBuilder(10);
        boolean eos = false;

        // loop while hex string has not ended and there is data remaining
        while (!eos && data.hasRemaining()) {
            char c1 = (char) data.get();

            if (isHexDigit(c1)) {
                char c2 = (char) data.get();

                if (!isHexDigit(c2)) {
                    // if the string contains an odd number of digits, the final digit should be assumed to be 0
                    if ('>' == c2) {
                        c2 = '0';
                        eos = true;
                    } else {
                        throw new IllegalStateException("Illegal character in hex string: '" + c1 + "' (0x" + Integer.toHexString((int) c1) + ") !");
                    }
                }

                result.append(hexPair(c1, c2));
            } else if ('>' == c1) {
                eos = true;
            } else if (!isWhitespace(c1)) {
                throw new IllegalStateException("Illegal character in hex string: '" + c1 + "' (0x" + Integer.toHexString((int) c1) + ") !");
            }
        }

        return result;
    }

    /**
     * Reads a string in brackets, assumes that the opening bracket has already been read
     * 
     * @return  the string
     */
    private static ByteBuilder readLiteralString(final ByteBuffer data) {
        final ByteBuilder result = new ByteBuilder(50);
        int c;
        int brackets = 1;

        // loop until string has terminated and there is data remaining
        while (brackets > 0 && data.hasRemaining()) {
            c = data.get() & 0xff;

            switch (c) {
                case '(':
                    ++brackets;
                    result.append((char) c);
                    break;

                case ')':
                    if (--brackets > 0) {
                        result.append((char) c);
                    }
                    break;

                case '\\':
                    // check if we have some escape sequence
                    final char c1 = (char) data.get();

                    switch (c1) {
                        case 'n':
                            result.append('\n');
                            break;
                        case 'r':
                            result.append('\r');
                            break;
                        case 't':
                            result.append('\t');
                            break;
                        case 'b':
                            result.append('\b');
                            break;
                        case 'f':
                            result.append('\f');
                            break;
                        case '\\':
                            result.append('\\');
                            break;
                        case '(': // fall through
                        case ')':
                            result.append((char) c1);
                            break;
                        case '\n':
                            // ignore line feed
                            break;

                        case '\r':
                            // ignore carriage return and a following line feed
                            data.mark();
                            if (data.get() != 10) {
                                data.reset();
                            }
                            break;
                        default:
                            // is this an octal escape?
                            if (c1 >= (int) '0' && c1 <= (int) '7') {
                                boolean finished = false;  /// did we find a non-digit character?
                                int octalValue = c1 - (int) '0';

                                for (int i = 1; i < 3; ++i) {
                                    final int d = data.get();
                                    if (!isDigit((char) d) || d >= (int) '8') {
                                        finished = true;
                                        break;
                                    } else {
                                        octalValue <<= 3;
                                        octalValue += d - '0';
                                    }
                                }
                                if (finished) {
                                    BufferUtil.rewindBy(data, 1);
                                }

                                result.append((char) octalValue);
                            } else {
                                // for all other escape sequences the backslash is ignored
                                result.append((char) c1);
                            }

                            break;
                    }
                    break;

                default:
                    result.append((char) c);
                    break;
            }
        }

        return result;
    }

    /**
     * Read an array
     * 
     * @return the array
     */
    private List readArray(final ByteBuffer data) {
        final List result = new ArrayList();
        boolean eoa = false;

        // loop while array has not ended and there is data remaining
        while (!eoa && data.hasRemaining()) {
            final char c = nextSignificantChar(data);

            if (']' == c) {
                eoa = true;
            } else {
                final PdfObject obj = parseObject(c, data, true);

                if (null == obj) {
                    throw new IllegalStateException("Illegal end of array: '" + c + "'!");
                }

                result.add(obj);
            }
        }

        return result;
    }

    /**
     * Read a dictionary
     * 
     * @return the dictionary
     */
    private Map readDictionary(final ByteBuffer data) {
        final Map result = new HashMap();
        boolean eod = false;

        // loop while dictionary has not ended
        while (!eod) {
            final char c = nextSignificantChar(data);

            if ('/' == c) {
                final ByteBuilder key = readName(data);
                final PdfObject value = readObject(data);

                result.put(key.toString(), value);
            } else if ('%' == c) {
                readLine(data);
            } else if ('>' == c) {
                final char c1 = (char) data.get();

                if ('>' == c1) {
                    eod = true;
                } else {
                    throw new IllegalStateException("Illegal end of dictionary: '" + c1 + "'!");
                }
            } else {
                throw new IllegalStateException("Illegal end of dictionary: '" + c + "'!");
            }
        }

        return result;
    }

    /**
     * Reads a stream data block
     * 
     * @param   data    the document data
     * @param   d       the stream dictionary
     * @return  the stream data
     */
    private ByteBuffer readStream(final ByteBuffer data, final Map d) {
        try {
            // just read the next <length> bytes into a buffer and return it, without decoding
            final int startPos = data.position();
            final int length = ((PdfObject) d.get("Length")).getInt();

            // slice before setting the limit because the slice is also limited by the limit of the buffer we slice
            data.position(startPos);
            final ByteBuffer result = data.slice();

            result.limit(length);
            data.position(data.position() + length);

            // read the following object which should be a keyword specifying the end of the stream
            final PdfObject endObj = readObject(data);

            // type 8 is a keyword
            if (endObj.getType() != 8 || !endObj.getName().matchesString("endstream")) {
                throw new IllegalStateException("Illegal end of stream object: '" + endObj + "'!");
            }

            return result;
        } catch (final Exception ex) {
            throw new IllegalStateException("Could not find length of stream at position " + data.position() + "!");
        }
    }

    /**
     * Read the next object
     * @return  the object
     */
    protected final PdfObject readObject(final ByteBuffer data) {
        final char c = nextSignificantChar(data);
        return this.parseObject(c, data, true);
    }

    /**
     * Parse an object, starting with c
     * @param   allowRef    allow references?
     *
     * @param   c   the character which begins the object
     * @return  the object
     */
    protected final PdfObject parseObject(final char c, final ByteBuffer data, final boolean allowRef) {
        PdfObject result;

        switch (c) {
            case '[':
                result = new PdfObject(readArray(data), PdfObject.ARRAY);
                break;

            case '<':
                // hex or dictionary?
                data.mark();

                if ((char) data.get() == '<') {
                    // a dictionary has two < characters
                    final Map dict = readDictionary(data);
                    result = new PdfObject(dict, PdfObject.DICTIONARY);
                } else {
                    // a string only has one < character
                    data.reset();
                    result = new PdfObject(readHexString(data), PdfObject.STRING);
                }

                break;

            case '/':
                result = new PdfObject(readName(data), 3);
                break;

            case '(':
                result = new PdfObject(readLiteralString(data), PdfObject.STRING);
                break;

            case '%':
                readLine(data);
                result = readObject(data);
                break;

            case '+':
            case '-':
            case '.':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // what we found is a number?
                BufferUtil.rewindBy(data, 1);

                final Number nr = readNumber(data);
                final PdfObject numberCandidate = new PdfObject(nr, PdfObject.NUMBER);

                // is an indirect reference next?
                if (allowRef && nr instanceof Integer) {
                    int objNumber = nr.intValue();
                    int pos = data.position();

                    try {
                        skipWhitespace(data);
                        final Number generation = readNumber(data);
                        skipWhitespace(data);
                        // is this an indirect reference?
                        final ByteBuilder keyword = readKeyword(data);

                        if (keyword.matchesString("R")) {
                            result = new PdfObject(new ObjectRef(this, objNumber, generation.intValue()), PdfObject.REFERENCE);
                        } // or an indirect object definition?
                        else if (keyword.matchesString("obj")) {
                            final int objectNumber = objNumber;
                            final int generationNumber = generation.intValue();
                            // the first object is the content of the object definition
                            PdfObject streamObj = readObject(data);
                            PdfObject keywordObj = readObject(data);

                            if (keywordObj.getType() != 8) {
                                throw new IllegalStateException("Illegal end of indirect object definition: '" + keywordObj + "'!");
                            }

                            // does a stream follow?
                            if (streamObj.getType() == PdfObject.DICTIONARY && keywordObj.getName().matchesString("stream")) {
                                // we need to check if the next character is a CR/LF or a single LF
                                // reading the keyword already consumed the character following it
                                byte c0 = data.get(data.position() - 1);

                                if (c0 == 0xd) {
                                    // CR, so check for a LF
                                    c0 = data.get();
                                    if (c0 != 0xa) {
                                        BufferUtil.rewindBy(data, 2);
                                    }
                                } else if (c0 != 0xa) {
                                    // no LF, so rewind to the character read last
                                    BufferUtil.rewindBy(data, 1);
                                }
                                // read the stream
                                final Map d = streamObj.getDictionary();
                                final PdfStream stream = new PdfStream(this, d, readStream(data, d));

                                streamObj = new PdfObject(stream, PdfObject.STREAM);

                                final ObjectRef ref = new ObjectRef(this, objectNumber, generationNumber);

                                streamObj.setReference(ref);
                                stream.setReference(ref);
                                // the next object should be an endobj keyword
                                keywordObj = readObject(data);
                            }
                            if (!keywordObj.getName().matchesString("endobj")) {
                                throw new IllegalStateException("Illegal end of indirect object definition: '" + keywordObj + "'!");
                            }
                            result = streamObj;
                        } else {
                            // just reset position
                            data.position(pos);
                            result = numberCandidate;
                        }
                    } catch (final Exception ex) {
                        data.position(pos);
                        result = numberCandidate;
                    }
                } else {
                    result = numberCandidate;
                }
                break;

            default:
                if (isLetter(c)) {
                    // we found a keyword
                    BufferUtil.rewindBy(data, 1);

                    final ByteBuilder keyword = readKeyword(data);

                    // we found true, false, or null?
                    if (keyword.matchesString("true")) {
                        result = new PdfObject(Boolean.TRUE, PdfObject.BOOLEAN);
                    } else if (keyword.matchesString("false")) {
                        result = new PdfObject(Boolean.FALSE, PdfObject.BOOLEAN);
                    } else if (keyword.matchesString("null")) {
                        result = PdfObject.NULL_OBJECT;
                    } else {
                        result = new PdfObject(keyword, 8);
                    }
                } else {
                    // rewind the character for later parsing if we could not make sense of it
                    BufferUtil.rewindBy(data, 1);

                    result = null;
                }

                break;
        }

        return result;
    }

    /**
     * Is the given character a whitespace?
     * 
     * @param   c   the character to check
     * @return  true or false
     */
    public static boolean isWhitespace(final char c) {
        boolean result = false;

        switch (c) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
            case '\f':
            case '\u0000':
                result = true;
                break;
        }

        return result;
    }

    /**
     * Skip over whitespace in the given buffer until the first non-whitespace
     * character found.
     * 
     * @param   data    the buffer
     */
    private static void skipWhitespace(final ByteBuffer data) {
        int pos = data.position();

        while (isWhitespace((char) data.get(pos))) {
            ++pos;
            data.position(pos);
        }
    }

    /**
     * Read the next character, skipping all whitespace
     * 
     * @param   data    the buffer
     * @return  the character found, this is never a whitespace
     */
    public static char nextSignificantChar(final ByteBuffer data) {
        char result;

        do {
            result = (char) data.get();
        } while (isWhitespace(result));

        return result;
    }

    /**
     * Any character except a delimiter or white space is a regular character.
     * 
     * @param   c   the character to check
     * @return  true=the character is a regular character
     */
    private static boolean isRegularChar(final char c) {
        boolean result = !isWhitespace(c);

        // check for all delimiters
        if (result) {
            switch (c) {
                case '(':
                case ')':
                case '<':
                case '>':
                case '[':
                case ']':
                case '{':
                case '}':
                case '/':
                case '%':
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Is the given character a digit?
     * 
     * @param   c   the character to check
     * @return  true or false
     */
    private static boolean isDigit(final char c) {
        return c >= (int) '0' && c <= (int) '9';
    }

    /**
     * Is the given character a letter?
     *
     * @param   c   the character to check
     * @return  true or false
     */
    public static boolean isLetter(final char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /**
     * Is the given character a hexadecimal digit?
     *
     * @param   c   the character to check
     * @return  true or false
     */
    public static boolean isHexDigit(final char c) {
        return isDigit(c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
    }

    /**
     * Converts a pair of hexadecimal characters into its char value
     *
     * @param   c1  first hex character
     * @param   c2  second hex character
     * @return  the resulting char value represented by c1c2
     */
    public static char hexPair(final char c1, final char c2) {
        final char hex1 = isDigit(c1) ? (char) (c1 - '0') : c1 >= 'a' && c1 <= 'f' ? (char) (c1 - 'a' + 10) : (char) (c1 - 'A' + 10);
        final char hex2 = isDigit(c2) ? (char) (c2 - '0') : c2 >= 'a' && c2 <= 'f' ? (char) (c2 - 'a' + 10) : (char) (c2 - 'A' + 10);

        return (char) ((hex1 << 4) + hex2);
    }
}
