/*
 * Wraps a parsed PDF value together with an integer type code. The one-argument constructor
 * derives the code from the Java class of the value, while references and other values use the
 * two-argument form. Every getter first resolves an indirect reference and then casts the target's
 * value, so asking for the wrong kind throws ClassCastException. A reference set with setReference
 * records where the object came from.
 */
package de.peldatec.pdfviewer.pdf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import de.peldatec.common.util.BufferUtil;

/**
 * A PDF object
 */
public final class PdfObject {

    // object types
    /**
     * Boolean
     */
    public static final int BOOLEAN = 0;
    /**
     * number
     */
    public static final int NUMBER = 1;
    /**
     * string
     */
    public static final int STRING = 2;
    /**
     * array
     */
    public static final int ARRAY = 4;
    /**
     * dictionary
     */
    public static final int DICTIONARY = 5;
    /**
     * stream
     */
    public static final int STREAM = 6;
    /**
     * null object
     */
    public static final int NULL = 7;
    /**
     * PdfObjectReference
     */
    public static final int REFERENCE = 9;
    /**
     * convenience constant for null object
     */
    public static final PdfObject NULL_OBJECT = new PdfObject(null, NULL);
    /**
     * object type
     */
    private final int type;
    /**
     * object value
     */
    private final Object value;
    /**
     * reference to this object
     */
    private ObjectRef reference = null;

    /**
     * Create a new PDF object without needing to specify it's type, instead we derive the type from the
     * object's actual type
     *
     * @param value object value
     */
    public PdfObject(final Object value) {
        // Integer and Double give NUMBER, String and byte[] give STRING, Map a dictionary, List an
        // array, ByteBuffer a stream and null NULL; any other class, ObjectRef included, throws,
        // so references need the two-argument constructor.
        this(value, typeOf(value));
    }

    /**
     * Create a new PDF object
     *
     * @param value object's value
     * @param type  object's type
     */
    public PdfObject(final Object value, final int type) {
        // The value is stored as given; nothing checks it against the type code.
        this.value = value;
        this.type = type;
    }

    /**
     * Derive the type of a Java object
     *
     * @param value Java object
     * @return object type
     */
    private static int typeOf(final Object value) {
        final int rc;

        if (value instanceof Boolean) {
            rc = BOOLEAN;
        } else if (value instanceof Double || value instanceof Integer) {
            rc = NUMBER;
        } else if (value instanceof String || value instanceof byte[]) {
            rc = STRING;
        } else if (value instanceof Map) {
            rc = DICTIONARY;
        } else if (value instanceof List) {
            rc = ARRAY;
        } else if (value instanceof ByteBuffer) {
            rc = STREAM;
        } else if (value == null) {
            rc = NULL;
        } else {
            throw new IllegalArgumentException("Cannot determine PDF object type for object of class " + value.getClass().getName());
        }

        return rc;
    }

    /**
     * Resolve indirect references and return the type of the resolved object
     *
     * @return object's type
     */
    public final int getType() {
        // For a reference this is the type of the target object, never REFERENCE.
        return resolve().type;
    }

    /**
     * Set a reference for this object.
     * 
     * @param v a reference to this object
     */
    public final void setReference(final ObjectRef v) {
        reference = v;
    }

    /**
     * Resolve indirect references and return an object that is not of type REFERENCE
     *
     * @return object
     */
    public final PdfObject resolve() {
        // Non-reference objects return themselves; a reference returns whatever its ObjectRef
        // resolves to.
        var object = this;
        if (type == REFERENCE) {
            object = ((ObjectRef) value).resolve();
        }

        return object;
    }

    /**
     * Get resolved indirect reference and return a boolean value
     *
     * @return boolean value
     */
    public final boolean getBoolean() {
        // Unboxing throws NullPointerException for a NULL object and ClassCastException for a
        // non-boolean value.
        return (Boolean) resolve().value;
    }

    /**
     * Get resolved indirect reference and return a double value
     *
     * @return double value
     */
    public final double getDouble() {
        // Number covers both Integer and Double values.
        return ((Number) resolve().value).doubleValue();
    }

    /**
     * Get resolved indirect reference and return a float value
     *
     * @return float value
     */
    public final float getFloat() {
        return ((Number) resolve().value).floatValue();
    }

    /**
     * Get resolved indirect reference and return an integer value
     *
     * @return integer value
     */
    public final int getInt() {
        // intValue truncates, so 2.7 becomes 2.
        return ((Number) resolve().value).intValue();
    }

    /**
     * Get resolved indirect reference and return a string value
     *
     * @return string value
     */
    public final String getString() {
        // byte[] values are read as ISO-8859-1, one character per byte, so every byte value from 0
        // to 255 maps to the character with the same code; other values use their toString.
        final var value = resolve().value;

        // a byte array holds the string's bytes, one character each
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.ISO_8859_1) : value.toString();
    }

    /**
     * Get resolved indirect reference and return a name value
     *
     * @return name value
     */
    public final ByteBuilder getName() {
        return (ByteBuilder) resolve().value;
    }

    /**
     * Get resolved indirect reference and return a bytes value
     *
     * @return bytes value
     */
    public final byte[] getBytes() {
        final byte[] rc;

        final var value = resolve().value;

        if (value instanceof byte[]) {
            rc = (byte[]) value;
        } else if (value instanceof ByteBuffer) {
            rc = BufferUtil.toByteArray((ByteBuffer) value);
        } else if (value instanceof ByteBuilder) {
            rc = ((ByteBuilder) value).toByteArray();
        } else {
            // Each character is cut to its low 8 bits, so a character 0x141 becomes the byte 0x41.
            final var s = getString();
            rc = new byte[s.length()];
            for (int i = 0, to = rc.length; i < to; ++i) {
                rc[i] = (byte) s.charAt(i);
            }
        }

        return rc;
    }

    /**
     * Get resolved indirect reference and return a dictionary value
     *
     * @return dictionary value
     */
    public final Map getDictionary() {
        // A stream returns its own dictionary, so callers can read entries from streams and
        // dictionaries alike.
        return resolve().type == STREAM ? resolve().getStream().getDictionary() : (Map) resolve().value;
    }

    /**
     * Get resolved indirect reference and return an array
     *
     * @return array
     */
    public final List getArray() {
        return (List) resolve().value;
    }

    /**
     * Get resolved indirect reference and return a stream
     *
     * @return stream
     */
    public final PdfStream getStream() {
        return (PdfStream) resolve().value;
    }

    /**
     * Get the object reference
     *
     * @return object reference
     */
    public final ObjectRef getReference() {
        // a reference object is its own reference; other objects keep the one set by setReference
        return type == REFERENCE ? (ObjectRef) value : reference;
    }

    @Override
    public final String toString() {
        // Shows the raw value but the resolved type, so a reference prints the ObjectRef together
        // with its target's type.
        return "{" + (value == null ? "null" : value.toString()) + ", type: " + resolve().type + "}";
    }
}
