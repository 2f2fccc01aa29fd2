/*
 * Stand-in for android.graphics.pdf.PdfDocument, which Robolectric, the app's host here, cannot
 * run. Each page is drawn on a bitmap at two pixels a point; writeTo writes each page as an image
 * page of a real PDF through PDFBox. Only the members that LabelMaker calls are here.
 */
package pl.torsatra.kody.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    private static final int SCALE = 2;
    @RealObject private PdfDocument document;
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap bitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        // A null info gives a NullPointerException here, where Android's PdfDocument throws
        // IllegalArgumentException.
        bitmap = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        infos.add(info);
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
        // A null page gives IllegalStateException here, where Android's PdfDocument throws
        // IllegalArgumentException.
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        images.add(png.toByteArray());
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Current page not finished!");
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < images.size(); i++) {
                PDRectangle size = new PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight());
                PDPage page = new PDPage(size);
                pdf.addPage(page);
                PDImageXObject image = PDImageXObject.createFromByteArray(pdf, images.get(i), "page" + i);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(image, 0, 0, size.getWidth(), size.getHeight());
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void close() {
        // Close never checks for an unfinished page, where Android's PdfDocument throws
        // IllegalStateException for one.
        closed = true;
        images.clear();
        ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
    }
}
