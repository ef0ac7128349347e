/*
 * Turns one TrueType glyph record into an Android Path in font units. The public getPath starts a
 * recursion. A record with a non-negative contour count is a simple glyph: addContours decodes its
 * point flags and delta coordinates, x first and then y through readCoordinates, into lines and
 * quadratic curves. A negative count marks a composite glyph: each component is looked up in the
 * GlyfTable, drawn by a recursive call and added with its own affine matrix. The buffer and offset
 * are fixed at construction and only read, so one Glyph can build its path any number of times.
 */
package de.peldatec.pdfviewer.pdf.opentype;

import android.graphics.Matrix;
import android.graphics.Path;

import java.nio.ByteBuffer;

/**
 * A glyph description from the 'glyf' table
 *
 */
public final class Glyph {

    /**
     * maximum nesting of composite glyphs
     */
    private static final int MAX_DEPTH = 8;

    /**
     * font data
     */
    private final ByteBuffer data;
    /**
     * offset of the glyph in the font data
     */
    private final int offset;

    /**
     * Creates a glyph
     *
     * @param   data    font data
     * @param   offset  offset of the glyph in the font data
     */
    Glyph(final ByteBuffer data, final int offset) {
        this.data = data;
        this.offset = offset;
    }

    /**
     * Creates the outline of the glyph
     *
     * @param   glyfTable   table holding the components of a composite glyph
     * @return  new path in font units, with y pointing up
     */
    public Path getPath(final GlyfTable glyfTable) {
        // Depth 0 is the outermost glyph; each component level adds one until MAX_DEPTH stops
        // further nesting.
        return getPath(glyfTable, 0);
    }

    /**
     * Creates the outline of the glyph
     *
     * @param   glyfTable   table holding the components of a composite glyph
     * @param   depth       nesting level of this glyph in composite glyphs
     * @return  new path in font units, with y pointing up
     */
    private Path getPath(final GlyfTable glyfTable, final int depth) {
        // Every call returns a fresh Path, and component paths are copied into it through addPath,
        // so no path is shared between calls.
        final Path path = new Path();
        // Read as a signed 16-bit value, since a negative count is what marks a composite glyph.
        final int numberOfContours = data.getShort(offset);

        if (numberOfContours >= 0) {
            addContours(path, numberOfContours);
        } else {
            // Component records start after the 10-byte header of contour count and bounding box;
            // each holds 16-bit flags and a 16-bit glyph index, followed by its arguments.
            int pos = offset + 10;
            int flags;

            do {
                flags = data.getChar(pos);

                // A component that is not found still has its arguments and scales read below, so
                // pos stays aligned for the next record even when nothing is drawn.
                final Glyph component = glyfTable.getGlyph(data.getChar(pos + 2));
                final float dx, dy;

                // the arguments are words if ARG_1_AND_2_ARE_WORDS is set, else bytes
                if ((flags & 1) != 0) {
                    dx = data.getShort(pos + 4);
                    dy = data.getShort(pos + 6);
                    pos += 8;
                } else {
                    dx = data.get(pos + 4);
                    dy = data.get(pos + 5);
                    pos += 6;
                }

                // the arguments are offsets if ARGS_ARE_XY_VALUES is set, point numbers are not supported
                final boolean xyValues = (flags & 2) != 0;
                // Row-major 3x3 matrix as Matrix.setValues expects it: identity scale with the
                // offsets in the translate slots, or zero translation when the arguments are point
                // numbers.
                final float[] values = {1, 0, xyValues ? dx : 0, 0, 1, xyValues ? dy : 0, 0, 0, 1};

                if ((flags & 8) != 0) {
                    // Scales are signed 2.14 fixed point, so dividing by 16384 maps 0x4000 to 1.0
                    // and 0x2000 to 0.5; this branch uses one scale for both axes.
                    values[0] = values[4] = data.getShort(pos) / 16384f;
                    pos += 2;
                } else if ((flags & 0x40) != 0) {
                    // Separate x and y scales, each in 2.14 fixed point.
                    values[0] = data.getShort(pos) / 16384f;
                    values[4] = data.getShort(pos + 2) / 16384f;
                    pos += 4;
                } else if ((flags & 0x80) != 0) {
                    // x' = xscale * x + scale10 * y, y' = scale01 * x + yscale * y
                    values[0] = data.getShort(pos) / 16384f;
                    // scale01 goes to the skew-y slot and scale10 to the skew-x slot, so the
                    // Matrix computes the mapping stated above.
                    values[3] = data.getShort(pos + 2) / 16384f;
                    values[1] = data.getShort(pos + 4) / 16384f;
                    values[4] = data.getShort(pos + 6) / 16384f;
                    pos += 8;
                }

                // Limiting depth ends the recursion when composites refer to each other or to
                // themselves; components beyond MAX_DEPTH are skipped without error.
                if (component != null && depth < MAX_DEPTH) {
                    final Matrix matrix = new Matrix();

                    matrix.setValues(values);
                    // The matrix scales before it translates; for example, scale 0.5 and dx 100
                    // map x 40 to 120.
                    path.addPath(component.getPath(glyfTable, depth + 1), matrix);
                }
            } while ((flags & 0x20) != 0);
        }

        return path;
    }

