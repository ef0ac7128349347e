/*
 * Holds one parsed content-stream operator and its operands, and folds the operator name into an
 * int at construction so that it can be compared as a number.
 */
package de.peldatec.pdfviewer.pdf;

/**
 * Parsed operation from PDF stream.
 * Stores the operation name and list of parameters.
 */
public final class PdfOperation {

    /**
     * name of operation
     */
    private final String name;
    /**
     * hashcode of name
     */
    private final int nameHash;
    /**
     * operation parameters
     */
    private final PdfObject[] operands;

    /**
     * Create a new operation
     * @param   name    name
     * @param   operands    parameters
     */
    public PdfOperation(final String name, final PdfObject[] operands) {
        this.name = name;
        this.operands = operands;

        // we calculate a hashcode using 8 bits per char
        int hashcode = 0;
        // Each character is added 8 bits further left; e.g. 'Tj' gives 84 + (106 << 8) = 27220.
        // From the fifth character on, the shift count wraps modulo 32, so longer names can share
        // a key.
        for (int ii = 0, count = name.length(), shift = 0; ii < count; ++ii, shift += 8) {
            hashcode += name.charAt(ii) << shift;
        }
        this.nameHash = hashcode;
    }

    /**
     * Get the hashcode of the operation name.
     *
     * @return  the hashcode of the operation name
     */
    public final int getNameHash() {
        return nameHash;
    }

    /**
     * Get the parameters for this operation
     *
     * @return  array with parameters
     */
    public final PdfObject[] getOperands() {
        // The stored array itself is returned, so a caller's changes reach this operation.
        return operands;
    }

    /**
     * Get a string representation of this operation, consisting of 
     * the parameters and name.
     *
     * @return  operands and operator name like "/foo 1 2 Tjs"
     */
    @Override
    public final String toString() {
        final StringBuilder result = new StringBuilder();

        // Each operand is followed by a space; with no operands, only the name is returned.
        for (PdfObject operand : operands) {
            result.append(operand.toString());
            result.append(' ');
        }
        
        result.append(name);
        return result.toString();
    }
}
