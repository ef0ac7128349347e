package de.peldatec.pdfviewer.pdf;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import de.peldatec.common.util.Callback;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Abstract base class for a class to interpret content streams and render their content on the given target
 */
public abstract class ContentStreamInterpreter {
    
    /**
     * PDF page on which we operate
     */
    protected final PdfPage page;
    /**
     * Rendering scale
     */
    protected final float scale;
    /**
     * Stack for resource handling
     */
    protected final Stack resourceStack = new Stack<Object>();
    /**
     * Keeps track of the rendering state
     */
    protected RenderState state = new RenderState();
    /**
     * Saved render states
     */
    private Stack stateStack = new Stack<Object>();
    /**
     * Keeps track of the current path
     */
    protected final Path path = new Path();
    /**
     * Current point of the path and the start of its subpath
     */
    private final PointF currentPoint = new PointF(), subpathStart = new PointF();
    /**
     * Text matrix
     */
    protected final Matrix textMatrix = new Matrix();
    /**
     * Text line matrix, from which the text matrix is derived when the text position moves
     */
    private Matrix lineMatrix = new Matrix();
    /**
     * Helper matrix used for temporary computations
     */
    protected final Matrix scratchMatrix = new Matrix();
    /**
     * Is there a clipping operation pending?
     */
    protected boolean clipPending = false;
    /**
     * Keeps track of the compatibility level
     */
    private int compatibilityDepth = 0;
    /**
     * Stores the font glyph map resources
     */
    private Map fontResources = null;
    
    /**
     * Creates a new content stream interpreter for the given PDF page and scale
     * 
     * @param page      PDF page on which we operate
     * @param scale     scale factor to use
     */
    public ContentStreamInterpreter(final PdfPage page, final float scale) {
        // The page resources form the bottom of resourceStack. Font glyph maps pushed by Tf sit
        // above them and are searched first.
        this.page = page;
        this.scale = scale;
        
        // add Resource
        this.resourceStack.push(this.page.getResources());
        
        // set initial transformation
        final RectF box = this.page.getCropBox();

        // The initial ctm translates by (-left, height + top) of the crop box. With the y flip in
        // getDeviceMatrix, a crop box at 0,0 with height 792 maps y=0 to 792 and y=792 to 0.
        this.state.ctm.setTranslate(0, box.height());
        this.state.ctm.postTranslate(-box.left, box.top);
        
        // set the path fill type
        this.path.setFillType(Path.FillType.WINDING);
    }
    
    /**
     * Returns the transformation matrix to use on the device represented by this resource handler
     * 
     * @return  transformation matrix to use for Android canvasses
     */
    protected final Matrix getDeviceMatrix() {
        // The result is the shared scratchMatrix, so the next call or any other use of
        // scratchMatrix overwrites it; copy it if it must be kept. The y flip applies first, then
        // the ctm, then the scale, so a scale of 2 doubles the final device coordinates.
        this.scratchMatrix.set(this.state.ctm);
        this.scratchMatrix.preScale(1, -1);
        this.scratchMatrix.postScale(this.scale, this.scale);
        
        return this.scratchMatrix;
    }

    /**
     * Search the objects resource stack for an entry with the given name and return it if found
     * 
     * @param name      name of an object in the page's resource dictionary
     * @return          found object or null if the given name is not in the page resource dictionary
     */
    protected final PdfObject findResource(final String name) {
        // Searches from the top of the stack down, so a font glyph map shadows page resources of
        // the same name. Every stack entry must be a Map.
        PdfObject res = null;
        
        for (int i = this.resourceStack.size() - 1; res == null && i >= 0; --i) {
            res = (PdfObject) ((Map) this.resourceStack.get(i)).get(name);
        }
        
        return res;
    }
    