    /**
     * Adds the contours of a simple glyph to a path
     *
     * @param   path                path to add the contours to
     * @param   numberOfContours    number of contours of the glyph
     */
    private void addContours(final Path path, final int numberOfContours) {
        // Point index of the last point of each contour, read unsigned right after the header.
        final int[] endPts = new int[numberOfContours];

        for (int i = 0; i < numberOfContours; i++) {
            endPts[i] = data.getChar(offset + 10 + (i << 1));
        }

        // Contours number their points consecutively, so the last end point plus one is the point
        // count; no contours give no points and an empty path.
        final int numPoints = numberOfContours == 0 ? 0 : endPts[numberOfContours - 1] + 1;
        final int instructions = offset + 10 + (numberOfContours << 1);
        // Skips the 16-bit instruction length and the instructions it counts; hinting is not
        // applied.
        int pos = instructions + 2 + data.getChar(instructions);

        // read the flags, each may be repeated
        final int[] flags = new int[numPoints];

        for (int i = 0; i < numPoints; i++) {
            // Bytes are sign-extended, which only sets high bits that none of the tested flags
            // use.
            flags[i] = data.get(pos++);
            if ((flags[i] & 8) != 0) {
                // Bit 8 means the next byte repeats this flag that many more times, so flag 0x09
                // with count 2 covers three points; the i + 1 bound keeps a too large count inside
                // the array.
                for (int n = data.get(pos++) & 0xFF; n > 0 && i + 1 < numPoints; n--) {
                    flags[i + 1] = flags[i];
                    i++;
                }
            }
        }

        // read the coordinates, x first, then y
        final float[] x = new float[numPoints];
        final float[] y = new float[numPoints];

        // The x values come first and end where the y values begin, so the returned offset feeds
        // the second call; 2 and 0x10 are the x short and same bits, 4 and 0x20 the y ones.
        pos = readCoordinates(flags, x, pos, 2, 0x10);
        readCoordinates(flags, y, pos, 4, 0x20);

        int start = 0;

        for (int c = 0; c < numberOfContours; c++) {
            int first = start;
            int last = endPts[c];
            final float startX, startY;

            // start at an on-curve point, or between two off-curve points
            if ((flags[first] & 1) != 0) {
                // First point on-curve: the contour starts on it, and it is left out of the loop.
                startX = x[first];
                startY = y[first];
                first++;
            } else if ((flags[last] & 1) != 0) {
                // Otherwise an on-curve last point starts the contour and is dropped from the
                // loop, since the closing segment returns to it.
                startX = x[last];
                startY = y[last];
                last--;
            } else {
                // Both ends off-curve: the implied on-curve point midway between them starts the
                // contour, and all points stay in the loop.
                startX = (x[first] + x[last]) / 2;
                startY = (y[first] + y[last]) / 2;
            }
            path.moveTo(startX, startY);

            // pending off-curve control point
            boolean control = false;
            float controlX = 0, controlY = 0;

            // A pending control point is flushed as a quad to the next on-curve point; an on-curve
            // point with none pending gives a straight line.
            for (int i = first; i <= last; i++) {
                if ((flags[i] & 1) != 0) {
                    if (control) {
                        path.quadTo(controlX, controlY, x[i], y[i]);
                    } else {
                        path.lineTo(x[i], y[i]);
                    }
                    control = false;
                } else {
                    // two off-curve points imply an on-curve point between them
                    if (control) {
                        // For example, controls at (0,0) and (10,20) give a curve ending at
                        // (5,10), and (10,20) becomes the next control.
                        path.quadTo(controlX, controlY, (controlX + x[i]) / 2, (controlY + y[i]) / 2);
                    }
                    controlX = x[i];
                    controlY = y[i];
                    control = true;
                }
            }
            if (control) {
                // A control left over at the end curves back to the start point, so the contour
                // closes without a straight edge.
                path.quadTo(controlX, controlY, startX, startY);
            }
            path.close();
            // Taken from endPts rather than from last, which may have been decreased above.
            start = endPts[c] + 1;
        }
    }

    /**
     * Reads the delta encoded x or y coordinates of a simple glyph
     *
     * @param   flags       flags of the points
     * @param   coords      array receiving the absolute coordinates
     * @param   pos         offset of the coordinates in the font data
     * @param   shortFlag   flag for a one byte delta, i.e. X_SHORT or Y_SHORT
     * @param   sameFlag    flag for a positive one byte delta or else an unchanged coordinate
     * @return  offset behind the coordinates
     */
    private int readCoordinates(final int[] flags, final float[] coords, int pos, final int shortFlag, final int sameFlag) {
        // Coordinates are running sums from 0, so each point's value is the previous one plus its
        // delta.
        int value = 0;

        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & shortFlag) != 0) {
                // A one-byte delta is unsigned, and the same bit gives its sign: with it, byte 5
                // adds 5; without it, byte 5 subtracts 5.
                final int delta = data.get(pos++) & 0xFF;

                value += (flags[i] & sameFlag) != 0 ? delta : -delta;
            } else if ((flags[i] & sameFlag) == 0) {
                // Neither bit set: a signed 16-bit delta follows. The same bit without the short
                // bit repeats the previous value and reads no bytes.
                value += data.getShort(pos);
                pos += 2;
            }
            coords[i] = value;
        }

        return pos;
    }
}
