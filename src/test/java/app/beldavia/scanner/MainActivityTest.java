package app.beldavia.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.beldavia.scanner.stubs.CameraApp;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Status text of a scan with no pages; tests compare against it after every step that must
     * leave nothing captured.
     */
    private static final String START = "Capture document pages, then create a PDF.";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // FileProvider keeps each authority's roots in a static cache, and every test has its own
        // storage folders, so the cache is cleared before each test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        CameraApp.install(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and clickable.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsAnEmptyScan() {
        assertEquals(START, status());
        assertButtons(true, false, false, false);
    }

    @Test
    public void captureAddsPagesAndPreviewsTheNewest() throws Exception {
        // Two sizes are used so that the preview's size shows which capture it holds.
        capture(jpeg(300, 200, 0xFF0000));
        capture(jpeg(120, 160, 0x0000FF));

        assertEquals("2 pages captured", status());
        File[] files = files(Environment.DIRECTORY_PICTURES);
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(file.getName(), file.getName().matches("scan_\\d+\\.jpg"));
        }
        // view(2) is the third child of the layout root; the shown bitmap keeps the newest
        // capture's full 120 by 160 size.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(2)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(160, shown.getHeight());
        assertButtons(true, true, true, false);
    }

    @Test
    public void noCameraAppAddsNothing() {
        // Without a resolver entry for the capture intent, the click has no camera app to start.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
            new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CameraApp.PACKAGE);
        button("Capture page").performClick();

        assertEquals("No camera app is available on this device.", ShadowToast.getTextOfLatestToast());
        // Null means no startActivityForResult request was made at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(START, status());
    }

    @Test
    public void cancelOrEmptyResultAddsNothingAndRemovesTheFile() throws Exception {
        button("Capture page").performClick();
        CameraApp.cancel(activity);
        assertEquals(START, status());

        // An empty file returned with RESULT_OK must count like a cancel, and the file the camera
        // wrote into must be deleted.
        capture(new byte[0]);
        assertEquals(START, status());
        assertEquals(0, files(Environment.DIRECTORY_PICTURES).length);
        assertButtons(true, false, false, false);
    }

    @Test
    public void removeLastDropsTheNewestPageAndItsFile() throws Exception {
        capture(jpeg(100, 100, 0xFF0000));
        File first = files(Environment.DIRECTORY_PICTURES)[0];
        capture(jpeg(100, 100, 0x00FF00));

        button("Remove last").performClick();
        assertEquals("1 page captured", status());
        // Only the oldest file is left, so "Remove last" deletes the newest page's file as well as
        // the page.
        assertArrayEquals(new File[] {first}, files(Environment.DIRECTORY_PICTURES));

        button("Remove last").performClick();
        assertEquals(START, status());
        assertEquals(0, files(Environment.DIRECTORY_PICTURES).length);
        assertButtons(true, false, false, false);
    }

    @Test
    public void recreationKeepsThePagesAndTheCaptureInProgress() throws Exception {
        capture(jpeg(100, 100, 0xFF0000));
        capture(jpeg(100, 100, 0x00FF00));
        // The oldest page's file is deleted before recreation; the status of 1 page afterwards
        // checks that a page whose file is gone is not restored.
        assertTrue(files(Environment.DIRECTORY_PICTURES)[0].delete());
        // This click leaves a camera request open across the recreation; its result must still add
        // a page, taking the count from 1 to 2.
        button("Capture page").performClick();

        activity = controller.recreate().get();
        assertEquals("1 page captured", status());
        CameraApp.takePicture(activity, jpeg(100, 100, 0x0000FF));
        assertEquals("2 pages captured", status());
    }

    @Test
    public void createPdfWritesOneFittedPagePerCapture() throws Exception {
        capture(jpeg(400, 300, 0xFF0000));
        capture(jpeg(200, 400, 0x00FF00));
        createPdf();

        assertEquals("2 page(s) captured. PDF saved.", status());
        assertTrue(button("Share PDF").isEnabled());
        File[] pdfs = files(Environment.DIRECTORY_DOCUMENTS);
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].getName().matches("BeldaVia_Scan_\\d+\\.pdf"));
        try (PDDocument pdf = Loader.loadPDF(pdfs[0])) {
            assertEquals(2, pdf.getNumberOfPages());
            for (PDPage page : pdf.getPages()) {
                // 595 by 842 points is A4, so every page has that size whatever the shape of its
                // capture.
                assertEquals(595, page.getMediaBox().getWidth(), 0.01);
                assertEquals(842, page.getMediaBox().getHeight(), 0.01);
            }
            // renderImage at scale 1 gives one pixel per point, so (297, 421) is about the page
            // centre and (14, 421) lies near the left edge at mid-height.
            BufferedImage first = new PDFRenderer(pdf).renderImage(0);
            assertEquals(0xFFFFFF, first.getRGB(14, 421) & 0xFFFFFF);
            int centre = first.getRGB(297, 421);
            // The loose red thresholds allow for JPEG and scaling colour drift.
            assertTrue(Integer.toHexString(centre),
                (centre >> 16 & 0xFF) > 200 && (centre >> 8 & 0xFF) < 60 && (centre & 0xFF) < 60);
        }
    }

    @Test
    public void recreationWhileCreatingPdfHandsTheResultOn() throws Exception {
        capture(jpeg(100, 100, 0xFF0000));
        // A task queued ahead holds the PDF job back until the activity has been recreated.
        ExecutorService worker = ReflectionHelpers.getField(activity, "pdfExecutor");
        CountDownLatch recreated = new CountDownLatch(1);
        // The task blocks for at most 30 seconds, so the test cannot hang if the latch is never
        // released.
        worker.submit(() -> recreated.await(30, TimeUnit.SECONDS));
        button("Create PDF").performClick();

        activity = controller.recreate().get();
        // The new activity must show the job still running, with every button disabled.
        assertEquals("Creating PDF...", status());
        assertButtons(false, false, false, false);
        recreated.countDown();
        // awaitTermination returns true only once the executor has been shut down and has drained,
        // so this also checks that recreation shut the old executor down.
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
        // Runs the result the finished job posted to the main thread, which must reach the new
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 page(s) captured. PDF saved.", status());
        assertTrue(button("Share PDF").isEnabled());
    }

    @Test
    public void unreadablePageFailsTheWholePdf() throws Exception {
        capture(jpeg(100, 100, 0xFF0000));
        capture("not a picture".getBytes());
        createPdf();

        assertEquals("PDF creation failed.", status());
        // Pages are numbered from 1, so the unreadable second capture is reported as page 2, and
        // no partial PDF is kept.
        assertEquals("Could not read scanned page 2.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, files(Environment.DIRECTORY_DOCUMENTS).length);
        assertFalse(button("Share PDF").isEnabled());
    }

    @Test
    public void sharePdfOffersTheFileUntilThePagesChange() throws Exception {
        capture(jpeg(100, 100, 0xFF0000));
        createPdf();
        File pdf = files(Environment.DIRECTORY_DOCUMENTS)[0];
        // Recreating first checks that the saved PDF can still be shared by the new activity.
        activity = controller.recreate().get();
        button("Share PDF").performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The receiving app can only open the content URI with this read grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("app.beldavia.scanner.fileprovider", uri.getAuthority());
        // The URI is also carried as ClipData, and the content read back through it must match the
        // file byte for byte.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), stream.readAllBytes());
        }

        // A new capture makes the saved PDF out of date, so sharing is disabled; creating a PDF
        // and then removing a page disables it again.
        capture(jpeg(100, 100, 0x00FF00));
        assertFalse(button("Share PDF").isEnabled());
        createPdf();
        button("Remove last").performClick();
        assertFalse(button("Share PDF").isEnabled());
    }

    private void capture(byte[] jpeg) throws Exception {
        // Page files are named by the millisecond, as captures on a device are seconds apart.
        Thread.sleep(2);
        button("Capture page").performClick();
        // takePicture needs the request that the click started, and throws IllegalStateException
        // if there is none.
        CameraApp.takePicture(activity, jpeg);
    }

    private void createPdf() throws InterruptedException {
        button("Create PDF").performClick();
        // Waits at most 3000 rounds of 10 ms, about 30 seconds; each round idles the main looper
        // so the job's posted result can run, and the loop stops as soon as the status changes.
        for (int wait = 0; wait < 3000 && "Creating PDF...".equals(status()); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a JPEG of one solid colour, for example 300 by 200 pure red, so that any pixel of the
     * page image can be checked.
     */
    private static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private File[] files(String type) {
        File[] files = activity.getExternalFilesDir(type).listFiles();
        // File order is by path; page names of equal length sort by their millisecond stamp, so
        // index 0 is the oldest capture.
        Arrays.sort(files);
        return files;
    }

    private View view(int index) {
        // Views are found by position under the content root: 0 is the button row's parent side, 1
        // the status text, 2 the preview.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private String status() {
        return ((TextView) view(1)).getText().toString();
    }

    private Button button(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case,
        // and the first match is taken.
        view(0).getRootView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    /**
     * Arguments follow the button order: Capture page, Remove last, Create PDF, Share PDF.
     */
    private void assertButtons(boolean capture, boolean remove, boolean export, boolean share) {
        assertEquals(capture, button("Capture page").isEnabled());
        assertEquals(remove, button("Remove last").isEnabled());
        assertEquals(export, button("Create PDF").isEnabled());
        assertEquals(share, button("Share PDF").isEnabled());
    }
}
