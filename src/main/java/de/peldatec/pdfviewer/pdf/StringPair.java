package de.peldatec.pdfviewer.pdf;

/**
 * A helper class to hold a pair of Strings
 */
public final class StringPair {

    /**
     * Both fields are set once in the constructor and may hold null.
     */
    public final String first, second;

    /**
     * Creates a new pair of strings
     *
     * @param   first   first string
     * @param   second  second string
     */
    public StringPair(final String first, final String second) {
        this.first = first;
        this.second = second;
    }
}
