/*
 * Runs a one-screen document scanner: a camera app writes each page to a JPEG file, the activity
 * keeps those files in an ordered list, and it renders them into a PDF that can be shared.
 * Capture, removal and result handling all run on the UI thread, and every change to the page list
 * ends in updatePageView, which redraws the count, the buttons and the preview of the newest page.
 * PDF creation runs on a single background thread using a copy of the list, then posts its result
 * back to set lastPdf. The page paths, the capture in progress and the last PDF are saved in the
 * instance state, so they survive the activity being recreated while the camera app is in front.
 */
package app.beldavia.scanner;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class MainActivity extends Activity {
    private static final String FILE_PROVIDER_AUTHORITY = "app.beldavia.scanner.fileprovider";
    /**
     * Request code that onActivityResult checks, so results from any other request are ignored.
     */
    private static final int CAMERA_REQUEST = 1001;
    /**
     * Page size and margin are in PDF points, so each page's drawable area is 595 - 56 = 539 wide
     * by 842 - 56 = 786 high.
     */
    private static final int PDF_PAGE_WIDTH = 595;
    private static final int PDF_PAGE_HEIGHT = 842;
    private static final int PDF_MARGIN = 28;

    /**
     * Captured page files in capture order; the last entry is the one previewed and removed first.
     * Files are deleted from storage when removed from this list.
     */
    private final ArrayList<File> pages = new ArrayList<>();
    /**
     * With a single thread, PDF jobs run one at a time in the order they were submitted.
     */
    private final ExecutorService pdfExecutor = Executors.newSingleThreadExecutor();

    private ImageView preview;
    private TextView pageStatus;
    private Button captureButton;
    private Button removeButton;
    private Button exportButton;
    private Button shareButton;
    /**
     * Held only so that releasePreview can recycle it before the next decode or on destroy.
     */
    private Bitmap previewBitmap;
    /**
     * Target file for the capture in progress. It is set just before the camera launches and
     * cleared as soon as the result arrives.
     */
    private File pendingCapture;
    /**
     * Set to null whenever the page list changes, so Share only offers a PDF that matches the
     * current pages.
     */
    private File lastPdf;
    /**
     * Holds the activity that receives the running PDF job's result, or null when no job runs. It
     * is handed on when the activity is recreated, so the result reaches the new instance.
     */
    private AtomicReference<MainActivity> exportTarget;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(Color.rgb(250, 250, 250));
        getWindow().setNavigationBarColor(Color.rgb(250, 250, 250));
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        // Saved page paths whose files no longer exist are dropped without a message; the PDF path
        // is checked the same way.
        if (savedInstanceState != null) {
            ArrayList<String> savedPages = savedInstanceState.getStringArrayList("pages");
            if (savedPages != null) {
                for (String path : savedPages) {
                    File file = new File(path);
                    if (file.isFile()) {
                        pages.add(file);
                    }
                }
            }
            String pendingPath = savedInstanceState.getString("pendingCapture");
            if (pendingPath != null) {
                pendingCapture = new File(pendingPath);
            }
            String pdfPath = savedInstanceState.getString("lastPdf");
            if (pdfPath != null) {
                File file = new File(pdfPath);
                if (file.isFile()) {
                    lastPdf = file;
                }
            }
        }

        // The views must exist before updatePageView, which writes to them.
        createContentView();
        updatePageView();
        // A PDF job that the replaced instance left running reports to this one instead.
        exportTarget = (AtomicReference<MainActivity>) getLastNonConfigurationInstance();
        if (exportTarget != null) {
            exportTarget.set(this);
            setProcessing(true);
            pageStatus.setText("Creating PDF...");
        }
    }

    private void createContentView() {
        int padding = dp(18);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.rgb(250, 250, 250));

        TextView title = new TextView(this);
        title.setText("BeldaVia Scanner");
        title.setTextColor(Color.rgb(28, 35, 44));
        title.setTextSize(25);
        title.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(42)
        ));

        pageStatus = new TextView(this);
        pageStatus.setTextColor(Color.rgb(90, 99, 110));
        pageStatus.setTextSize(15);
        pageStatus.setPadding(0, dp(4), 0, dp(10));
        root.addView(pageStatus, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setBackgroundColor(Color.rgb(238, 241, 244));
        preview.setContentDescription("Preview of the latest scanned page");
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A height of 0 with weight 1 lets the preview take all the vertical space left over after
        // the title, status and button rows.
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        );
        previewParams.bottomMargin = dp(14);
        root.addView(preview, previewParams);

        LinearLayout captureRow = new LinearLayout(this);
        captureRow.setOrientation(LinearLayout.HORIZONTAL);
        captureButton = createButton("Capture page");
        removeButton = createButton("Remove last");
        captureRow.addView(captureButton, weightedButtonParams());
        captureRow.addView(removeButton, weightedButtonParams());
        root.addView(captureRow);

        LinearLayout exportRow = new LinearLayout(this);
        exportRow.setOrientation(LinearLayout.HORIZONTAL);
        exportButton = createButton("Create PDF");
        shareButton = createButton("Share PDF");
        exportRow.addView(exportButton, weightedButtonParams());
        exportRow.addView(shareButton, weightedButtonParams());
        root.addView(exportRow);

        captureButton.setOnClickListener(v -> capturePage());
        removeButton.setOnClickListener(v -> removeLastPage());
        exportButton.setOnClickListener(v -> exportPdf());
        shareButton.setOnClickListener(v -> sharePdf());

        setContentView(root);
    }

    private Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        return button;
    }

    /**
     * A width of 0 with weight 1 splits each row equally between its two buttons.
     */
    private LinearLayout.LayoutParams weightedButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        );
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        return params;
    }

    private void capturePage() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no installed app handles image capture, so no file is created.
        if (cameraIntent.resolveActivity(getPackageManager()) == null) {
            showMessage("No camera app is available on this device.");
            return;
        }

        try {
            File directory = appDirectory(Environment.DIRECTORY_PICTURES);
            // The millisecond timestamp gives each capture its own name within this app directory.
            pendingCapture = new File(
                directory,
                String.format(Locale.US, "scan_%d.jpg", System.currentTimeMillis())
            );
            Uri output = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, pendingCapture);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The grant flags let the camera app write the full-size image through the content
            // URI.
            cameraIntent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (IOException | RuntimeException exception) {
            pendingCapture = null;
            showMessage("Could not start the camera: " + exception.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAMERA_REQUEST) {
            return;
        }

        // The field is cleared before branching, so a later result can never reuse this path.
        File capture = pendingCapture;
        pendingCapture = null;
        // The file must be non-empty, because a camera app can report RESULT_OK without writing
        // anything.
        if (resultCode == RESULT_OK && capture != null && capture.isFile() && capture.length() > 0) {
            pages.add(capture);
            lastPdf = null;
            updatePageView();
        } else {
            // On cancel or failure, the file created for this capture is removed.
            if (capture != null && capture.exists() && !capture.delete()) {
                showMessage("The cancelled capture could not be removed.");
            }
            updatePageView();
        }
    }

    private void removeLastPage() {
        if (pages.isEmpty()) {
            return;
        }
        File removed = pages.remove(pages.size() - 1);
        if (removed.exists() && !removed.delete()) {
            showMessage("The page was removed from this scan but its image could not be deleted.");
        }
        lastPdf = null;
        updatePageView();
    }

    private void updatePageView() {
        // The old bitmap is recycled first, so only one preview bitmap is in memory at a time.
        releasePreview();
        int count = pages.size();
        pageStatus.setText(
            count == 0
                ? "Capture document pages, then create a PDF."
                : count + (count == 1 ? " page captured" : " pages captured")
        );
        removeButton.setEnabled(count > 0);
        exportButton.setEnabled(count > 0);
        shareButton.setEnabled(lastPdf != null && lastPdf.isFile());

        if (count > 0) {
            // Decoded at no more than 1600 pixels per side (see decodeBitmap), which is enough for
            // the screen.
            previewBitmap = decodeBitmap(pages.get(count - 1), 1600);
            if (previewBitmap != null) {
                preview.setImageBitmap(previewBitmap);
            } else {
                showMessage("Could not load the latest page preview.");
            }
        }
    }

    private void exportPdf() {
        if (pages.isEmpty()) {
            return;
        }
        // The copy is what the worker thread iterates. The live list cannot change during the
        // export, because setProcessing(true) disables Capture and Remove until the result is
        // posted.
        ArrayList<File> pagesToExport = new ArrayList<>(pages);
        setProcessing(true);
        pageStatus.setText("Creating PDF...");
        AtomicReference<MainActivity> target = new AtomicReference<>(this);
        exportTarget = target;
        pdfExecutor.execute(() -> {
            File output = null;
            String error = null;
            try {
                output = createPdf(pagesToExport);
            } catch (IOException | RuntimeException exception) {
                // Exceptions with no message still give the user a readable error.
                error = exception.getMessage() == null ? "Could not create the PDF." : exception.getMessage();
            }
            File finalOutput = output;
            String finalError = error;
            runOnUiThread(() -> {
                // The result goes to the instance shown now, a new one after a rotation. Once that
                // activity is finishing, its views are no longer updated.
                MainActivity activity = target.get();
                if (activity.isFinishing()) {
                    return;
                }
                activity.exportTarget = null;
                activity.setProcessing(false);
                if (finalOutput == null) {
                    activity.pageStatus.setText("PDF creation failed.");
                    activity.showMessage(finalError);
                    return;
                }
                activity.lastPdf = finalOutput;
                activity.pageStatus.setText(activity.pages.size() + " page(s) captured. PDF saved.");
                activity.shareButton.setEnabled(true);
                activity.showMessage("PDF saved. Use Share PDF to send or save it elsewhere.");
            });
        });
    }

    /**
     * Decodes each page, fits it centred inside the margins of its own PDF page, then writes the
     * whole document in one pass. Any failure deletes the partial file and rethrows.
     */
    private File createPdf(ArrayList<File> sourcePages) throws IOException {
        File output = new File(
            appDirectory(Environment.DIRECTORY_DOCUMENTS),
            String.format(Locale.US, "BeldaVia_Scan_%d.pdf", System.currentTimeMillis())
        );

        PdfDocument document = new PdfDocument();
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(Color.BLACK);
            // Pages are numbered from 1 in the order of the list.
            for (int index = 0; index < sourcePages.size(); index++) {
                Bitmap bitmap = decodeBitmap(sourcePages.get(index), 2400);
                if (bitmap == null) {
                    // One unreadable page aborts the whole document instead of leaving a gap.
                    throw new IOException("Could not read scanned page " + (index + 1) + ".");
                }

                try {
                    PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                        PDF_PAGE_WIDTH,
                        PDF_PAGE_HEIGHT,
                        index + 1
                    ).create();
                    PdfDocument.Page page = document.startPage(info);
                    Canvas canvas = page.getCanvas();
                    canvas.drawColor(Color.WHITE);

                    // Example: a 1500x2000 bitmap gives scale = min(539/1500, 786/2000) = 0.3593,
                    // so it is drawn 539x718.7 at left 28, top 61.7. Width is the limiting side,
                    // so the top and bottom margins grow.
                    float availableWidth = PDF_PAGE_WIDTH - (PDF_MARGIN * 2f);
                    float availableHeight = PDF_PAGE_HEIGHT - (PDF_MARGIN * 2f);
                    float scale = Math.min(
                        availableWidth / bitmap.getWidth(),
                        availableHeight / bitmap.getHeight()
                    );
                    float drawWidth = bitmap.getWidth() * scale;
                    float drawHeight = bitmap.getHeight() * scale;
                    float left = (PDF_PAGE_WIDTH - drawWidth) / 2f;
                    float top = (PDF_PAGE_HEIGHT - drawHeight) / 2f;
                    canvas.drawBitmap(
                        bitmap,
                        null,
                        new RectF(left, top, left + drawWidth, top + drawHeight),
                        paint
                    );
                    document.finishPage(page);
                } finally {
                    // Each page's bitmap is recycled before the next one is decoded, so at most
                    // one 2400-pixel image is held at a time.
                    bitmap.recycle();
                }
            }

            // The document stays in memory until every page is finished; only then is the file
            // written.
            try (FileOutputStream stream = new FileOutputStream(output)) {
                document.writeTo(stream);
            }
        } catch (IOException | RuntimeException exception) {
            if (output.exists() && !output.delete()) {
                throw new IOException("The incomplete PDF could not be removed.", exception);
            }
            // Java's precise rethrow lets this rethrow keep the original IOException or
            // RuntimeException type.
            throw exception;
        } finally {
            // Runs on success and on failure, so the document's resources are always released.
            document.close();
        }
        return output;
    }

    private void sharePdf() {
        if (lastPdf == null || !lastPdf.isFile()) {
            showMessage("Create a PDF before sharing it.");
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, lastPdf);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant from the flag applies to the URI in ClipData, which the chooser
            // forwards to the app the user picks.
            share.setClipData(ClipData.newUri(getContentResolver(), "Scanned PDF", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share scanned PDF"));
        } catch (RuntimeException exception) {
            showMessage("Could not share the PDF: " + exception.getMessage());
        }
    }

    /**
     * Returns null when the file cannot be read as an image. Otherwise the bitmap is downsampled
     * by a power of two until both sides fit maximumDimension.
     */
    private Bitmap decodeBitmap(File file, int maximumDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        // Integer division. Example: a 4000x3000 image with a limit of 1600 tries 4000/1, then
        // 4000/2 = 2000, both too big, then 4000/4 = 1000, so sampleSize is 4.
        while (
            bounds.outWidth / sampleSize > maximumDimension
                || bounds.outHeight / sampleSize > maximumDimension
        ) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Uses the app's external files directory for the given type. When that is unavailable, it
     * uses a subdirectory of internal storage with the same name.
     */
    private File appDirectory(String type) throws IOException {
        File base = getExternalFilesDir(type);
        if (base == null) {
            base = new File(getFilesDir(), type);
        }
        // Checking isDirectory first means an existing directory never counts as a failure, even
        // though mkdirs returns false for it.
        if (!base.isDirectory() && !base.mkdirs()) {
            throw new IOException("Could not create app storage directory.");
        }
        return base;
    }

    /**
     * While processing, every button is disabled; afterwards each button goes back to the same
     * enabled rule that updatePageView uses.
     */
    private void setProcessing(boolean processing) {
        captureButton.setEnabled(!processing);
        removeButton.setEnabled(!processing && !pages.isEmpty());
        exportButton.setEnabled(!processing && !pages.isEmpty());
        shareButton.setEnabled(!processing && lastPdf != null && lastPdf.isFile());
    }

    private void releasePreview() {
        preview.setImageDrawable(null);
        // The field is cleared only after recycling; a bitmap that is already recycled is left as
        // it is.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    private int dp(int value) {
        // Example: with density 2.0, dp(18) returns 36 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only absolute paths are stored; onCreate rebuilds the File objects and skips any that
        // have since disappeared.
        ArrayList<String> savedPages = new ArrayList<>();
        for (File file : pages) {
            savedPages.add(file.getAbsolutePath());
        }
        outState.putStringArrayList("pages", savedPages);
        if (pendingCapture != null) {
            outState.putString("pendingCapture", pendingCapture.getAbsolutePath());
        }
        if (lastPdf != null) {
            outState.putString("lastPdf", lastPdf.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return exportTarget;
    }

    @Override
    protected void onDestroy() {
        releasePreview();
        // shutdown still lets a queued PDF job finish, and its UI callback then returns early once
        // isFinishing is true.
        pdfExecutor.shutdown();
        super.onDestroy();
    }
}
