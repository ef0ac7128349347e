/*
 * Turns a page content stream into a flat list of PdfOperation objects. Operands are parsed and
 * collected until an operator keyword arrives, which then receives them as its argument array. An
 * inline image introduced by BI is read up to EI and added as ID and EI operations carrying a
 * stream built from the image data. Parsing stops when the document is disposed, when a token
 * cannot be parsed, or at the buffer's end, and always returns what was collected so far.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

import de.peldatec.common.util.Callback;

/**
 * Parser for the content streams of PDF pages
 */
public final class ContentParser {

    /**
     * parser to use
     */
    private final PdfDocument parser;

    /**
     * Create a new parser for a PDF document PdfPage
     *
     * @param parser PDFParser for general usage
     */
    public ContentParser(final PdfDocument parser) {
        this.parser = parser;
    }

    /**
     * Parse the document of a PDF PdfPage
     *
     * @param buffer           byte buffer with page content byte code
     * @param progressCallback callback that is notified when the parsing progress changes by at least 1%;
     *                         can be null in which case no progress is reported
     * @return list of parsed document objects;
     * this can be either an object or an operation based on the PDF specification
     */
    public final List parse(final ByteBuffer buffer, final Callback progressCallback) {
        final List ops = new ArrayList();

        // calculate progress percentage
        int newPercentage, lastReportPosition = 0;
        // Integer division: a 5000-byte buffer reports every 50 bytes, while a buffer under 100
        // bytes gives 0 and reports after every token that moves the position.
        final int bytesPerPercent = buffer.limit() / 100;

        // for the moment we'll collect the operands of the current operation in a list
        final List operands = new ArrayList();

        try {
            char c;
            // Disposal is checked before every token, so a disposed document stops parsing early
            // with a partial result.
            while (buffer.hasRemaining() && !parser.isDisposed()) {
                // skip white space
                c = PdfDocument.nextSignificantChar(buffer);

                // Operators begin with a letter or are the quote operators ' and "; everything
                // else starts an operand.
                if (!PdfDocument.isLetter(c) && c != '\'' && c != '"') {
                    // braces are ignored
                    if (c != '{' && c != '}') {
                        // operand found, parse it and add it to operand list
                        // if an unrecognizable token is found abort parsing
                        final PdfObject operand = parser.parseObject(c, buffer, false);

                        // Operands collected for the unfinished operation are dropped along with
                        // the rest of the stream.
                        if (operand == null) {
                            // abort parsing
                            return ops;
                        }

                        operands.add(operand);
                    }
                } else {
                    // operator found
                    // read operator name by reading until a white space character is found
                    ((Buffer) buffer).position(buffer.position() - 1);
                    // The significant character was already consumed by nextSignificantChar, so
                    // the position is stepped back one byte to include it in the keyword.
                    final ByteBuilder operator = parser.readKeyword(buffer);
                    // add the command and a copy of the operand array
                    ops.add(new PdfOperation(operator.toString(), (PdfObject[]) operands.toArray(new PdfObject[operands.size()])));
                    // The operands were copied into the operation's array before clearing, so each
                    // operation keeps its own operands.
                    operands.clear();
                    // if the operator is BI we have to continue parsing the content stream until we reach the EI operator
                    if (operator.matchesString("BI")) {
                        // The BI operation is already in the list, so the ID and EI operations
                        // follow it directly.
                        ops.addAll(parseInlineImage(buffer));
                    }
                }
                // report progress in 1% steps
                if (progressCallback != null && buffer.position() - lastReportPosition > bytesPerPercent) {
                    // Percentage from the current position, e.g. position 2500 of 5000 reports 50.
                    newPercentage = buffer.position() * 100 / buffer.limit();
                    progressCallback.onChange(newPercentage);
                    lastReportPosition = buffer.position();
                }
            }
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            // end of buffer
        }

        // Also reached after the exceptions above, which end parsing at the buffer's end.
        return ops;
    }

    /**
     * Parse an inline image and return the resulting image object stream and the EI command
     *
     * @param buffer byte buffer
     * @return list with image object stream and the EI command
     */
    private List parseInlineImage(ByteBuffer buffer) {
        // the parsed PDF objects
        final List ops = new ArrayList();
        // we have to replace the abbreviations with their actual image attributes
        final Map params = new HashMap();
        // abbreviations
        final String[] shortKeys = new String[]{"BPC", "CS", "D", "DP", "F", "H", "IM", "I", "W"};
        // image attribute values
        final String[] fullKeys = new String[]{"BitsPerComponent", "ColorSpace", "Decode", "DecodeParms", "Filter", "Height", "ImageMask", "Interpolate", "Width"};
        // get abbreviations as list
        final List abbrevs = Arrays.asList(shortKeys);

        // find the beginning of the data
        while (true) {
            // parse the operand
            final PdfObject operand = parser.readObject(buffer);

            // abort if we should have reached the beginning of the data
            if ("ID".equals(operand.getString())) {
                // The ID keyword ends the key/value pairs; every other operand is a key followed
                // by its value, with abbreviations such as W replaced by full names such as Width
                // so the stream dictionary reads like a regular image dictionary, while unknown
                // keys are kept as they are.
                break;
            }

            // get the key name
            final String key = operand.getString();
            // handle the operand as it might be an abbreviation
            final int idx = abbrevs.indexOf(key);     // maybe we will find it in the known abbreviations

            // if so then replace the key with the value
            params.put(idx < 0 ? key : fullKeys[idx], parser.readObject(buffer));
        }

        // reading the ID keyword already consumed the white space after it
        char c;

        // read the binary data until the EI operator is found
        final ByteArrayBuffer tmp = new ByteArrayBuffer(buffer.remaining());
        // Becomes true at a white space character followed directly by E and I; that white space
        // and the EI bytes are not part of the image data.
        boolean found = false;
        while (!found) {
            // parse the binary character
            c = (char) buffer.get();
            // test for white space
            if (PdfDocument.isWhitespace(c)) {
                // read two additional chars to check whether the buffer contains an EI operator
                final int position = buffer.position();

                // On a mismatch the two peeked bytes are read again as data, e.g. " EX" appends
                // the space and then E and X on the next rounds. Reaching the end without EI
                // throws BufferUnderflowException, which parse catches.
                if (buffer.get() == 'E' && buffer.get() == 'I') {
                    found = true;
                } else {
                    // adjust buffer and append character
                    ((Buffer) buffer).position(position);
                    // White space not followed by EI belongs to the binary data.
                    tmp.append(c);
                }
            } else {
                // append the character to the buffer
                tmp.append(c);
            }
        }
        // add the ID operator to the stream
        ops.add(new PdfOperation("ID", new PdfObject[0]));

        // prepare the object stream
        final PdfStream stream = new PdfStream(parser, params, ByteBuffer.wrap(tmp.toByteArray()));

        // save the object stream
        ops.add(new PdfOperation("EI", new PdfObject[]{new PdfObject(stream, PdfObject.STREAM)}));

        // return collected PDF objects
        return ops;
    }
}
