/*
 * Records how many bytes the character codes of a CMap codespace range take. The no-argument form
 * describes one-byte codes from 0 to 0xFF.
 */
package de.peldatec.pdfviewer.pdf;

/**
 * A range of valid character codes of a CMap
 */
final class CodespaceRange {

    /**
     * number of bytes of the codes in this range
     */
    final int length;

    /**
     * Create the range of one-byte codes, used by the predefined encodings
     */
    CodespaceRange() {
        this(0, 0xFF, 1);
    }

    /**
     * Create a new codespace range
     *
     * @param   low     lowest code of the range (only the code length is used)
     * @param   high    highest code of the range
     * @param   length  number of bytes of the codes in this range
     */
    CodespaceRange(final int low, final int high, final int length) {
        this.length = length;
    }
}
