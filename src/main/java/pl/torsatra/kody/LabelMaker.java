/*
 * Turns code records into printable output: PNG bytes from a bitmap, a 1200×720 label bitmap with
 * title, symbol, value and optional price, an SVG built from a symbol's bit matrix, a multi-page
 * A4 PDF of labels, and a ZIP of PNG symbol images. Symbol bitmaps and matrices come from
 * BarcodeImage. singleLabel is the building block of the PDF sheet. Each label bitmap is drawn
 * into the page and recycled before the next is made, so only one is held at a time. All output is
 * built in memory and returned as a byte array.
 */
package pl.torsatra.kody;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LabelMaker {
    private LabelMaker() {}

    /**
     * Throws IllegalStateException when compress reports failure rather than returning an empty or
     * partial array; the quality argument has no effect for lossless PNG.
     */
    public static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
            throw new IllegalStateException("Nie udało się utworzyć PNG.");
        }
        return output.toByteArray();
    }

    /**
     * Layout on the fixed canvas: bold title at baseline 84, symbol centred horizontally from
     * y=130, value text at baseline 635, and price right-aligned at baseline 695. An empty record
     * title falls back to the type's title.
     */
    public static Bitmap singleLabel(CodeRecord code) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffffffff);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xff102334);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        text.setTextSize(52f);
        String title = code.title.isEmpty() ? code.type.title : code.title;
        drawEllipsized(canvas, title, 50f, 84f, 1100f, text);
        boolean qr = code.type == CodeFormat.Type.QR;
        // QR symbols get a square box and other types a wide one; for QR the box runs from
        // x=(1200-450)/2=375 to 825 and from y=130 to 580, clear of the value baseline at 635.
        int width = qr ? 450 : 1090;
        int height = qr ? 450 : 370;
        Bitmap symbol = BarcodeImage.render(code.type, code.value, width, height);
        canvas.drawBitmap(symbol, null, new Rect((1200 - width) / 2, 130, (1200 + width) / 2, 130 + height), text);
        // The temporary symbol bitmap is recycled right after drawing and must not be used after
        // this point.
        symbol.recycle();
        text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        text.setTextSize(38f);
        // Newlines become spaces because drawText draws only a single line.
        drawEllipsized(canvas, code.value.replace('\n', ' '), 50f, 635f, 1100f, text);
        if (!code.price.isEmpty()) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(44f);
            // Appends " zł" unless the price already contains it, then subtracts the measured
            // width from x=1150, giving the same 50-pixel margin on the right as the text has on
            // the left.
            String price = code.price + (code.price.contains("zł") ? "" : " zł");
            canvas.drawText(price, 1150f - text.measureText(price), 695f, text);
        }
        return bitmap;
    }

    /**
     * Removes one character at a time from the end, measuring each time, until the text fits the
     * width; if anything was cut and more than two characters remain, the last two are replaced by
     * an ellipsis. Text cut down to two characters or fewer gets no ellipsis.
     */
    private static void drawEllipsized(Canvas canvas, String value, float x, float y, float width, Paint paint) {
        String output = value;
        while (!output.isEmpty() && paint.measureText(output) > width) output = output.substring(0, output.length() - 1);
        if (!output.equals(value) && output.length() > 2) output = output.substring(0, output.length() - 2) + "…";
        canvas.drawText(output, x, y, paint);
    }

    /**
     * The viewBox is the matrix size in modules, one unit per module, over a white background.
     * Each row is scanned left to right and every run of set modules becomes one rect one unit
     * high, so a row 0,1,1,1,0,1 gives rects at x=1 width 3 and x=5 width 1. crispEdges keeps
     * adjacent rects from showing antialiased seams.
     */
    public static byte[] svg(CodeRecord code) throws Exception {
        BitMatrix matrix = BarcodeImage.matrix(code.type, code.value, 0, 0);
        StringBuilder output = new StringBuilder()
                .append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ")
                .append(matrix.getWidth()).append(' ').append(matrix.getHeight())
                .append("\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"white\"/>");
        for (int y = 0; y < matrix.getHeight(); y++) {
            int x = 0;
            while (x < matrix.getWidth()) {
                if (!matrix.get(x, y)) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < matrix.getWidth() && matrix.get(x, y)) x++;
                output.append("<rect x=\"").append(start).append("\" y=\"").append(y)
                        .append("\" width=\"").append(x - start).append("\" height=\"1\"/>");
            }
        }
        return output.append("</svg>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lays out codes.size()×copies labels on 595×842-point pages in a columns×rows grid, with
     * 18-point margins and 4-point gaps. The first startIndex slots of the first page stay empty,
     * and each code is repeated copies times in a row.
     */
    public static byte[] a4Pdf(List<CodeRecord> codes, int columns, int rows, int copies, int startIndex) throws Exception {
        if (codes == null || codes.isEmpty() || codes.size() > 1_000)
            throw new IllegalArgumentException("Wybierz od 1 do 1000 kodów.");
        if (columns < 1 || columns > 5 || rows < 1 || rows > 12 || copies < 1 || copies > 50 || startIndex < 0 || startIndex >= columns * rows)
            throw new IllegalArgumentException("Nieprawidłowe parametry etykiet.");
        // The total label count is capped at 3000; the product is taken in long arithmetic before
        // comparing.
        if ((long) codes.size() * copies > 3_000)
            throw new IllegalArgumentException("Arkusze nie mogą przekroczyć 3000 etykiet.");
        PdfDocument document = new PdfDocument();
        int perPage = columns * rows;
        try {
            int total = codes.size() * copies + startIndex;
            // Ceiling division: 3 codes × 2 copies with startIndex 5 on a 3×4 grid gives total 11
            // and pages (11+11)/12 = 1.
            int pages = (total + perPage - 1) / perPage;
            int expanded = 0;
            float margin = 18f, gap = 4f;
            // With 3 columns each cell is (595-36-8)/3 ≈ 183.7 points wide.
            float width = (595f - margin * 2 - gap * (columns - 1)) / columns;
            float height = (842f - margin * 2 - gap * (rows - 1)) / rows;
            Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
            frame.setStyle(Paint.Style.STROKE);
            frame.setColor(0xffcccccc);
            frame.setStrokeWidth(.4f);
            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setColor(0xff000000);
            for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageIndex + 1).create());
                Canvas canvas = page.getCanvas();
                for (int slot = 0; slot < perPage; slot++) {
                    int ordinal = pageIndex * perPage + slot;
                    // Slots before startIndex and slots after the last label are left blank;
                    // expanded counts the labels placed so far across pages.
                    if (ordinal < startIndex || expanded >= codes.size() * copies) continue;
                    // Integer division maps a label to its record: with copies 2, labels 0 and 1
                    // use code 0, and labels 2 and 3 use code 1.
                    CodeRecord code = codes.get(expanded / copies);
                    int column = slot % columns, row = slot / columns;
                    float left = margin + column * (width + gap), top = margin + row * (height + gap);
                    canvas.drawRect(left, top, left + width, top + height, frame);
                    Bitmap label = singleLabel(code);
                    // Inset 2 points inside the frame; the 1200×720 bitmap is stretched to the
                    // cell, so its 5:3 proportion is kept only when the cell has the same shape.
                    canvas.drawBitmap(label, null, new Rect(Math.round(left + 2), Math.round(top + 2), Math.round(left + width - 2), Math.round(top + height - 2)), ink);
                    label.recycle();
                    expanded++;
                }
                document.finishPage(page);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.writeTo(out);
            return out.toByteArray();
        } finally {
            // Closes the document on success and on failure, including an exception from
            // singleLabel in the middle of a page.
            document.close();
        }
    }

    /**
     * One PNG entry per record is named by its 1-based four-digit index and type name, e.g. the
     * third QR record is "0003-QR.png", so names stay distinct even when types repeat. The ZIP is
     * closed by try-with-resources, which writes its directory, before the byte array is taken.
     */
    public static byte[] zipPng(List<CodeRecord> codes) throws Exception {
        if (codes == null || codes.isEmpty() || codes.size() > 200)
            throw new IllegalArgumentException("Paczka PNG: 1–200 kodów.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < codes.size(); i++) {
                CodeRecord code = codes.get(i);
                String name = String.format(Locale.ROOT, "%04d-%s.png", i + 1, code.type.name());
                zip.putNextEntry(new ZipEntry(name));
                Bitmap bitmap = BarcodeImage.render(code.type, code.value,
                        code.type == CodeFormat.Type.QR ? 650 : 850,
                        code.type == CodeFormat.Type.QR ? 650 : 300);
                // The bitmap is recycled only after its PNG bytes are written into the entry.
                zip.write(png(bitmap));
                bitmap.recycle();
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
