/*
 * Renders PDF page content onto an Android Canvas by implementing the drawing callbacks of the
 * content stream interpreter. Path painting operators draw the interpreter's accumulated path with
 * the state's fill and stroke paints under the device matrix, apply any pending clip afterwards,
 * and reset the path. saveState and restoreState keep the canvas save stack in step with the
 * graphics state stack, so clips end when the state is restored. XObjects are either decoded into
 * bitmaps or, for forms, interpreted recursively with their own matrix, clip and resources. Image
 * decoding tries BitmapFactory first, then the image filter's decoded ARGB pixels, then raw
 * samples per colour space, and finally applies ImageMask or SMask transparency.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import de.peldatec.common.util.BitReader;
import de.peldatec.common.util.BufferUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 <p>A content stream interpreter that renders a page into an Android canvas.</p>
 */
public final class CanvasRenderer extends ContentStreamInterpreter {

    /**
     * Every painting method replaces this canvas's matrix with setMatrix instead of concatenating
     * to it, so a transform the caller set beforehand does not survive. Clips still nest through
     * save and restore.
     */
    private final Canvas canvas;

    /**
     <p>Creates a new CanvasRenderer.</p>

     @param   page   the page this renderer is assigned to
     @param   canvas    canvas onto which the content is to be rendered
     @param   scale  scaling factor
     */
    public CanvasRenderer(final PdfPage page, final Canvas canvas, final float scale) {
        // The scale is kept by the superclass as the field scale, which every device matrix here
        // is multiplied by last.
        super(page, scale);

        this.canvas = canvas;
    }

    /**
     <p>Save current graphics state.</p>
     */
    @Override
    protected final void saveState() {
        // The interpreter state is pushed before the canvas level, so a later clip from a W
        // operator or a form BBox is removed by the matching restoreState.
        super.saveState();

        // save the current canvas state as well
        canvas.save();
    }

    /**
     <p>Restore last graphics state.</p>
     */
    @Override
    protected final void restoreState() {
        // Each call must pair with an earlier saveState, because the canvas level popped here is
        // the one pushed there.
        super.restoreState();

        // restore previous canvas state
        canvas.restore();
    }

    /**
     <p>Get the canvas used by this renderer.</p>

     @return canvas
     */
    public final Canvas getCanvas() {
        // Callers get the live canvas, not a copy, so whatever they draw on it mixes with the page
        // output.
        return canvas;
    }

    /**
     <p>Draw an image.</p>

     @param  image
     @throws IOException if the image cannot be interpreted
     */
    private void drawImage(final PdfObject image) throws IOException {
        // images are only drawn if the document supports them
        if (page.parser.isImagesEnabled()) {
            // decode image to a bitmap
            final Bitmap bitmap = decodeImage(image, null);
            // FILTER_BITMAP_FLAG makes the bitmap filtered when it is scaled, which is the normal
            // case because the image is squeezed into a unit square.
            final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            final Matrix imageMatrix = new Matrix();

            // create matrix which transforms the image unit square to image sample space
            imageMatrix.setScale(1f / bitmap.getWidth(), 1f / bitmap.getHeight());
            imageMatrix.postTranslate(0, -1);

            // use the current transformation matrix together with the global scaling
            scratchMatrix.set(state.ctm);
            // scratchMatrix is a reused superclass field, so its value is only valid until the
            // next caller overwrites it.
            scratchMatrix.postScale(scale, scale);
            canvas.setMatrix(scratchMatrix);

            // draw bitmap
            canvas.drawBitmap(bitmap, imageMatrix, imagePaint);

            // make sure the bitmap is disposed
            bitmap.recycle();
        }
    }

