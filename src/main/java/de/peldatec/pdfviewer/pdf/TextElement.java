/*
 * Immutable pair of a text and its CSS style; toString gives only the text, so printing or
 * concatenating an element drops the style.
 */
package de.peldatec.pdfviewer.pdf;

/**
 * A piece of text with its CSS style
 */
final class TextElement {

    /**
     * the text
     */
    final String text;
    /**
     * CSS style of the text
     */
    final String style;

    /**
     * Create a new text element
     *
     * @param   text    the text
     * @param   style   CSS style of the text
     */
    TextElement(final String text, final String style) {
        this.text = text;
        this.style = style;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