    /**
     * Process all operators
     * 
     * @param operators     ordered list of operators in the content stream
     * @param listener      listener for storing information about the parsing progress
     */
    public final void processOperators(final List operators, final Callback listener) {
        // The callback fires once more than 1% of the operators have passed since the last call.
        // For example, 1000 operators give progressCheck 10 and calls at 11, 22, 33 and so on.
        // Below 100 operators it is 0, and the callback fires for every operator after the first.
        final int progressCheck = operators.size() / 100;
        int currentPosition = 0, progress = 0;
        
        // Cancellation is checked before each operator. A cancelled run stops where it is and
        // keeps the state reached so far.
        for (final int nOperators = operators.size(); currentPosition < nOperators && !this.page.parser.isDisposed(); ++currentPosition) {
            // trigger progress callback
            if (null != listener && currentPosition - progress > progressCheck) {
                listener.onChange(currentPosition * 100 / nOperators);
                progress = currentPosition;
            }
            
            final PdfOperation operation = (PdfOperation) operators.get(currentPosition);
            
            // An exception from one operator, such as too few operands, an unknown resource or an
            // unmatched Q, becomes a page warning, and the loop goes on with the next operator.
            try {
                // operator names are hashed with the last character in the highest byte
                switch (operation.getNameHash()) {
                // Single-character operators hash to their character code, so 34 is the double
                // quote and 39 the single quote. For longer names the first character is in the
                // lowest byte, so BT is 'B' | 'T' << 8.
                case 34:    // "
                    // The operands are word spacing, character spacing and text. Both spacings are
                    // stored before the line move so showText uses them.
                    final ByteBuilder nextLineText = operation.getOperands()[2].getName();

                    // set word and character spacing, using the values specified by operands
                    this.state.textState.wordSpacing = operation.getOperands()[0].getFloat();
                    this.state.textState.charSpacing = operation.getOperands()[1].getFloat();
                    this.translateMatrix(0, -this.state.textState.leading);
                    this.showText(nextLineText);
                    break;
                case 39:    // '
                    final ByteBuilder nextLine = operation.getOperands()[0].getName();
                    
                    // move to next text line and show text
                    translateMatrix(0, -this.state.textState.leading);
                    showText(nextLine);
                    break;
                // Both the text and the line matrix start as identity in every text object.
                case (((int) 'T') << 8) | 'B':
                    // begin text
                    this.textMatrix.reset();
                    this.lineMatrix.reset();
                    break;
                case (((int) 'X') << 8) | 'B':
                    // start compatibility section
                    ++this.compatibilityDepth;
                    break;
                case (((int) 'X') << 8) | 'E':
                    // end compatibility section
                    --this.compatibilityDepth;
                    break;
                case (((int) 'c') << 8) | 'T':
                    this.state.textState.charSpacing = operation.getOperands()[0].getFloat();
                    break;
                case (((int) 'd') << 8) | 'T':
                    // move text position
                    translateMatrix(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat());
                    break;
                // TD stores the negated y offset as leading, so a later T* repeats the same move.
                // For example, TD 0 -14 sets leading 14, and T* then also moves by (0, -14).
                case (((int) 'D') << 8) | 'T':
                    // move text position + set leading
                    this.state.textState.leading = -operation.getOperands()[1].getFloat();
                    translateMatrix(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat());
                    break;
                // At most one glyph map sits above the page resources. The previous font's map, if
                // it pushed one, is popped before the new one is pushed. This relies on nothing
                // else being pushed between two Tf operators.
                case (((int) 'f') << 8) | 'T':
                    if (null != this.fontResources) {
                        this.resourceStack.pop();
                        this.fontResources = null;
                    }

                    final PdfFont font = this.page.getFont(findResource("Font"), operation.getOperands()[0].getString());
                    
                    // select font and size
                    this.state.textState.font = font;
                    this.state.textState.fontSize = operation.getOperands()[1].getFloat();
                    this.state.textPaint.setTypeface(font.getTypeface());
                    
                    // font might have embedded ressources, add them to the resource stack
                    this.fontResources = font.getGlyphMap();
                    
                    if (null != this.fontResources) {
                        this.resourceStack.push(this.fontResources);
                    }
                    
                    if (null != font.embeddedTypeface) {
                        this.page.usesEmbeddedFonts = true;
                    }
                    break;
                case (((int) 'J') << 8) | 'T':
                    // show and position text
                    this.showTextArray(operation.getOperands()[0].getArray());
                    break;
                case (((int) 'j') << 8) | 'T':
                    // show text
                    this.showText(operation.getOperands()[0].getName());
                    break;
                case (((int) 'L') << 8) | 'T':
                    // set text leading
                    this.state.textState.leading = operation.getOperands()[0].getFloat();
                    break;
                case (((int) 'm') << 8) | 'T':
                    // set text matrix
                    final float[] textMatrixElements = MatrixUtil.toMatrix(operation.getOperands());
                    
                    // Tm also sets the line matrix, so later Td, TD and T* moves start from this
                    // position.
                    this.textMatrix.setValues(textMatrixElements);
                    this.lineMatrix.setValues(textMatrixElements);
                    break;
                // Modes 4 to 7 get the same paint treatment as 0 to 3. The visible modes reset
                // alpha to 255, so an earlier invisible mode does not persist. Any other value
                // throws and becomes a page warning.
                case (((int) 'r') << 8) | 'T':
                    final int renderingMode = operation.getOperands()[0].getInt();
                    
                    // correctly handle the operators, that affect the Android paint
                    switch (renderingMode) {
                        case 0:
                        case 4:
                            this.state.textPaint.setStyle(Paint.Style.FILL);
                            this.state.textPaint.setAlpha(255);
                            break;
                        case 1:
                        case 5:
                            this.state.textPaint.setStyle(Paint.Style.STROKE);
                            this.state.textPaint.setAlpha(255);
                            break;
                        case 2:
                        case 6:
                            this.state.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            this.state.textPaint.setAlpha(255);
                            break;
                        case 3:
                        case 7:
                            this.state.textPaint.setAlpha(0);
                            break;
                        default:
                            throw new IllegalStateException("Unknown rendering mode: '" + renderingMode + "'!");
                    }
                    break;
                case (((int) 's') << 8) | 'T':
                    this.state.textState.rise = operation.getOperands()[0].getFloat();
                    break;
                case (((int) 'w') << 8) | 'T':
                    this.state.textState.wordSpacing = operation.getOperands()[0].getFloat();
                    break;
                case (((int) 'z') << 8) | 'T':
                    // Tz is a percentage: 100 gives a factor of 1, and 50 halves the width.
                    this.state.textState.horizontalScale = operation.getOperands()[0].getFloat() / 100f;
                    break;
                case (((int) '*') << 8) | 'T':
                    this.translateMatrix(0, -this.state.textState.leading);
                    break;
                // Starred variants switch the path to even-odd filling and then share the
                // unstarred code. The fill type stays even-odd for later paths until something
                // sets it again.
                case (((int) '*') << 8) | 'b':
                    this.path.setFillType(Path.FillType.EVEN_ODD);
                    // fall-through intentional!
                case 'b':
                    this.closeFillAndStroke();
                    break;
                case (((int) '*') << 8) | 'B':
                    this.path.setFillType(Path.FillType.EVEN_ODD);
                    // fall-through intentional!
                case 'B':
                    this.fillAndStroke();
                    break;
                // s closes the path before stroking, while S strokes it as it is.
                case 's':
                    this.path.close();
                    // fall-through intentional
                case 'S':
                    this.stroke();
                    break;
                case (((int) '*') << 8) | 'W':
                    this.path.setFillType(Path.FillType.EVEN_ODD);
                    // fall-through intentional
                case 'W':
                    // The clip is only flagged here. The path stays in place for the painting
                    // operator that follows.
                    this.clipPending = true;
                    break;
                case (((int) '*') << 8) | 'f':
                    this.path.setFillType(Path.FillType.EVEN_ODD);
                    // fall-through intentional
                case 'F':
                case 'f':
                    this.fill();
                    break;
                case 'h':
                    this.path.close();
                    this.currentPoint.set(this.subpathStart);
                    break;
                case 'j':
                    this.setLineJoin(operation.getOperands()[0].getInt());
                    break;
                case 'J':
                    this.setLineCap(operation.getOperands()[0].getInt());
                    break;
                case 'm':
                    this.path.moveTo(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat());
                    this.subpathStart.set(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat());
                    this.currentPoint.set(this.subpathStart);
                    break;
                case 'l':
                    this.path.lineTo(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat());
                    this.currentPoint.set(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat());
                    break;
                case 'M':
                    this.state.strokePaint.setStrokeMiter(operation.getOperands()[0].getFloat());
                    break;
                case 'w':
                    this.state.strokePaint.setStrokeWidth(operation.getOperands()[0].getFloat());
                    break;
                case 'n':
                    this.endPath();
                    break;
                case 'q':
                    // push current context
                    this.saveState();
                    break;
                case 'Q':
                    // restore current context
                    this.restoreState();
                    break;
                case 'v':
                    // the first control point equals the current point
                    this.path.cubicTo(this.currentPoint.x, this.currentPoint.y,
                            operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat(),
                            operation.getOperands()[2].getFloat(), operation.getOperands()[3].getFloat());
                    this.currentPoint.set(operation.getOperands()[2].getFloat(), operation.getOperands()[3].getFloat());
                    break;
                case 'y':
                    // the last control point equals the end point
                    this.path.cubicTo(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat(),
                            operation.getOperands()[2].getFloat(), operation.getOperands()[3].getFloat(),
                            operation.getOperands()[2].getFloat(), operation.getOperands()[3].getFloat());
                    this.currentPoint.set(operation.getOperands()[2].getFloat(), operation.getOperands()[3].getFloat());
                    break;
                case 'c':
                    this.path.cubicTo(operation.getOperands()[0].getFloat(), operation.getOperands()[1].getFloat(),
                            operation.getOperands()[2].getFloat(), operation.getOperands()[3].getFloat(),
                            operation.getOperands()[4].getFloat(), operation.getOperands()[5].getFloat());
                    this.currentPoint.set(operation.getOperands()[4].getFloat(), operation.getOperands()[5].getFloat());
                    break;
                // Later SC/SCN and sc/scn values are read in the color space set here.
                case (((int) 'S') << 8) | 'C':
                    // set colorspace for stroking
                    this.state.strokeSpace = parseColorSpace(operation.getOperands()[0]);
                    break;
                case (((int) 's') << 8) | 'c':
                    // set colorspace for non-stroking
                    this.state.fillSpace = parseColorSpace(operation.getOperands()[0]);
                    break;
                case 'G':
                    // set grayscale colorspace and color for stroking
                    this.state.strokeSpace = ColorSpace.forId(0);
                    this.state.strokePaint.setColor(this.state.strokeSpace.colorFromValues(operation.getOperands()));
                    break;
                // Non-stroking colors go to textPaint, while stroking colors go to strokePaint.
                case 'g':
                    // set grayscale colorspace and color for non-stroking
                    this.state.fillSpace = ColorSpace.forId(0);
                    this.state.textPaint.setColor(this.state.fillSpace.colorFromValues(operation.getOperands()));
                    break;
                case (((int) 'G') << 8) | 'R':
                    // set RGB colorspace and color for stroking
                    this.state.strokeSpace = ColorSpace.forId(1);
                    this.state.strokePaint.setColor(this.state.strokeSpace.colorFromValues(operation.getOperands()));
                    break;
                case (((int) 'g') << 8) | 'r':
                    // set RGB colorspace and color for non-stroking
                    this.state.fillSpace = ColorSpace.forId(1);
                    this.state.textPaint.setColor(this.state.fillSpace.colorFromValues(operation.getOperands()));
                    break;
                case 'K':
                    // set CMYK colorspace and color for stroking
                    this.state.strokeSpace = ColorSpace.forId(2);
                    this.state.strokePaint.setColor(this.state.strokeSpace.colorFromValues(operation.getOperands()));
                    break;
                case 'k':
                    // set CMYK colorspace and color for non-stroking
                    this.state.fillSpace = ColorSpace.forId(2);
                    this.state.textPaint.setColor(this.state.fillSpace.colorFromValues(operation.getOperands()));
                    break;
                case (((int) 'C') << 8) | 'S':
                case (((int) 'N') << 16) | (((int) 'C') << 8) | 'S':
                    // set colorspace specific color for stroking
                    this.state.strokePaint.setColor(this.state.strokeSpace.colorFromValues(operation.getOperands()));
                    break;
                case (((int) 'c') << 8) | 's':
                case (((int) 'n') << 16) | (((int) 'c') << 8) | 's':
                    // set colorspace specific color for non-stroking
                    this.state.textPaint.setColor(this.state.fillSpace.colorFromValues(operation.getOperands()));
                    break;
                case (((int) 'e') << 8) | 'r':
                    // The operands are x, y, width and height. A negative width or height is
                    // passed on as a rectangle with swapped edges, added clockwise and closed.
                    final float left = operation.getOperands()[0].getFloat();
                    final float top = operation.getOperands()[1].getFloat();
                    final float width = operation.getOperands()[2].getFloat();
                    final float height = operation.getOperands()[3].getFloat();
                    final RectF rect = new RectF(left, top, left + width, top + height);

                    this.path.addRect(rect, Path.Direction.CW);
                    this.path.close();
                    this.subpathStart.set(left, top);
                    this.currentPoint.set(this.subpathStart);
                    
                    break;
                case (((int) 's') << 8) | 'g':
                    // graphical state; we handle line widths and some parameters of the stroke
                    final Map extGState = ((PdfObject) this.findResource("ExtGState").getDictionary().get(operation.getOperands()[0].getString())).getDictionary();
                    
                    // Only LW, ML, LC and LJ are applied, and other keys are ignored. A missing
                    // ExtGState resource or entry throws and becomes a page warning.
                    if (extGState.containsKey("LW")) {
                        this.state.strokePaint.setStrokeWidth(((PdfObject) extGState.get("LW")).getFloat());
                    }
                    if (extGState.containsKey("ML")) {
                        this.state.strokePaint.setStrokeMiter(((PdfObject) extGState.get("ML")).getFloat());
                    }
                    if (extGState.containsKey("LC")) {
                        this.setLineCap(((PdfObject) extGState.get("LC")).getInt());
                    }
                    if (extGState.containsKey("LJ")) {
                        this.setLineJoin(((PdfObject) extGState.get("LJ")).getInt());
                    }
                    break;
                case (((int) 'm') << 8) | 'c':
                    // concatenate the given matrix to the current transformation matrix
                    final float[] ctmElements = MatrixUtil.toMatrix(operation.getOperands());
                    // preConcat applies the new matrix before the existing ctm, so its values are
                    // in the current user space.
                    final Matrix ctmChange = new Matrix();

                    ctmChange.setValues(ctmElements);
                    this.state.ctm.preConcat(ctmChange);
                    break;
                case (((int) 'I') << 8) | 'E':
                    this.drawInlineImage(operation.getOperands()[0]);
                    break;
                case (((int) 'o') << 8) | 'D':
                    this.drawXObject(operation.getOperands()[0]);
                    break;
                default:
                    break;
                }
            } catch (Exception ex) {
                this.page.warnings.add(Log.getStackTraceString(ex));
            }
        }
    }
    