    /**
     <p>Decode image data into a bitmap.</p>

     @param    image   image data
     @param  config  configuration to use for generated Bitmap, can be <code>null</code>
     @return Bitmap
     @throws IOException if the image data is invalid or uses an unsupported color space
     */
    private Bitmap decodeImage(final PdfObject image, Bitmap.Config config) throws IOException {
        // run garbage collection
        System.gc();

        // extract image raw data and dictionary
        final PdfStream stream = image.getStream();
        // These are the stream bytes before any filter runs, so a payload such as a JPEG or PNG
        // can go straight to BitmapFactory below.
        final byte[] imageData = BufferUtil.toByteArray(stream.getRawData());
        final Map imageDict = image.getDictionary();
        // Both entries are read before any decoding path is picked, because the filter path, the
        // raw path and the mask loops all depend on them.
        final int width = ((PdfObject) imageDict.get("Width")).getInt();
        final int height = ((PdfObject) imageDict.get("Height")).getInt();

        ColorSpace colorSpace;

        // If parsing fails for any reason, including a missing entry, the image falls back to
        // ColorSpace.forId(0), which the switch below treats as grayscale.
        try {
            colorSpace = parseColorSpace((PdfObject) imageDict.get("ColorSpace"));
        }
        catch (Exception e) {
            // There may be Images which do not have a ColorSpace entry but are gray.
            colorSpace = ColorSpace.forId(0);
        }

        // try to decode the image using Android's bitmap decoding
        // this will enable image decoding of PNG, JPEG and GIF
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, PdfDocument.bitmapOptions);
        final PdfObject filters = (PdfObject) imageDict.get("Filter");
        // For a filter array only the last entry is used, because it is the filter that produces
        // the final image data; a single filter name is used as it is.
        final PdfObject filter = filters != null && filters.getType() == PdfObject.ARRAY ? (PdfObject) filters.getArray().get(filters.getArray().size() - 1) : filters;

