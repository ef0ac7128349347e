/*
 * Robolectric tests give PdfDocument byte buffers built in memory and check what comes out: page
 * text, page count, rendered pixels or a stream's decoded bytes. Documents come from TestPdf,
 * either whole or as the one-page document built by page, whose content stream carries the filter
 * entries under test. Some are edited as ISO-8859-1 strings, which map each byte to one char, so
 * that string positions equal byte offsets. Encrypted documents are read from test resources with
 * a password, and hex and deflate prepare stream data.
 */
package de.peldatec.pdfviewer.pdf;

import android.graphics.Bitmap;

import de.peldatec.common.util.BufferUtil;
import de.peldatec.pdfviewer.TestPdf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The parser reads real files: trailers, incremental updates, filters and encryption. Documents are read into
 * memory, as the viewer does for content and http URIs; the encrypted ones were made by qpdf.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    @Test
    public void trailerOnOneLine() throws Exception {
        final String pdf = new String(TestPdf.pages("BT /F1 24 Tf 20 150 Td (Hello) Tj ET").toBytes(""), ISO_8859_1);

        // The removed newline lies after the xref section, so the startxref offset still points to
        // it.
        assertEquals("Hello", text(new PdfDocument(ByteBuffer.wrap(pdf.replace("trailer\n<<", "trailer<<").getBytes(ISO_8859_1))), 0));
    }

    @Test
    public void incrementalUpdateNewestObjectWins() throws Exception {
        final String base = new String(TestPdf.pages("(one)", "(two)").toBytes(""), ISO_8859_1);
        // the update's page tree (object 2) holds only the first page (object 5)
        final String update = "2 0 obj\n<< /Type /Pages /Kids [5 0 R] /Count 1 >>\nendobj\n";
        // "startxref\n" is 10 characters long, so this takes the old xref offset, which runs up to
        // the final "\n%%EOF".
        final String prev = base.substring(base.lastIndexOf("startxref") + 10, base.lastIndexOf("\n%%EOF"));
        // The new section has a single entry, for object 2, at the old file length, where the
        // update begins. /Prev links the old section, and startxref points just past the update,
        // to the new xref.
        final String pdf = base + update + "xref\n2 1\n" + String.format("%010d 00000 n \n", base.length())
                + "trailer\n<< /Size 8 /Root 1 0 R /Prev " + prev + " >>\nstartxref\n" + (base.length() + update.length()) + "\n%%EOF\n";

        // A count of 1 shows that the update's object 2 replaced the older one.
        assertEquals(1, new PdfDocument(ByteBuffer.wrap(pdf.getBytes(ISO_8859_1))).getPageCount());
    }

    @Test
    public void encryptedDocumentWithIncrementalUpdate() throws Exception {
        // RC4 128 bit, linearized, object and xref streams; the update drops page 2 and its section lacks /Encrypt
        final PdfDocument doc = encrypted("rc4-128.pdf", "user1");

        assertEquals(1, doc.getPageCount());
        assertEquals("Hello", text(doc, 0));
    }

    @Test
    public void userPasswordOpensRc4With40BitKey() throws Exception {
        // Page index 1 holds "Second".
        assertEquals("Second", text(encrypted("rc4-40.pdf", "user1"), 1));
    }

    @Test
    public void ownerPasswordOpensEveryRevision() throws Exception {
        // revision 2 with the Latin-1 owner password "öwner", revision 3 with "owner1"
        assertEquals("Second", text(encrypted("rc4-40.pdf", "\u00f6wner"), 1));
        assertEquals("Hello", text(encrypted("rc4-128.pdf", "owner1"), 0));
    }

    @Test
    public void inlineImageInEncryptedDocument() throws Exception {
        // page 1 shows the inline image "BI /W 2 /H 1 /BPC 8 /CS /G ID \n\xff EI" stretched over (50,20)-(150,70)
        final Bitmap page = encrypted("rc4-40.pdf", "user1").getPage(0).renderToBitmap();
        // The page is 200 units wide, so scale turns page units into pixels; bitmap y runs
        // downward.
        final float scale = page.getWidth() / 200f;

        // The low byte of the ARGB pixel is its blue channel. Page y 45, which is 200 - 155, lies
        // inside the image's band, and x 75 and x 125 fall in its left and right halves, dark and
        // light.
        assertTrue((page.getPixel((int) (75 * scale), (int) (155 * scale)) & 0xff) < 32);
        assertTrue((page.getPixel((int) (125 * scale), (int) (155 * scale)) & 0xff) > 224);
    }

    @Test
    public void lzwDecodesTheCodeBeingAdded() throws Exception {
        // LZW of "BT /F1 24 Tf 20 150 Td (aaaaaaaa) Tj ET": the run of a's gives codes of the entry being added
        assertEquals("aaaaaaaa", text(page("/Filter /LZWDecode", hex("80108a820179186220190d04054334206020188d61e543208050618c4663029859a840452a4040")), 0));
    }

    @Test
    public void pngPredictorDecodesRgbRowsWithPaethAndAverage() throws Exception {
        // "BT /F1 24 Tf 20 150 Td (Paeth) Tj ET" in rows of 4 RGB pixels, tagged Paeth and Average in turn
        assertEquals("Paeth", text(page("/Filter /FlateDecode /DecodeParms << /Predictor 15 /Colors 3 /Columns 4 >>",
                deflate(hex("04425420edf211f1ec0300223203ff0820f9f50510ef203ce6cb04302f352407c4acec16bcf12c"))), 0));
    }

    @Test
    public void tiffPredictorSumsModuloComponentBits() throws Exception {
        final byte[] content = "BT /F1 24 Tf 20 150 Td (TIFF) Tj ET ".getBytes(ISO_8859_1);

        // rows of two 4-bit samples: the second is stored as its difference to the first, modulo 16
        for (int i = 0; i < content.length; i++) {
            // The high nibble is kept and the low one becomes (low - high) modulo 16. For 'B',
            // 0x42, the low nibble becomes 2 - 4 = -2, which is 0xe, giving 0x4e; decoding adds 4
            // + 14 = 18, which modulo 16 gives back 2.
            content[i] = (byte) (content[i] & 0xf0 | (content[i] - (content[i] >> 4)) & 0x0f);
        }
        // Columns 2 at 4 bits each make every byte one row of two samples.
        assertEquals("TIFF", text(page("/Filter /FlateDecode /DecodeParms << /Predictor 2 /BitsPerComponent 4 /Columns 2 >>", deflate(content)), 0));
    }

    @Test
    public void ccittReadsBooleanParameters() throws Exception {
        // one row of 8 white pixels, coded V0; with BlackIs1 white is 0
        assertArrayEquals(new byte[]{0}, decoded(page("/Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 8 /Rows 1 /BlackIs1 true /EncodedByteAlign false >>",
                new byte[]{(byte) 0x80})));
    }

    @Test
    public void ccittG3ReadsMakeupCodesAndRowsAfterEol() throws Exception {
        // EOL, 1-D row of white 64 (makeup 64, terminating 0) and black 8; EOL, 2-D row V0 V0 repeating it
        assertArrayEquals(hex("ffffffffffffffff00ffffffffffffffff00"), decoded(page("/Filter /CCITTFaxDecode /DecodeParms << /K 2 /Columns 72 /Rows 2 /EndOfLine true >>",
                hex("001ecd450016"))));
    }

    @Test
    public void jbig2DecodesFromDocumentInMemory() throws Exception {
        // page information, an MMR generic region of 8 x 2 pixels with a black top row, end of page
        assertArrayEquals(new byte[]{0, (byte) 0xff}, decoded(page("/Filter /JBIG2Decode",
                hex("000000003000010000001300000008000000020000000000000000000000000000012600010000001700000008000000020000000000000000000126a29986e00000000231000100000000"))));
    }

    @Test
    public void ccittUncompressedModeAddsItsPixelsToTheRow() throws Exception {
        // 8 pixels: uncompressed black, white, black, exit to white, then white 5 coded 1-D (K 0) or V0 (K -1)
        assertArrayEquals(new byte[]{0x5f}, decoded(page("/Filter /CCITTFaxDecode /DecodeParms << /K 0 /Columns 8 /Rows 1 >>", hex("00fa0580"))));
        // The same eight pixels coded with K -1 must give the same byte as the K 0 form above.
        assertArrayEquals(new byte[]{0x5f}, decoded(page("/Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 8 /Rows 1 >>", hex("03e814"))));
    }

    @Test
    public void ccittG4RowStartsAtABlackFirstPixelAbove() throws Exception {
        // two rows of black 2, white 6: horizontal mode and V0, then V0 V0 V0 from the black first pixel above
        assertArrayEquals(hex("3f3f"), decoded(page("/Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 8 /Rows 2 >>", hex("26bf80"))));
    }

    @Test
    public void tiffPredictorSkipsThePaddingBitsOfEachRow() throws Exception {
        // rows of three 4-bit samples (1, +2, +3 and 15, +1, +1) fill 12 of their 16 bits
        assertArrayEquals(hex("1360f010"), decoded(page("/Filter /FlateDecode /DecodeParms << /Predictor 2 /BitsPerComponent 4 /Columns 3 >>", deflate(hex("1230f110")))));
    }

    @Test
    public void xrefStreamWithoutTypeFieldListsObjectsAtOffsets() throws Exception {
        // W [0 4 0]: each entry is only an object's 4-byte offset, its type defaults to 1
        final String base = new String(TestPdf.pages("BT /F1 24 Tf 20 150 Td (Hello) Tj ET").toBytes(""), ISO_8859_1);
        // Everything before the classic xref table is kept; the table is replaced by an xref
        // stream.
        final StringBuilder pdf = new StringBuilder(base.substring(0, base.indexOf("xref\n")));
        final StringBuilder offsets = new StringBuilder();

        for (int i = 1; i <= 5; i++) {
            // The offset points at the object number just after the newline, so each object header
            // must follow a newline.
            final int offset = base.indexOf("\n" + i + " 0 obj") + 1;

            // Each entry is 4 bytes in big-endian order: two zero bytes, then the high and low
            // byte of the offset, so offsets must stay below 65536. Five entries make the 20 bytes
            // of /Length 20.
            offsets.append("\0\0").append((char) (offset >> 8)).append((char) (offset & 0xff));
        }
        // The xref stream object begins where the old table was, and that position becomes the
        // startxref value.
        final int xref = pdf.length();
        // Index [1 5] assigns the five entries to objects 1 to 5, and Size 7 covers object 6
        // itself.
        pdf.append("6 0 obj\n<< /Type /XRef /Size 7 /W [0 4 0] /Index [1 5] /Root 1 0 R /Length 20 >>\nstream\n").append(offsets)
                .append("\nendstream\nendobj\nstartxref\n").append(xref).append("\n%%EOF\n");
        assertEquals("Hello", text(new PdfDocument(ByteBuffer.wrap(pdf.toString().getBytes(ISO_8859_1))), 0));
    }

    @Test
    public void filtersPastTheParameterListAndMissingObjectsGetNone() throws Exception {
        // In the first case the hex form of the zipped bytes is closed by ">", the end marker of
        // ASCIIHex data.
        final byte[] zipped = deflate("BT /F1 24 Tf 20 150 Td (Two) Tj ET".getBytes(ISO_8859_1));

        // one parameter dictionary for two filters; DecodeParms refers to object 9, which the file lacks
        assertEquals("Two", text(page("/Filter [/ASCIIHexDecode /FlateDecode] /DecodeParms << >>", (new BigInteger(1, zipped).toString(16) + ">").getBytes(ISO_8859_1)), 0));
        // A DecodeParms reference to an object the file lacks must act as no parameters at all.
        assertEquals("Two", text(page("/Filter /FlateDecode /DecodeParms 9 0 R", zipped), 0));
    }

    @Test
    public void ccittG4FindsNoChangeAboveAtTheLastColumnNotTheLastByte() throws Exception {
        // 5 columns, two rows of white 3, black 2: VL2 and V0 from the row's end (nothing changes above), then V0 V0
        assertArrayEquals(hex("e7e7"), decoded(page("/Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 5 /Rows 2 >>", hex("0b80080080"))));
    }

    private static PdfDocument encrypted(final String name, final String password) throws Exception {
        // The name is resolved next to the ParsingTest class among the test resources.
        return new PdfDocument(ByteBuffer.wrap(ParsingTest.class.getResourceAsStream(name).readAllBytes()), password);
    }

    /** A one-page document in memory whose content stream (object 4) has the given entries and data. */
    private static PdfDocument page(final String entries, final byte[] content) {
        // TestPdf numbers objects in the order they are added, so the order 1 to 5 must match the
        // references: 2 is the page tree, 3 the font, 4 the content stream and 5 the page.
        final TestPdf pdf = new TestPdf();

        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [5 0 R] /Count 1 >>");
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        pdf.stream(entries, content);
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
        return new PdfDocument(ByteBuffer.wrap(pdf.toBytes("")));
    }

    private static String text(final PdfDocument doc, final int page) throws Exception {
        // trim drops whitespace the extractor puts around the text.
        return doc.getPage(page).extractText().toString().trim();
    }

    private static byte[] decoded(final PdfDocument doc) throws Exception {
        // The helper reads the page count before using xrefTable; object 4 is the content stream
        // built by page.
        doc.getPageCount();
        return BufferUtil.toByteArray(doc.xrefTable.getObject(4).getStream().getDecodedData());
    }

    private static byte[] hex(final String s) {
        // BigInteger would drop leading zero bytes, so a "1" is put in front; with an even number
        // of digits it becomes a separate first byte 0x01, which copyOfRange cuts off. For
        // example, "00ff" gives {1, 0, ff} and then {0, ff}.
        final byte[] b = new BigInteger("1" + s, 16).toByteArray();

        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static byte[] deflate(final byte[] data) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Closing the deflater finishes the compressed stream, so all of its bytes are in out
        // before toByteArray.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }
}
