/*
 * Stand-in for the device's PDF writer, the native side of android.graphics.pdf.PdfDocument, which
 * Robolectric lacks. Only the natives are shadowed, so PdfDocument's own checks stay in force. Each
 * page gets a raster canvas of the page's size in points; writeTo hands the finished pages to
 * Apache PDFBox, one PDF page each. Needs robolectric.graphicsMode=NATIVE.
 */
package app.beldavia.scanner.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfDocument.class)
public class PdfWriter {
    private static final AtomicLong NEXT_DOCUMENT = new AtomicLong();
    private static final Map<Long, PdfWriter> OPEN = new ConcurrentHashMap<>();

    private final ArrayList<Bitmap> finishedPages = new ArrayList<>();
    private Bitmap currentPage;

    @Implementation
    protected long nativeCreateDocument() {
        long document = NEXT_DOCUMENT.incrementAndGet();
        OPEN.put(document, this);
        return document;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        PdfWriter writer = OPEN.get(document);
        // Each page is a bitmap the size of the page in points, and the content rectangle
        // arguments are ignored, whereas the platform's writer records vector drawing.
        writer.currentPage = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
            ClassParameter.from(long.class, writer.currentPage.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        finishedPages.add(currentPage);
        currentPage = null;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : finishedPages) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // TYPE_INT_RGB drops alpha, so any part of a page left undrawn comes out black
                // here, unlike the platform, where it stays blank.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);

                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, width, height);
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        OPEN.remove(document);
        for (Bitmap bitmap : finishedPages) {
            bitmap.recycle();
        }
        finishedPages.clear();
    }
}
