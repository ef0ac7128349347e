/*
 * Builds test PDF files in memory. Objects are kept as raw bytes in a list: stream adds one with a
 * matching /Length, and pages assembles a catalog, page tree, font and one page per content
 * stream. toBytes or write then serialises them with a cross-reference table computed from the
 * byte offsets. Callers add objects in the order they want them numbered and refer to those
 * numbers in later objects.
 */
package de.peldatec.pdfviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes small PDF files for the tests: objects are numbered from 1 in the order they are added.
 */
public final class TestPdf {

    /**
     * Index i holds object i + 1.
     */
    private final List<byte[]> objects = new ArrayList<>();

    /** Adds an object and returns its number. */
    public int add(final String object) {
        return add(object.getBytes(StandardCharsets.ISO_8859_1));
    }

    public int add(final byte[] object) {
        objects.add(object);
        // The new size is the number of the object just added.
        return objects.size();
    }

    /** Adds a stream object with the given dictionary entries and data. */
    public int stream(final String dictEntries, final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 maps each char to one byte, so /Length matches the bytes written.
        final byte[] head = ("<< " + dictEntries + " /Length " + data.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1);
        out.write(head, 0, head.length);
        out.write(data, 0, data.length);
        // 10 is the byte length of the newline plus "endstream".
        out.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1), 0, 10);
        return add(out.toByteArray());
    }

    /**
     * A document whose pages are 200 x 200 and show the given content streams,
     * with Helvetica as font /F1.
     */
    public static TestPdf pages(final String... contents) {
        final TestPdf pdf = new TestPdf();
        final StringBuilder kids = new StringBuilder();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        // Placeholder that keeps object 2 for the page tree; it is filled in below once all page
        // numbers are known.
        pdf.add("");
        final int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (final String content : contents) {
            final int stream = pdf.stream("", content.getBytes(StandardCharsets.ISO_8859_1));
            // Each content adds its stream and then its page, so with two contents the pages are
            // objects 5 and 7, and Kids reads "5 0 R 7 0 R ".
            kids.append(pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents " + stream
                    + " 0 R /Resources << /Font << /F1 " + font + " 0 R >> >> >>")).append(" 0 R ");
        }
        // List index 1 is object 2.
        pdf.objects.set(1, ("<< /Type /Pages /Kids [" + kids + "] /Count " + contents.length + " >>").getBytes(StandardCharsets.ISO_8859_1));
        return pdf;
    }

    /** The file's bytes with a classic xref table; the trailer gets the given extra entries. */
    public byte[] toBytes(final String trailerEntries) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final long[] offsets = new long[objects.size()];
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            // Each offset points at its "N 0 obj" line; the first is 9, right after the 9-byte
            // header.
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n");
            out.write(objects.get(i), 0, objects.get(i).length);
            write(out, "\nendobj\n");
        }
        final int xref = out.size();
        // The subsection starts at object 0, the head of the free list, so it counts one more
        // entry than there are objects.
        write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (final long offset : offsets) {
            // Every entry is exactly 20 bytes, including the space before the newline.
            write(out, String.format("%010d 00000 n \n", offset));
        }
        // startxref gives the byte offset of the xref keyword.
        write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R " + trailerEntries + " >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    public File write(final File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Always written without extra trailer entries.
            out.write(toBytes(""));
        }
        return file;
    }

    private static void write(final ByteArrayOutputStream out, final String s) {
        final byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