    /**
     * Save current render state to build block
     */
    protected void saveState() {
        // A clone is pushed so later changes to the live state cannot alter the saved one. The
        // path, text matrices, resource stack and clipPending are fields of this class and are not
        // saved.
        this.stateStack.push(this.state.clone());
    }

    /**
     * Restore render state by poping it from the stack
     */
    protected void restoreState() {
        // An unmatched Q throws EmptyStackException and leaves state unchanged. processOperators
        // records it as a warning.
        this.state = (RenderState) this.stateStack.pop();
    }

    /**
     * Current path was closed so fill and stroke it
     */
    protected abstract void closeFillAndStroke();

    /**
     * Current path was filled and stroked
     */
    protected abstract void fillAndStroke();
    
    /**
     * Current path was filled
     */
    protected abstract void fill();
    
    /**
     * Current path was stroked
     */
    protected abstract void stroke();
    
    /**
     * Current path should end
     */
    protected abstract void endPath();
    
    /**
     * Create a color space from the given color space operand.
     * It might be a name that has to be looked up or a list similar to [/Indexed ...]
     * 
     * @param operand   operand specifying the colorSpace
     * @return          created colorspace
     */
    protected final ColorSpace parseColorSpace(final PdfObject operand) {
        // A name is first looked up in the ColorSpace resources. Any failure there, such as no
        // dictionary or no entry, falls back to using the operand name itself. In the array form
        // the first element gives the family, and the whole array is passed on.
        ColorSpace result;

        // colorspace is specified by a name
        if (operand.getType() == 3) {
            // use resource entry as parameter
            try {
                final Map colorSpaceResources = this.findResource("ColorSpace").getDictionary();
                final PdfObject colorSpaceDef = (PdfObject) colorSpaceResources.get(operand.getString());

                if (colorSpaceDef.getType() == PdfObject.ARRAY) {
                    result = ColorSpace.forNameAndList(((PdfObject) colorSpaceDef.getArray().get(0)).getString(), colorSpaceDef.getArray());
                } else {
                    result = ColorSpace.forName(colorSpaceDef.getString());
                }
            } catch (Exception ex) {
                // colorspace name does not point to a resource; use it directly
                result = ColorSpace.forName(operand.getString());
            }
        } // colorspace is specified as list
        else if (operand.getType() == PdfObject.ARRAY) {
            result = ColorSpace.forNameAndList(((PdfObject) operand.getArray().get(0)).getString(), operand.getArray());
        } else {
            result = ColorSpace.forName(operand.getString());
        }

        return result;
    }
    
