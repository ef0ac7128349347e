/*
 * Collects text elements keyed by their y coordinate and turns them into plain text or simple HTML
 * with one line per distinct y. A TreeMap keeps the lines sorted by ascending y, and elements
 * within a line keep the order in which they were added. toHtml also opens a new styled span
 * wherever an element's style differs from the one before it, carrying the style across line
 * breaks.
 */
package de.peldatec.pdfviewer.pdf;

import android.text.Html;
import android.text.SpannedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 <p>Collects text elements line by line.</p>
 */
public final class HtmlTextCollector {

    /**
     <p>Collects text.</p>
     */
    private final Map blocks;

    /**
     <p>Create new HtmlTextCollector.</p>
     */
    public HtmlTextCollector() {
        // The TreeMap orders lines by ascending Float y. Only exactly equal values share a line,
        // so 100.0 and 100.01 become two lines.
        this.blocks = new TreeMap();
    }

    /**
     <p>Add a piece of text.</p>

     @param  y       y coordinate
     @param  textElement   string to write
     */
    public final void addText(final Float y, final TextElement textElement) {
        List items = (List) blocks.get(y);

        if (items == null) {
            items = new ArrayList(1);
            items.add(textElement);

            blocks.put(y, items);
        }
        else {
            items.add(textElement);
        }
    }

    /**
     <p>Get the text that was collected so far.</p>

     @return collected text as a plain string, one line per y coordinate
     */
    @Override
    public final String toString() {
        final StringBuilder buffer = new StringBuilder();

        // Each element's toString output is joined without separators, each line is trimmed, and
        // an empty map gives an empty string.
        for (final Iterator coords = blocks.keySet().iterator(); coords.hasNext();) {
            final Float yCoord = (Float) coords.next();
            final List items = (List) blocks.get(yCoord);

            final StringBuilder textBuilder = new StringBuilder();
            for (final Iterator iter = items.iterator(); iter.hasNext();) {
                final TextElement textElement = (TextElement) iter.next();

                textBuilder.append(textElement.toString());
            }

            buffer.append(textBuilder.toString().trim());
            buffer.append("\n");
        }

        return buffer.toString().trim();
    }

    /**
     * Builds HTML with one <br/>-terminated line per y coordinate and a new span each time the
     * style changes.
     */
    public final String toHtml() {
        final StringBuilder buffer = new StringBuilder();
        String previousProperty = "";

        // The document starts with one span and no style, which the first style change closes.
        buffer.append("<html><title></title><body><p><span>");

        for (final Iterator coords = blocks.keySet().iterator(); coords.hasNext();) {
            final Float yCoord = (Float) coords.next();
            final List elements = (List) blocks.get(yCoord);
            final StringBuilder textBuilder = new StringBuilder();

            for (final Iterator iter = elements.iterator(); iter.hasNext();) {
                final TextElement textElement = (TextElement) iter.next();
                String textToAppend = textElement.text;

                // previousProperty lives outside the line loop, so a style carries over into the
                // next line and only a real change emits a new span. An element whose style is
                // empty never opens one.
                if(!textElement.style.equals(previousProperty))
                {
                    previousProperty = textElement.style;
                    textBuilder.append("</span>");
                    textBuilder.append("<span style=\"" + previousProperty + "\">");
                }

                // Html.toHtml escapes the text, turns a line break into <br> and wraps it in <p ...>
                textToAppend = Html.toHtml(new SpannedString(textToAppend)).trim();
                if(textToAppend.toLowerCase().startsWith("<p") && textToAppend.toLowerCase().endsWith("</p>"))
                {
                    // The text after the first '>' has the opening tag removed, and the length
                    // minus 4 drops the closing "</p>", leaving only the escaped content.
                    textToAppend = textToAppend.substring(textToAppend.indexOf('>') + 1, textToAppend.length() - 4);
                }

                textBuilder.append(textToAppend);
            }

            buffer.append(textBuilder.toString().trim());
            // Lines end with <br/> and CRLF inside the single paragraph, rather than becoming
            // separate paragraphs.
            buffer.append("<br/>");
            buffer.append("\r\n");
        }

        buffer.append("</span></p></body></html>");
        return buffer.toString().trim();
    }

}
