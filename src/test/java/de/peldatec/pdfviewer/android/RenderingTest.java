/*
 * Builds small PDFs object by object with TestPdf, opens each in PDFViewer, and checks either
 * pixels of the drawn page bitmap or the HTML of the text view. Object numbers follow the order of
 * add and stream calls, so each test's references such as 5 0 R depend on that order and on what
 * page and boxFont add first. color maps a PDF point to a bitmap pixel, and dark and near turn
 * pixels into yes-or-no checks that allow for antialiasing and JPEG noise. The encryption test
 * derives RC4 keys itself with MD5, so its file matches what the viewer has to decrypt.
 */
package de.peldatec.pdfviewer.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import de.peldatec.pdfviewer.TestPdf;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * E4 and E5: pages the viewer shows draw right, and its text view shows the page's text.
 * Pages are 200 x 200; points are given in PDF coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderingTest {

    /**
     * A TrueType font: units per em 1000; glyph 1 a bar 1000 x 250 (advance 1000), glyph 2 a box 500 x 1000
     * (advance 500); its cmap (format 6) maps the codes 0, 1, 2 to the glyphs 0, 2, 1.
     */
    private static final String BOX_FONT = "000100000007000000000000636d6170000000000000007c0000001c676c79660000000000000098000000446865616400000000000000dc"
            + "0000003868686561000000000000011400000024686d747800000000000001380000000c6c6f63610000000000000144000000086d617870"
            + "000000000000014c0000000800000001000300010000000c0006001000000000000300000002000100010000000003e800fa000300000101"
            + "0101000003e80000fc180000000000fa000000010000000001f403e80003000001010101000001f40000fe0c0000000003e8000000000000"
            + "000000000000000000000000000003e800000000000000000000000000000000000000000000000000000000000000000000000000000000"
            + "000000000000000000000000000000000000000000000000000000000000000301f4000003e8000001f40000000000000011002200005000"
            + "00030000";

    /**
     * A fresh folder per test; show(TestPdf) always asks it for test.pdf, which TemporaryFolder
     * will not create twice, so that overload can run once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by show and read afterwards by html and by tests that press buttons or check the page
     * number.
     */
    private PDFViewer viewer;

    /** A one-page document with the given resources; objects added to it are numbered from 5. */
    private static TestPdf page(final String resources, final String content) {
        final TestPdf pdf = new TestPdf();

        // Objects are numbered in the order they are added: catalog 1, page tree 2, page 3 and,
        // below, its content stream 4, which is why the page's /Contents is 4 0 R.
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Resources << " + resources + " >> >>");
        // ISO-8859-1 maps each char 0..255 to one byte of the same value, so a string holding
        // already encrypted bytes passes through unchanged.
        pdf.stream("", content.getBytes(StandardCharsets.ISO_8859_1));
        return pdf;
    }

    /** Adds a Type3 font whose A (code 65) runs the procedure added after it, object {@code procedure}, filling 750 by 500; B has none. */
    private static void boxFont(final TestPdf pdf, final int procedure) {
        // The FontMatrix scales 1000 glyph units to one text unit, so at size 100 a glyph unit is
        // 0.1 page unit; /none has no CharProcs entry, and the two Widths give both A and B an
        // advance of 1000.
        pdf.add("<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0] /CharProcs << /box " + procedure + " 0 R >>"
                + " /Encoding << /Type /Encoding /Differences [65 /box /none] >> /FirstChar 65 /LastChar 66 /Widths [1000 1000] >>");
        // d1 declares width 1000 and glyph box 0 0 750 500; the procedure fills exactly that box,
        // so at size 100 an A covers 75 by 50 page units from its origin.
        pdf.stream("", "1000 0 0 0 750 500 d1 0 0 750 500 re f".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Opens the file in the viewer as the picker does and returns the page it shows. */
    private Bitmap show(final File file) throws Exception {
        viewer = Launcher.startViewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        return viewer.currentPageData.bitmap;
    }

    private Bitmap show(final TestPdf pdf) throws Exception {
        return show(pdf.write(folder.newFile("test.pdf")));
    }

    /** The page shown in the viewer's text view (menu "Text view"). */
    private String html(final TestPdf pdf) throws Exception {
        show(pdf);
        shadowOf(viewer).clickMenuItem(19); // PDFViewer.MENU_TEXT_VIEW
        // The menu click switches the viewer to its text view, so the page is waited for again
        // before its TextHTML attribute is read.
        return Launcher.waitForPage(viewer).currentPageData.getAttribute("TextHTML").toString();
    }

    private static int color(final Bitmap page, final float x, final float y) {
        // One factor taken from the width serves both axes; with a 400-pixel bitmap the scale is 2
        // and (75, 100) becomes pixel (150, 200).
        final float scale = page.getWidth() / 200f;

        // PDF y grows upward while bitmap rows grow downward, hence 200 - y; the casts truncate
        // toward the pixel's top-left.
        return page.getPixel((int) (x * scale), (int) ((200 - y) * scale));
    }

    private static boolean near(final int expected, final int actual) {
        // Sums the absolute differences of red, green and blue and accepts under 60, ignoring
        // alpha; for example (250, 10, 5) is near RED with a sum of 20.
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
    }

    /** Is any pixel dark in the rectangle x0..x1, y0..y1? */
    private static boolean dark(final Bitmap page, final float x0, final float y0, final float x1, final float y1) {
        // Steps half a unit, so x0 == x1 and y0 == y1 test a single point; only the red channel is
        // read, so pure red never counts as dark while blue or black does.
        for (float x = x0; x <= x1; x += 0.5f) {
            for (float y = y0; y <= y1; y += 0.5f) {
                if (Color.red(color(page, x, y)) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * cm 1 0 0.5 1 0 0 maps (x, y) to (x + 0.5y, y); at y 95 the 50 x 100 rectangle spans x
     * 47.5..97.5, so 80 is filled only under the shear, and at y 20 it spans 10..60, leaving 150
     * blank.
     */
    @Test
    public void matrixWithShearSlantsThePath() throws Exception {
        final Bitmap page = show(TestPdf.pages("1 0 0.5 1 0 0 cm 0 0 50 100 re f"));

        assertTrue(dark(page, 80, 95, 80, 95));
        assertFalse(dark(page, 150, 20, 150, 20));
    }

    @Test
    public void vCurveTakesTheCurrentPointAsFirstControlPoint() throws Exception {
        // the cubic from (20,20) over (100,180) to (180,20) has its apex at about (103,91)
        final Bitmap page = show(TestPdf.pages("20 20 m 100 180 180 20 v f"));

        // (103, 88) lies just under the apex of that curve and (100, 95) just above it, so the
        // fill must reach the right height and stop there.
        assertTrue(dark(page, 103, 88, 103, 88));
        assertFalse(dark(page, 100, 95, 100, 95));
    }

    /**
     * Ts 20 moves the baseline from y 50 to 70, so the 40-point H sits above 70; without the rise
     * its lower part would fall in the band 1..65 that must stay blank.
     */
    @Test
    public void textRiseLiftsTheGlyphs() throws Exception {
        final Bitmap page = show(TestPdf.pages("BT /F1 40 Tf 20 Ts 20 50 Td (H) Tj ET"));

        assertTrue(dark(page, 20, 75, 50, 95));
        assertFalse(dark(page, 0, 1, 199, 65));
    }

    /**
     * The form's Matrix moves its space by (100, 100), so its BBox becomes 100..150 on both axes
     * and clips the full-page fill; (175, 175) would be dark without the clip and (50, 50) if the
     * form were drawn unmoved.
     */
    @Test
    public void formIsClippedToItsBBoxUnderItsMatrix() throws Exception {
        final TestPdf pdf = page("/XObject << /Fm1 5 0 R >>", "/Fm1 Do");

        pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 50 50] /Matrix [1 0 0 1 100 100]", "0 0 200 200 re f".getBytes(StandardCharsets.ISO_8859_1));
        final Bitmap page = show(pdf);

        assertTrue(dark(page, 125, 125, 125, 125));
        assertFalse(dark(page, 175, 175, 175, 175));
        assertFalse(dark(page, 50, 50, 50, 50));
    }

    /**
     * Both pages share content stream 5, whose /Fm0 Do names object 6 on page 1 (left half) and
     * object 7 on page 2 (right half); a form looked up by its name alone would repaint the left
     * half on page 2.
     */
    @Test
    public void formsOfTheSameNameOnTwoPagesDrawTheirOwnContent() throws Exception {
        final TestPdf pdf = new TestPdf();

        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 5 0 R /Resources << /XObject << /Fm0 6 0 R >> >> >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 5 0 R /Resources << /XObject << /Fm0 7 0 R >> >> >>");
        pdf.stream("", "/Fm0 Do".getBytes(StandardCharsets.ISO_8859_1));
        pdf.stream("/Subtype /Form /BBox [0 0 200 200]", "0 0 100 200 re f".getBytes(StandardCharsets.ISO_8859_1));
        pdf.stream("/Subtype /Form /BBox [0 0 200 200]", "100 0 100 200 re f".getBytes(StandardCharsets.ISO_8859_1));
        show(pdf);
        viewer.findViewById(viewer.getResourceId("down", "id")).performClick();
        final Bitmap page = Launcher.waitForPage(viewer).currentPageData.bitmap;

        assertEquals(2, viewer.pageNo);
        assertTrue(dark(page, 150, 100, 150, 100));
        assertFalse(dark(page, 50, 100, 50, 100));
    }

    /**
     * 0x8F holds the samples 8 and 15; widened by 255/15, 8 gives 136 and 15 gives 255. The image
     * covers x 50..150, so x 75 reads the left sample and x 125 the right, within 12.
     */
    @Test
    public void fourBitSamplesAreWidenedToTheirShareOf255() throws Exception {
        final TestPdf pdf = page("/XObject << /Im1 5 0 R >>", "100 0 0 100 50 50 cm /Im1 Do");

        // samples 8 and 15 of 15: mid gray and white
        pdf.stream("/Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 4", new byte[] {(byte) 0x8F});
        final Bitmap page = show(pdf);

        assertEquals(136, Color.red(color(page, 75, 100)), 12);
        assertEquals(255, Color.red(color(page, 125, 100)), 12);
    }

    /**
     * Bits 101 of 0xA0 form row 0 and bits 010 of 0x40 row 1; drawn 90 x 60 from (50, 50), each
     * column is 30 wide and each row 30 high, row 0 on top. (65, 65) is row 1 column 0, black, and
     * (95, 65) row 1 column 1, white; reading row 1 from bits 3..5 of 0xA0 would make it all
     * black.
     */
    @Test
    public void subByteRowsStartOnAByteBoundary() throws Exception {
        final TestPdf pdf = page("/XObject << /Im1 5 0 R >>", "90 0 0 60 50 50 cm /Im1 Do");

        // rows white, black, white and black, white, black, each padded to a whole byte
        pdf.stream("/Subtype /Image /Width 3 /Height 2 /ColorSpace /DeviceGray /BitsPerComponent 1", new byte[] {(byte) 0xA0, 0x40});
        final Bitmap page = show(pdf);

        assertTrue(near(Color.BLACK, color(page, 65, 65)));
        assertTrue(near(Color.WHITE, color(page, 95, 65)));
    }

    /**
     * q and Q restore the matrix, so the second cm places Im2 at 100..150 on the page rather than
     * relative to Im1. CMYK (0, 1, 1, 0) is red and the three samples (0, 0, 1) are blue, each
     * byte 255 taken as 1.0.
     */
    @Test
    public void cmykAndIccSamplesAreReadAsZeroToOne() throws Exception {
        final TestPdf pdf = page("/XObject << /Im1 5 0 R /Im2 6 0 R >>", "q 50 0 0 50 0 0 cm /Im1 Do Q 50 0 0 50 100 0 cm /Im2 Do");

        pdf.stream("/Subtype /Image /Width 1 /Height 1 /ColorSpace /DeviceCMYK /BitsPerComponent 8", new byte[] {0, (byte) 255, (byte) 255, 0});
        pdf.stream("/Subtype /Image /Width 1 /Height 1 /ColorSpace [/ICCBased 7 0 R] /BitsPerComponent 8", new byte[] {0, 0, (byte) 255});
        // The profile holds one zero byte and no usable profile data; only its /N 3 gives the
        // number of components.
        pdf.stream("/N 3", new byte[1]);
        final Bitmap page = show(pdf);

        assertTrue(near(Color.RED, color(page, 25, 25)));
        assertTrue(near(Color.BLUE, color(page, 125, 25)));
    }

    /**
     * 0xF0 sets the left four of eight samples, each 12.5 units wide; with Decode [1 0] a 1 sample
     * paints the fill colour red, so x 75 (sample 2) is red and x 125 (sample 6) keeps the white
     * background.
     */
    @Test
    public void imageMaskWithDecode10PaintsTheOnes() throws Exception {
        final TestPdf pdf = page("/XObject << /Im1 5 0 R >>", "1 0 0 rg 100 0 0 100 50 50 cm /Im1 Do");

        pdf.stream("/Subtype /Image /Width 8 /Height 1 /ImageMask true /BitsPerComponent 1 /Decode [1 0]", new byte[] {(byte) 0xF0});
        final Bitmap page = show(pdf);

        assertTrue(near(Color.RED, color(page, 75, 100)));
        assertTrue(near(Color.WHITE, color(page, 125, 100)));
    }

    @Test
    public void jpegOfAnEncryptedDocumentIsDecrypted() throws Exception {
        final Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();

        // The red bitmap becomes JPEG data at quality 100, so its pixels decode close to red.
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // standard security handler, RC4 40 bit, empty user password, no file ID
        final byte[] padding = HexFormat.of().parseHex("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A");
        final MessageDigest md5 = MessageDigest.getInstance("MD5");

        // The two updates are the empty user password padded to 32 bytes and the /O value, which
        // here is the padding as well.
        md5.update(padding);
        md5.update(padding);
        // /P -4 as a little-endian int is FC FF FF FF; with no file ID nothing else is hashed, and
        // the first 5 bytes give the 40-bit key.
        final byte[] key = Arrays.copyOf(md5.digest(new byte[] {(byte) 0xFC, -1, -1, -1}), 5);
        // the content and image streams are encrypted with their object's key
        final byte[] content = rc4(key, 4, "100 0 0 100 50 50 cm /Im1 Do".getBytes(StandardCharsets.ISO_8859_1));
        // Object 4 is the content stream that page() adds, so it is encrypted with object number 4
        // before being stored.
        final TestPdf pdf = page("/XObject << /Im1 5 0 R >>", new String(content, StandardCharsets.ISO_8859_1));
        final File file = folder.newFile("encrypted.pdf");

        // The image is object 5 and is encrypted with its own number.
        pdf.stream("/Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", rc4(key, 5, jpeg.toByteArray()));
        // Object 6, the encryption dictionary, is stored unencrypted; /U is the padding encrypted
        // under the file key, the revision 2 check for the user password.
        pdf.add("<< /Filter /Standard /V 1 /R 2 /P -4 /O <" + HexFormat.of().formatHex(padding) + "> /U <" + HexFormat.of().formatHex(rc4(key, padding)) + "> >>");
        // The file names object 6 as /Encrypt, so the viewer must decrypt objects 4 and 5 to draw
        // the page.
        Files.write(file.toPath(), pdf.toBytes("/Encrypt 6 0 R"));
        final Bitmap page = show(file);

        for (int x = 55; x < 150; x += 10) {
            assertTrue(near(Color.RED, color(page, x, 100)));
        }
    }

    /** A page showing code 1 in a Type0 font: Identity-H, CID 1 is "A" by ToUnicode, 1000 wide by W and glyph 2 by CIDToGIDMap. */
    private static TestPdf cidPage() {
        // Objects: 5 Type0 font, 6 CIDFont, 7 ToUnicode, 8 descriptor, 9 CIDToGIDMap, 10 font
        // program, 11 a 1 x 1 image drawn 10 x 10 at (150, 150).
        final TestPdf pdf = page("/Font << /F2 5 0 R >> /XObject << /Im1 11 0 R >>", "BT /F2 100 Tf 20 50 Td <0001> Tj ET 10 0 0 10 150 150 cm /Im1 Do");

        pdf.add("<< /Type /Font /Subtype /Type0 /BaseFont /Box /Encoding /Identity-H /DescendantFonts [6 0 R] /ToUnicode 7 0 R >>");
        pdf.add("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Box /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>"
                + " /FontDescriptor 8 0 R /W [1 [1000]] /CIDToGIDMap 9 0 R >>");
        pdf.stream("", "1 begincodespacerange <0000> <FFFF> endcodespacerange 1 beginbfchar <0001> <0041> endbfchar".getBytes(StandardCharsets.ISO_8859_1));
        pdf.add("<< /Type /FontDescriptor /FontName /Box /Flags 4 /FontFile2 10 0 R >>");
        // Two bytes per CID, big-endian: CID 0 maps to glyph 0 and CID 1 to glyph 2.
        pdf.stream("", new byte[] {0, 0, 0, 2});
        pdf.stream("", HexFormat.of().parseHex(BOX_FONT));
        // One zero sample, so the image is black.
        pdf.stream("/Subtype /Image /Width 1 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8", new byte[1]);
        return pdf;
    }

    /**
     * Glyph 2 is 500 units wide but W gives 1000, so drawn at that width and size 100 it covers x
     * 20..120 and y 50..150; (110, 140) lies inside only that box, not the 50-wide box at the
     * glyph's own width nor glyph 1's 25-high bar, and (130, 100) lies past it.
     */
    @Test
    public void cidTrueTypeDrawsTheGlyphOfTheCidAtItsWidth() throws Exception {
        final Bitmap page = show(cidPage());

        assertTrue(dark(page, 110, 140, 110, 140));
        assertFalse(dark(page, 130, 100, 130, 100));
    }

    /**
     * The preferences are committed before the viewer starts. Without images the black square at
     * 150..160 stays blank; without the embedded program the box glyph is gone and the A named by
     * ToUnicode is drawn from a system font within 20..100 by 50..130.
     */
    @Test
    public void withoutImagesAndEmbeddedFontsTheViewerDrawsNoImageAndSystemGlyphs() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("PDFViewerPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("ShowImages", false).putBoolean("LoadEmbeddedFonts", false).commit();
        final Bitmap page = show(cidPage());

        assertFalse(dark(page, 150, 150, 160, 160));
        assertFalse(dark(page, 110, 140, 110, 140));
        assertTrue(dark(page, 20, 50, 100, 130));
    }

    /**
     * Each A covers 75 x 50 from its origin and advances 100: the first spans x 20..95, the second
     * 120..195, both y 50..100; (110, 75) lies in the gap and (50, 40) below the baseline.
     */
    @Test
    public void type3GlyphsRunTheirProcedures() throws Exception {
        final TestPdf pdf = page("/Font << /F3 5 0 R >>", "BT /F3 100 Tf 20 50 Td (AA) Tj ET");

        boxFont(pdf, 6);
        final Bitmap page = show(pdf);

        assertTrue(dark(page, 85, 90, 85, 90));
        assertFalse(dark(page, 110, 75, 110, 75));
        assertTrue(dark(page, 150, 75, 150, 75));
        assertFalse(dark(page, 50, 40, 50, 40));
    }

    /**
     * The font dictionary gives no widths, so the 600-unit space, 12 units at size 20, has to come
     * from Courier's metrics; nothing may be dark left of x 128, where an H placed with a narrower
     * space would fall.
     */
    @Test
    public void courierTakesItsWidthsFromTheAfm() throws Exception {
        final TestPdf pdf = page("/Font << /F4 5 0 R >>", "BT /F4 20 Tf 10 100 Td (          H) Tj ET");

        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        final Bitmap page = show(pdf);

        // ten spaces of 0.6 em put the H at 130
        assertTrue(dark(page, 129, 101, 145, 112));
        assertFalse(dark(page, 0, 90, 128, 120));
    }

    /**
     * The space, code 32, lies outside FirstChar..LastChar 65..65, so MissingWidth 500 applies;
     * read as thousandths of an em it is 10 units at size 20.
     */
    @Test
    public void missingWidthIsInThousandths() throws Exception {
        final TestPdf pdf = page("/Font << /F5 5 0 R >>", "BT /F5 20 Tf 10 100 Td (  H) Tj ET");

        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Plain /FirstChar 65 /LastChar 65 /Widths [500]"
                + " /FontDescriptor << /FontName /Plain /MissingWidth 500 >> >>");
        final Bitmap page = show(pdf);

        // two spaces of 0.5 em put the H at 30
        assertTrue(dark(page, 29, 101, 45, 112));
    }

    /**
     * Differences [1 /A] gives code 1 the glyph A, so the text view must show A for the byte 01.
     */
    @Test
    public void differencesGiveTheirGlyphsCodes() throws Exception {
        final TestPdf pdf = page("/Font << /F6 5 0 R >>", "BT /F6 12 Tf 10 100 Td <01> Tj ET");

        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding << /Differences [1 /A] >> >>");

        assertTrue(html(pdf).contains(">A<br/>"));
    }

    /**
     * Text at y 150 must come before text at y 50. The PDF string (a\nb) holds a newline, so a
     * joins the red run and ends the line; 1 0 0 rg gives that run #ff0000, and 10 Ts raises sup
     * so it becomes a line above top.
     */
    @Test
    public void textViewShowsTheLinesTopToBottomWithTheirStyles() throws Exception {
        final String html = html(TestPdf.pages("BT /F1 12 Tf 10 50 Td (bottom) Tj ET BT /F1 12 Tf 10 150 Td (top) Tj 1 0 0 rg ( red) Tj (a\\nb) Tj 10 Ts (sup) Tj ET"));

        assertTrue(html, html.indexOf("top") < html.indexOf("bottom"));
        // a raised run is a line of its own above its line
        assertTrue(html, html.indexOf("sup") < html.indexOf("top"));
        assertTrue(html, html.contains("top</span><span style=\"color:#ff0000; font-family:Helvetica; font-size:1.0em;\"> reda<br>"));
        assertFalse(html, html.contains("<p dir"));
    }

    /**
     * Derives an object's key: MD5 of the file key, the object number as three low-order bytes and
     * generation 0 as two, cut to the file key's length plus 5, here 10 bytes. Only the number's
     * low byte is kept, so this serves objects below 256.
     */
    private static byte[] rc4(final byte[] fileKey, final int object, final byte[] data) throws Exception {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.update(fileKey);
        return rc4(Arrays.copyOf(md5.digest(new byte[] {(byte) object, 0, 0, 0, 0}), 10), data);
    }

    /**
     * RC4 is a stream cipher, so the same call encrypts and decrypts; a new engine per call starts
     * each stream at the key's first keystream byte.
     */
    private static byte[] rc4(final byte[] key, final byte[] data) {
        final RC4Engine rc4 = new RC4Engine();
        final byte[] out = new byte[data.length];

        rc4.init(true, new KeyParameter(key));
        rc4.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /**
     * The page is first filled blue; the 2 x 1 mask stretched over the 100 x 100 image gives alpha
     * 0 to x 50..100 and 255 to x 100..150, so blue shows at 60 and the red JPEG at 140.
     */
    @Test
    public void softMaskMakesAJpegTransparent() throws Exception {
        final Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();

        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        final TestPdf pdf = page("/XObject << /Im1 5 0 R >>", "0 0 1 rg 0 0 200 200 re f 100 0 0 100 50 50 cm /Im1 Do");

        // the mask's left half is transparent, its right half opaque
        pdf.stream("/Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /SMask 6 0 R", jpeg.toByteArray());
        pdf.stream("/Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8", new byte[] {0, -1});
        final Bitmap page = show(pdf);

        assertTrue(near(Color.BLUE, color(page, 60, 100)));
        assertTrue(near(Color.RED, color(page, 140, 100)));
    }

    /**
     * B maps to /none, which has no procedure, yet its Widths entry still advances 1000 units.
     * Under the 0.5 scale the text starts at (10, 25), B moves 50 and A covers 60..97.5 by 25..50,
     * so (75, 35) is dark only if B advanced; the square after Q shows drawing goes on afterwards.
     */
    @Test
    public void type3CodeWithoutProcedureDrawsNothing() throws Exception {
        final TestPdf pdf = page("/Font << /F3 5 0 R >>", "q 0.5 0 0 0.5 0 0 cm BT /F3 100 Tf 20 50 Td (BA) Tj ET Q 150 150 40 40 re f");

        boxFont(pdf, 6);
        final Bitmap page = show(pdf);

        assertTrue(dark(page, 75, 35, 75, 35));
        assertTrue(dark(page, 170, 170, 170, 170));
    }

    /**
     * The page's F3 is object 5; the form's own F3 is object 7, whose procedure is object 8. Both
     * checked points lie in the box its A covers, x 20..95 and y 50..100.
     */
    @Test
    public void formsUseTheFontsOfTheirOwnResources() throws Exception {
        final TestPdf pdf = page("/Font << /F3 5 0 R >> /XObject << /Fm1 6 0 R >>", "/Fm1 Do");

        // the page's F3 is Helvetica, the form's F3 a Type3 font whose A is a box
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 200 200] /Resources << /Font << /F3 7 0 R >> >>",
                "BT /F3 100 Tf 20 50 Td (A) Tj ET".getBytes(StandardCharsets.ISO_8859_1));
        boxFont(pdf, 8);
        final Bitmap page = show(pdf);

        assertTrue(dark(page, 55, 95, 55, 95));
        assertTrue(dark(page, 90, 75, 90, 75));
    }
}
