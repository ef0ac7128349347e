/*
 * Turns a six-number PDF matrix [a b c d e f] into a nine-element array [a, -c, e, -b, d, -f, 0,
 * 0, 1]; elements 6 and 7 stay 0 from array creation.
 */
package de.peldatec.pdfviewer.pdf;

/**
 * Converts PdfObjects to a matrix
 * 
 */
public final class MatrixUtil {

    /**
     * Convert a dictionary object to a matrix
     *
     * @param   matrix  array consisting of 6 numbers
     */
    public static final float[] toMatrix(final PdfObject[] matrix) {
        final float[] result = new float[9];

        result[0] = matrix[0].getFloat();
        result[1] = -matrix[2].getFloat();
        result[3] = -matrix[1].getFloat();
        result[4] = matrix[3].getFloat();
        result[2] = matrix[4].getFloat();
        result[5] = -matrix[5].getFloat();
        result[8] = 1;

        return result;
    }
}