        // the raw data of an encrypted document or of a filter chain is no image; the image filter
        // at the chain's end then decodes the decrypted data to ARGB_8888 pixels
        if (bitmap == null && filter != null && filter.getType() == 3 && StreamDecoder.getDecoder(filter.getString()) instanceof ImageDecoder) {
            // The full filter chain runs here, and copyPixelsFromBuffer expects the buffer to hold
            // width*height*4 bytes of ARGB_8888 pixels.
            final ByteBuffer pixels = stream.getDecodedData();

            ((Buffer) pixels).rewind();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixels);
        }

        // was the bitmap decoded using Android's default method?
        if (bitmap == null) {
            try {
                // The family id picks the unpacking loop below and, through samplesPerPixel, the
                // size check.
                final int colorSpaceId = colorSpace.family;
                final int bpc = ((PdfObject) imageDict.get("BitsPerComponent")).getInt();
                // Unlike imageData, these bytes have passed through the stream's filters, so they
                // are plain samples.
                final byte[] raster = BufferUtil.toByteArray(stream.getDecodedData());

                // the raster must hold enough samples for the declared image size
                final double requiredBits = (double) width * height * samplesPerPixel(colorSpace) * bpc;
                // Example: a 10x2 RGB image with 8 bits per component needs 10*2*3*8 = 480 bits,
                // so the raster must hold at least 60 bytes. A zero or negative size is rejected
                // as well.
                if (width <= 0 || height <= 0 || requiredBits > raster.length * 8.0) {
                    throw new IOException("Image data does not match image size " + width + "x" + height);
                }

                // Each row is built in this buffer and written with one setPixels call instead of
                // one call per pixel.
                final int[] lineBuffer = new int[width];
                // counter is the byte index into raster and is used only when bpc is 8. Otherwise
                // bitReader tracks the position.
                int counter = 0;

                // A config passed by the caller wins; the SMask decoding asks for RGB_565. Without
                // one, the colour space picks the config.
                if (config == null) {
                    config = colorSpace.bitmapConfig();
                }

                try {
                    bitmap = Bitmap.createBitmap(width, height, config);
                }
                catch (OutOfMemoryError e) {
                    // After an out-of-memory failure, an ARGB_8888 request is retried at ARGB_4444
                    // to halve the memory; any other config is retried unchanged after the garbage
                    // collection.
                    System.gc();
                    bitmap = Bitmap.createBitmap(width, height, config == Bitmap.Config.ARGB_8888 ? Bitmap.Config.ARGB_4444 : config);
                }

                // Samples of any width other than 8 bits go through the BitReader and are scaled
                // to 0..255. 8-bit samples are read directly as bytes.
                final boolean unpackBits = bpc != 8;
                // each row starts on a byte boundary: the bits left in a row's last byte are skipped
                final BitReader bitReader = new BitReader(ByteBuffer.wrap(raster));

                // The family ids follow the case comments: 0 grayscale, 1 RGB, 2 CMYK and 7
                // indexed. Every other family goes through the generic component loop.
                switch (colorSpaceId) {
                    // raw image with grayscale color model
                    case 0:
                        // The loop stops early when the parser is disposed, and rows not reached
                        // keep the bitmap's initial contents.
                        for (int y = 0; y < height && !page.parser.isDisposed(); ++y) {
                            for (int x = 0; x < width; ++x) {
                                int r;
                                if (unpackBits) {
                                    // Scaling example: with bpc 4, sample 7 becomes 7*255/15 = 119
                                    // and sample 15 becomes 255; with bpc 1, sample 1 becomes 255.
                                    r = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    r = raster[counter++] & 0xFF;
                                }

                                lineBuffer[x] = Color.rgb(r, r, r);
                            }
                            // Example: a 3-pixel gray row with bpc 1 uses 3 bits, so 5 bits of
                            // that byte are left and skipped, and the next row starts on a fresh
                            // byte.
                            bitReader.readBits(bitReader.remainingBits() % 8);

                            bitmap.setPixels(lineBuffer, 0, width, 0, y, width, 1);
                        }
                        break;

                    // raw image with rgb color model
                    case 1: {
                        for (int y = 0; y < height && !page.parser.isDisposed(); ++y) {
                            for (int x = 0; x < width; ++x) {
                                int r, g, b;
                                if (unpackBits) {
                                    r = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    r = raster[counter++] & 0xFF;
                                }
                                if (unpackBits) {
                                    g = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    g = raster[counter++] & 0xFF;
                                }
                                if (unpackBits) {
                                    b = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    b = raster[counter++] & 0xFF;
                                }

                                lineBuffer[x] = Color.rgb(r, g, b);
                            }
                            bitReader.readBits(bitReader.remainingBits() % 8);

                            bitmap.setPixels(lineBuffer, 0, width, 0, y, width, 1);
                        }
                    }
                    break;

                    // raw image with CMYK color model
                    case 2: {
                        for (int y = 0; y < height && !page.parser.isDisposed(); ++y) {
                            for (int x = 0; x < width; ++x) {
                                int r, g, b, k;
                                if (unpackBits) {
                                    r = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    r = raster[counter++] & 0xFF;
                                }
                                if (unpackBits) {
                                    g = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    g = raster[counter++] & 0xFF;
                                }
                                if (unpackBits) {
                                    b = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    b = raster[counter++] & 0xFF;
                                }
                                if (unpackBits) {
                                    k = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1));
                                } else {
                                    k = raster[counter++] & 0xFF;
                                }

                                // The four 0..255 samples are mapped to 0..1 before conversion,
                                // because cmykToRgb takes fractions.
                                lineBuffer[x] = ColorSpace.cmykToRgb(r / 255f, g / 255f, b / 255f, k / 255f);
                            }
                            bitReader.readBits(bitReader.remainingBits() % 8);
                            bitmap.setPixels(lineBuffer, 0, width, 0, y, width, 1);
                        }
                    }
                    break;

                    // indexed image, each line is handled separately
                    case 7: {
                        final float[] ind = new float[1];

                        for (int y = 0; y < height && !page.parser.isDisposed(); ++y) {
                            for (int x = 0; x < width; ++x) {
                                int index;
                                if (unpackBits) {
                                    // An index is neither scaled nor normalised: the raw palette
                                    // position goes to colorFromComponents, unlike the colour
                                    // components in the other cases.
                                    index = bitReader.readBits(bpc);
                                } else {
                                    index = raster[counter++] & 0xFF;
                                }

                                ind[0] = index;

                                lineBuffer[x] = colorSpace.colorFromComponents(ind);
                            }
                            bitReader.readBits(bitReader.remainingBits() % 8);

                            bitmap.setPixels(lineBuffer, 0, width, 0, y, width, 1);
                        }
                    }
                    break;

                    // any other color space
                    default: {
                        // allocate component array buffer
                        final int numComponents = colorSpace.numComponents();
                        // One array is reused for every pixel, and each pixel overwrites all
                        // numComponents entries before the colour is computed.
                        final float[] components = new float[numComponents];

                        for (int y = 0; y < height && !page.parser.isDisposed(); ++y) {
                            for (int x = 0; x < width; ++x) {
                                for (int c = 0; c < numComponents; ++c) {
                                    if (unpackBits) {
                                        // Here the value is divided by 255 as well, so the colour
                                        // space receives fractions in 0..1.
                                        components[c] = Math.min(255, bitReader.readBits(bpc) * 255 / ((1 << bpc) - 1)) / 255f;
                                    } else {
                                        components[c] = (raster[counter++] & 0xFF) / 255f;
                                    }
                                }

                                lineBuffer[x] = colorSpace.colorFromComponents(components);
                            }
                            bitReader.readBits(bitReader.remainingBits() % 8);

                            bitmap.setPixels(lineBuffer, 0, width, 0, y, width, 1);
                        }
                    }
                }
            }
            catch (Throwable e) {
                // Any failure, including OutOfMemoryError, drops the partly filled bitmap and is
                // reported as an IOException carrying the original error's text.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                throw new IOException("Could not decode bitmap image! The error message was:\n" + e);
            }
        }

        // mark transparent pixels according to the bitmap
        if (imageDict.containsKey("ImageMask") && ((PdfObject) imageDict.get("ImageMask")).getBoolean()) {
            // By default opaque white pixels become transparent. When Decode starts with 1, opaque
            // black is the transparent value instead.
            int maskVal = 0xFFFFFFFF;
            if (imageDict.containsKey("Decode") && ((PdfObject) ((PdfObject) imageDict.get("Decode")).getArray().get(0)).getFloat() == 1) {
                maskVal = 0xFF000000;
            }
            // textPaint carries the current non-stroking colour, so mask pixels that are not
            // transparent take the fill colour.
            final int newColor = state.textPaint.getColor();

            // replace all matching pixels with the current non-stroking color
            for (int y = 0; y < height && !page.parser.isDisposed(); ++y) {
                for (int x = 0; x < width; ++x) {
                    // This is an exact ARGB match, so only pixels of exactly the maskVal colour
                    // become fully transparent, and every other pixel is painted newColor.
                    if (bitmap.getPixel(x, y) == maskVal) {
                        bitmap.setPixel(x, y, 0x00000000);
                    } else {
                        bitmap.setPixel(x, y, newColor);
                    }
                }
            }
        }
        // some image data have an SMask, we need to take this into account to give it transparency
        else if (imageDict.containsKey("SMask")) {
            // get the mask data and its dictionary
            final PdfObject smask = (PdfObject) imageDict.get("SMask");
            // The mask dictionary is needed only for its optional Matte entry.
            final Map smaskDict = smask.getDictionary();

            try {
                // a bitmap that Android decoded (e.g. a JPEG) is immutable and opaque; the blend
                // needs one that it can change and that has alpha
                if (!bitmap.isMutable()) {
                    // The opaque original is copied into a fresh ARGB_8888 bitmap and recycled,
                    // and the copy replaces it as the result.
                    final Bitmap decoded = bitmap;

                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    new Canvas(bitmap).drawBitmap(decoded, 0, 0, null);
                    decoded.recycle();
                }
                // decode the mask data into a bitmap
                final Bitmap smaskBitmap = decodeImage(smask, Bitmap.Config.RGB_565);
                // The mask decodes recursively through this same method and may have a different
                // size from the image, so it is sampled by scaling.
                final int smaskWidth = smaskBitmap.getWidth();
                final int smaskHeight = smaskBitmap.getHeight();
                // Nearest-neighbour sampling example: a 50-pixel-wide mask on a 100-pixel image
                // gives xScale 0.5, so image column 37 reads mask column 18.
                final float xScale = (float) smaskWidth / width;
                final float yScale = (float) smaskHeight / height;

                // get the matte color, if any
                final int matte;
                if (smaskDict.containsKey("Matte")) {
                    // Without Matte, matte is 0, so ma is 0 and the colours stay unchanged below.
                    matte = colorSpace.colorFromList(((PdfObject) smaskDict.get("Matte")).getArray());
                } else {
                    matte = 0;
                }
                final int ma = Color.alpha(matte);
                final int mr = Color.red(matte);
                final int mg = Color.green(matte);
                final int mb = Color.blue(matte);

                // blend in mask
                for (int y = 0; y < height && !page.parser.isDisposed(); ++y) {
                    final int sy = (int) (y * yScale);

                    for (int x = 0; x < width; ++x) {
                        final int c = bitmap.getPixel(x, y);
                        final int s = smaskBitmap.getPixel((int) (x * xScale), sy);
                        // the mask's gray (green: 6 bits in RGB_565) is the alpha; colours blended
                        // with a Matte colour (whose alpha ma is then 255) are taken back out of it
                        final int sa = Color.green(s);
                        // d is the divisor that undoes the premultiplication. Zero alpha or no
                        // matte uses 255, and (c - m)*255/255 + m then leaves c unchanged.
                        final int d = ma == 0 || sa == 0 ? 255 : sa;

                        // Example with a matte: red 150, mr 100 and sa 128 gives 50*255/128 = 99,
                        // plus 100, so red becomes 199. Results are clamped to 0..255.
                        bitmap.setPixel(x, y, Color.argb(sa,
                                                Math.max(0, Math.min(255, (Color.red(c) - mr) * 255 / d + mr)),
                                                Math.max(0, Math.min(255, (Color.green(c) - mg) * 255 / d + mg)),
                                                Math.max(0, Math.min(255, (Color.blue(c) - mb) * 255 / d + mb))));
                    }
                }

                // dispose the mask bitmap
                smaskBitmap.recycle();
            } catch (RuntimeException e) {
                // The image bitmap is recycled before rethrowing, so a failed mask leaves no
                // bitmap for the caller to release.
                bitmap.recycle();
                throw e;
            } catch (IOException e) {
                bitmap.recycle();
                throw e;
            }
        }

        // The caller owns the returned bitmap; drawImage recycles it after drawing.
        return bitmap;
    }

    /**
     <p>Get the number of samples read per pixel from raw image data.</p>

     @param  colorSpace  color space of the image
     @return number of samples per pixel
     */
    private static int samplesPerPixel(final ColorSpace colorSpace) {
        // These counts match how many samples each loop in decodeImage reads per pixel. An indexed
        // image reads one index per pixel however many components its palette colours have.
        switch (colorSpace.family) {
            case 0:
            case 7:
                return 1;
            case 1:
                return 3;
            case 2:
                return 4;
            default:
                return colorSpace.numComponents();
        }
    }

    /**
     <p>Closes and then fills and strokes the current path.</p>
     */
    @Override
    protected final void closeFillAndStroke() {
        // The fill is drawn before the stroke, so the outline is on top. The pending clip is
        // applied only after painting, so it limits later drawing but not this path.
        path.close();
        canvas.setMatrix(getDeviceMatrix());
        canvas.drawPath(path, state.textPaint);
        canvas.drawPath(path, state.strokePaint);
        if (clipPending) {
            canvas.clipPath(path);
        }
        // rewind empties the path but keeps its storage, and the fill type goes back to WINDING so
        // an even-odd rule from this operator does not carry over to the next path.
        path.rewind();
        path.setFillType(Path.FillType.WINDING);
        clipPending = false;
    }

    @Override
    protected final void fillAndStroke() {
        // Same order as closeFillAndStroke, without closing the open subpath first.
        canvas.setMatrix(getDeviceMatrix());
        canvas.drawPath(path, state.textPaint);
        canvas.drawPath(path, state.strokePaint);
        if (clipPending) {
            canvas.clipPath(path);
        }
        path.rewind();
        path.setFillType(Path.FillType.WINDING);
        clipPending = false;
    }

    /**
     <p>Draws an XObject, i.e. either an image or a Form.</p>

     @param  name    name of the object to draw
     @throws java.io.IOException if the XObject cannot be read
     */
    @Override
    protected final void drawXObject(final PdfObject name) throws IOException {
        // The named object is looked up in the XObject dictionary that findResource returns, which
        // can come from a form's pushed resources.
        final PdfObject xObjects = findResource("XObject");
        final String xObjectName = name.getString();
        final PdfObject image = (PdfObject) xObjects.getDictionary().get(xObjectName);
        final Map imageDict = image.getDictionary();
        final ByteBuilder subType;

        // The type is read from Subtype, and from S when Subtype is absent.
        if (imageDict.containsKey("Subtype")) {
            subType = ((PdfObject) imageDict.get("Subtype")).getName();
        } else {
            subType = ((PdfObject) imageDict.get("S")).getName();
        }

        if (subType.matchesString("Image")) {
            drawImage(image);
        } else if (subType.matchesString("Form")) {
            final Map dict = image.getDictionary();

            // Everything a form changes, from the CTM to the canvas clip, is undone by the
            // restoreState at its end.
            saveState();
            if (dict.containsKey("Matrix")) {
                PdfObject[] ctm = new PdfObject[6];

                // The six Matrix entries are converted to an Android matrix by MatrixUtil.
                ctm = (PdfObject[]) ((PdfObject) dict.get("Matrix")).getArray().toArray(ctm);
                final Matrix m = new Matrix();

                m.setValues(MatrixUtil.toMatrix(ctm));
                // preConcat applies the form matrix before the current CTM, mapping form space
                // into the page's user space.
                state.ctm.preConcat(m);
            }
            if (dict.containsKey("BBox")) {
                final RectF bbox = PdfPage.parseRect((PdfObject) dict.get("BBox"));

                // The device matrix is rebuilt after the form matrix is applied, so the BBox is
                // clipped in form space.
                canvas.setMatrix(getDeviceMatrix());
                canvas.clipRect(bbox);
            }

            final Map resources;

            if (dict.containsKey("Resources")) {
                resources = ((PdfObject) dict.get("Resources")).getDictionary();
            } else {
                resources = null;
            }
            if (resources != null) {
                // The form's resources stay on the stack only while its operators run, then they
                // are popped again.
                resourceStack.push(resources);
            }
            // Parsed operator lists are cached by stream, so a form drawn many times is parsed
            // only once.
            List operations = (List) page.parser.imageCache.get(image.getStream());

            if (operations == null) {
                operations = page.parser.getContentParser().parse(image.getStream().getDecodedData(), null);
                page.parser.imageCache.put(image.getStream(), operations);
            }
            processOperators(operations, null);
            if (resources != null) {
                resourceStack.pop();
            }
            restoreState();
        } else if (!subType.matchesString("PS")) {
            // PostScript XObjects are skipped without drawing; any other unknown subtype stops
            // rendering with IllegalStateException.
            throw new IllegalStateException("Unknown XObject type '" + subType + "'!");
        }
    }

    /**
     <p>Draws an inline image.</p>

     @param  image   image data
     @throws java.io.IOException if the image cannot be read
     */
    @Override
    protected final void drawInlineImage(final PdfObject image) throws IOException {
        // Inline images share the XObject image path, including the check that images are enabled.
        drawImage(image);
    }

    /**
     <p>Fills the current path using the non-stroking color as brush.</p>
     */
    @Override
    protected final void fill() {
        // The fill uses state.textPaint, which carries the non-stroking colour.
        canvas.setMatrix(getDeviceMatrix());
        canvas.drawPath(path, state.textPaint);
        if (clipPending) {
            canvas.clipPath(path);
        }
        path.rewind();
        path.setFillType(Path.FillType.WINDING);
        clipPending = false;
    }

    /**
     <p>Ends the current path without filling or stroking it.</p>
     */
    @Override
    protected final void endPath() {
        // The canvas matrix is set here too, so a pending clip is applied in device space like a
        // painted path.
        canvas.setMatrix(getDeviceMatrix());
        if (clipPending) {
            canvas.clipPath(path);
            clipPending = false;
        }
        path.rewind();
        path.setFillType(Path.FillType.WINDING);
    }

    /**
     <p>Strokes the current path using the stroke color as brush.</p>
     */
    @Override
    protected final void stroke() {
        // The pending clip follows the same rule: it is applied after painting and then cleared.
        canvas.setMatrix(getDeviceMatrix());
        canvas.drawPath(path, state.strokePaint);
        if (clipPending) {
            canvas.clipPath(path);
        }
        path.rewind();
        path.setFillType(Path.FillType.WINDING);
        clipPending = false;
    }

    /**
     <p>Prints a piece of text.</p>

     @param text text to print
     */
    @Override
    protected final void showText(final ByteBuilder text) {
        // The encoding returns two strings of equal length: the first gives the characters
        // measured and compared with ' ', and the second the original codes used to draw and to
        // look up widths.
        final TextState ts = state.textState;
        final Matrix trm = new Matrix(state.ctm);
        final PdfFont font = ts.font;
        final StringPair textEtc = font.getEncoding().decode(text);
        final String chars = textEtc.first;
        final String originChars = textEtc.second;
        final Matrix tmpMatrix = new Matrix();
        final Matrix fontMatrix = new Matrix();

        // Example: fontSize 10, horizontalScale 1 and rise 2 map glyph point (0,1) to (0,10) and
        // then to (0,8).
        fontMatrix.setScale(ts.fontSize * ts.horizontalScale, ts.fontSize);
        fontMatrix.postTranslate(0, -ts.rise);

        // draw individual text characters
        canvas.save();
        // The canvas is saved before the loop because every character replaces the canvas matrix.
        for (int i = 0, max = chars.length(); i < max; ++i) {
            // The composed matrix maps a glyph first through fontMatrix, then through the text
            // matrix, then through the CTM copy and finally through the page scale.
            tmpMatrix.set(textMatrix);
            tmpMatrix.preConcat(fontMatrix);
            tmpMatrix.postConcat(trm);
            tmpMatrix.postScale(scale, scale);

            canvas.setMatrix(tmpMatrix);
            // The font gets the full device matrix as well, so it can draw the glyph itself in
            // device space.
            font.drawChar(chars.charAt(i), originChars.charAt(i), this, tmpMatrix);

            // calculate width of single characterText
            float width = font.getWidth(originChars.charAt(i));

            // the font metrics contain no width data for the character -> use Android's metrics
            if (width < 0) {
                // A negative width from the font metrics means it has no width for this character,
                // and the Paint's measurement is used instead.
                width = state.textPaint.measureText(chars, i, i + 1);
            }
            // word spacing is added for space characters
            final float ws = chars.charAt(i) == ' ' ? ts.wordSpacing : 0;
            // move to next character with character and word spacing taken into account
            final float tx = (width * ts.fontSize + ts.charSpacing + ws) * ts.horizontalScale;

            // Example: width 0.5, fontSize 12, no spacing and horizontalScale 1 give tx = 6, and
            // preTranslate moves the text origin 6 units in text space for the next character.
            textMatrix.preTranslate(tx, 0);
        }
        // Restoring here gives the caller back the canvas matrix it had before this text ran.
        canvas.restore();
    }
}
