/*
 * Checks the three outputs of `LabelMaker` on small inputs. SVG is checked by its exact
 * rectangles, the ZIP by its entry names and size limit, and the A4 PDF by its page count (read
 * back with PDFBox) and parameter limits. Robolectric is needed because labels are drawn as
 * Android bitmaps.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelMakerTest {
    private static CodeRecord code(CodeFormat.Type type, String value) {
        return CodeRecord.create(type, value, "Etykieta", "9,99");
    }

    private static List<CodeRecord> codes(int n) {
        // The same record is repeated n times, which is enough when only the count matters.
        return Collections.nCopies(n, code(CodeFormat.Type.QR, "x"));
    }

    @Test public void svgMakesOneRectAForEachRunOfDarkModules() throws Exception {
        String svg = new String(LabelMaker.svg(code(CodeFormat.Type.EAN8, "9638507")), StandardCharsets.UTF_8);
        // 67 modules with 6 of margin on each side: the guard 101, then 9 as 0001011.
        assertTrue(svg.startsWith("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 79 1\""));
        // The quiet zone ends at x = 5, so guard 101 puts bars at 6 and 8; the digit pattern
        // 0001011 starts at x = 9, giving a bar at 12 and a run of two at 14–15.
        assertTrue(svg.contains("fill=\"white\"/><rect x=\"6\" y=\"0\" width=\"1\" height=\"1\"/>"
                + "<rect x=\"8\" y=\"0\" width=\"1\" height=\"1\"/><rect x=\"12\" y=\"0\" width=\"1\" height=\"1\"/>"
                + "<rect x=\"14\" y=\"0\" width=\"2\" height=\"1\"/>"));
        assertTrue(svg.endsWith("</svg>"));
    }

    @Test public void zipNamesItsPngsInOrder() throws Exception {
        List<CodeRecord> list = List.of(code(CodeFormat.Type.QR, "a"), code(CodeFormat.Type.CODE128, "b"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(LabelMaker.zipPng(list)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // Entry names are a 4-digit position from 1, then the type's enum name.
        assertEquals(List.of("0001-QR.png", "0002-CODE128.png"), names);
        // 201 codes is one over the limit of 200 stated in the message.
        assertEquals("Paczka PNG: 1–200 kodów.", refused(() -> LabelMaker.zipPng(codes(201))));
    }

    @Test public void a4PdfPagesAndLimits() throws Exception {
        // 3 codes × 2 copies = 6 labels placed from slot 1 of 3 × 8 = 24 slots, which fits on one
        // page.
        byte[] sheet = LabelMaker.a4Pdf(codes(3), 3, 8, 2, 1);
        assertEquals("%PDF", new String(sheet, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(1, pages(sheet));
        // 10 codes × 3 copies = 30 labels at 2 × 2 = 4 per page needs 7.5 pages, rounded up to 8.
        assertEquals(8, pages(LabelMaker.a4Pdf(codes(10), 2, 2, 3, 0)));
        // Six columns, 51 copies, and a first slot of 24 on a 24-slot sheet (slots run 0–23) are
        // each refused.
        assertEquals("Nieprawidłowe parametry etykiet.", refused(() -> LabelMaker.a4Pdf(codes(1), 6, 8, 1, 0)));
        assertEquals("Nieprawidłowe parametry etykiet.", refused(() -> LabelMaker.a4Pdf(codes(1), 3, 8, 51, 0)));
        assertEquals("Nieprawidłowe parametry etykiet.", refused(() -> LabelMaker.a4Pdf(codes(1), 3, 8, 1, 24)));
        // 61 codes × 50 copies = 3050 labels, above the 3000 limit.
        assertEquals("Arkusze nie mogą przekroczyć 3000 etykiet.", refused(() -> LabelMaker.a4Pdf(codes(61), 3, 8, 50, 0)));
    }

    private static int pages(byte[] pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return document.getNumberOfPages();
        }
    }

    private static String refused(org.junit.function.ThrowingRunnable call) {
        return assertThrows(IllegalArgumentException.class, call).getMessage();
    }
}