    /**
     * Draws an inline image
     * 
     * @param inlineDict    dictionary of the inline picture
     */
    protected abstract void drawInlineImage(final PdfObject inlineDict) throws IOException;
    
    /**
     * Draws an XObject
     * 
     * @param xObjectName   name of the object
     */
    protected abstract void drawXObject(final PdfObject xObjectName) throws IOException;
    
    /**
     * Shows text at the given text matrix position
     * 
     * @param text      text to show
     */
    protected abstract void showText(final ByteBuilder text);
    
    /**
     * Translate the matrix
     * 
     * @param tx        x-translation
     * @param ty        y-translation
     */
    private void translateMatrix(float tx, float ty) {
        // The offset goes to the line matrix, and the text matrix is then reset to it, so any
        // advance made by showText since the line start is dropped. ty is negated, so Td 10 -14
        // translates by (10, 14).
        final Matrix matrix = new Matrix();
        matrix.setTranslate(tx, -ty);
        this.lineMatrix.preConcat(matrix);
        this.textMatrix.set(this.lineMatrix);
    }

    /**
     * Set line cap style
     * 
     * @param arg       line cap style
     */
    private void setLineCap(final int arg) {
        // Any value other than 0 or 1, including out-of-range ones, becomes SQUARE.
        this.state.strokePaint.setStrokeCap(arg == 0 ? Paint.Cap.BUTT : arg == 1 ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
    }

    /**
     * Set line join style
     * 
     * @param arg       line join style to use
     */
    private void setLineJoin(final int arg) {
        // Any value other than 0 or 1, including out-of-range ones, becomes BEVEL.
        this.state.strokePaint.setStrokeJoin(arg == 0 ? Paint.Join.MITER : arg == 1 ? Paint.Join.ROUND : Paint.Join.BEVEL);
    }
    
    /**
     * Shows an array of text using the current font. Might also reposition the text if numbers are found in the array.
     * 
     * @param array     array of text and position placeholders
     */
    protected void showTextArray(final List array) {
        // draw the array contents
        for (final Iterator it = array.iterator(); it.hasNext();) {
            final PdfObject o = (PdfObject) it.next();
            
            // Array entries other than numbers and strings are skipped.
            switch (o.getType()) {
                case PdfObject.NUMBER:
                    // a number moves the text position
                    final float tj = o.getFloat();
                    // A number n shifts by -n/1000 × fontSize × horizontalScale in text space. For
                    // example, -250 at size 12 and scale 1 moves 3 units forward.
                    this.textMatrix.preTranslate(-tj / 1000f * this.state.textState.fontSize * this.state.textState.horizontalScale, 0);

                    break;
                case PdfObject.STRING:
                    // a string is shown
                    this.showText(o.getName());
                    break;
            }
        }
    }
}
