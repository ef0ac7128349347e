/*
 * Two viewer tests on files in a temporary folder. One opens a bundled encrypted file by typing a
 * wrong and then the right password into the viewer's dialog. The other renders a generated page
 * whose image is a JPEG behind a hex filter, and checks the colours at two points.
 */
package de.peldatec.pdfviewer.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.peldatec.pdfviewer.TestPdf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer opens an encrypted document through its password dialog and shows a JPEG image.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingViewerTest {

    /**
     * Gives each test a fresh folder, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void passwordDialogOpensEncryptedDocument() throws Exception {
        // RC4 128 bit with an incremental update (made by qpdf), user password "user1"
        final File file = folder.newFile("rc4-128.pdf");
        Files.write(file.toPath(), getClass().getResourceAsStream("/de/peldatec/pdfviewer/pdf/rc4-128.pdf").readAllBytes());
        // Started by hand rather than through startViewer, since the page only loads after the
        // password is given.
        final PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
                .create().start().postCreate(null).visible().resume().get();

        // A wrong password must leave the viewer asking again, in a dialog titled as checked next.
        enterPassword("user2");
        assertEquals("Incorrect password", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        enterPassword("user1");
        Launcher.waitForPage(viewer);
        // The title shows page, page count and file name.
        assertEquals("1/1 - rc4-128.pdf", ((TextView) viewer.findViewById(viewer.getResourceId("docTitle", "id"))).getText().toString());
    }

    @Test
    public void jpegImageShows() throws Exception {
        final Bitmap image = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        final TestPdf pdf = new TestPdf();
        final int[] blue = new int[64];

        // left half red, right half blue
        Arrays.fill(blue, Color.BLUE);
        image.eraseColor(Color.RED);
        // Blue pixels go to x 8 to 15 of all 8 rows, reading the array as 8 rows of stride 8.
        image.setPixels(blue, 0, 8, 8, 0, 8, 8);
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Object numbers follow the add order, 3 content, 4 image and 5 page, which matches the
        // references written here.
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [5 0 R] /Count 1 >>");
        // The cm operator maps the image's unit square to 100 x 100 units at (50, 50), so its
        // halves cover x 50 to 100 and 100 to 150.
        pdf.stream("", "q 100 0 0 100 50 50 cm /Im Do Q".getBytes("ISO-8859-1"));
        // in hex, so that the JPEG reaches the DCT filter through the stream's filter chain
        pdf.stream("/Subtype /Image /Width 16 /Height 8 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter [/AHx /DCTDecode]",
                (new BigInteger(1, jpeg.toByteArray()).toString(16) + ">").getBytes("ISO-8859-1"));
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 3 0 R /Resources << /XObject << /Im 4 0 R >> >> >>");
        final Bitmap page = Launcher.startViewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf.write(folder.newFile("jpeg.pdf"))))).currentPageData.bitmap;
        // Page x 70 and 130 fall inside the red and blue halves; half the width is used as the
        // row, which is the middle on the square page.
        final int left = page.getPixel(page.getWidth() * 70 / 200, page.getWidth() / 2);
        final int right = page.getPixel(page.getWidth() * 130 / 200, page.getWidth() / 2);

        // Loose bounds allow for JPEG colour loss.
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 56);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 56);
    }

    /** Types the password into the password dialog shown last and presses OK. */
    private static void enterPassword(final String password) {
        // Lets the dialog show before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = null;
        // The last showing dialog with a text field wins, which is the newest password dialog.
        for (final Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shadowOf((AlertDialog) shown).getView() instanceof EditText) {
                dialog = (AlertDialog) shown;
            }
        }
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the viewer's reaction to the password.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
