/*
 * Checks `CsvBatch.parse` on header and headerless files. It covers comma, semicolon and tab
 * separators, a byte order mark, quoted fields with doubled quotes and newlines, blank rows, and
 * error messages that carry the row number. It also checks that `sequential` zero-pads numbers and
 * refuses one that outgrows the digit count.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CsvBatchTest {
    @Test public void headerInAnyOrderWithSemicolonsAndBom() {
        // The header names columns in any order, and the type "ean-8" is matched
        // case-insensitively, with a hyphen, as EAN8; the 7-digit code gets its check digit.
        assertEquals(List.of("EAN8 96385074 Ser 5"),
                rows("\uFEFFcena;nazwa;kod;typ\n5;Ser;9638507;ean-8\n"));
    }

    @Test public void tabsQuotesAndBlankRows() {
        // With no header, columns run type, code, name, price. The quoted field keeps its newline
        // and turns "" into ", the tab-only row is skipped, and "EAN" with 12 digits becomes
        // EAN13.
        assertEquals(List.of("QR a \"b\"\nc x ", "EAN13 5901234123457  "),
                rows("QR\t\"a \"\"b\"\"\nc\"\tx\r\n\t\t\r\nEAN\t590123412345\n"));
    }

    @Test public void oneColumnFileIsCode128() {
        // A single-column file without a header makes every line a Code 128 value, and the last
        // line needs no newline.
        assertEquals(List.of("CODE128 A1  ", "CODE128 B2  "), rows("A1\nB2"));
    }

    @Test public void aBadRowIsReportedWithItsNumber() {
        // The header is row 1, so the second data line is reported as row 3.
        assertEquals("Wiersz 3: Treść QR nie może być pusta.", refused("typ,kod\nQR,ok\nQR,\n"));
        assertEquals("CSV musi mieć kolumnę kod.", refused("typ,nazwa\nQR,x\n"));
    }

    @Test public void sequentialPadsAndRefusesTooLongNumbers() {
        List<String> values = new ArrayList<>();
        for (CodeRecord code : CsvBatch.sequential("A", 7, 3, 3)) values.add(code.value);
        assertEquals(List.of("A007", "A008", "A009"), values);
        assertEquals("Numer przekracza wybraną liczbę cyfr.", assertThrows(IllegalArgumentException.class,
                () -> CsvBatch.sequential("", 998, 5, 3)).getMessage());
    }

    private static List<String> rows(String csv) {
        List<String> out = new ArrayList<>();
        for (CodeRecord c : CsvBatch.parse(csv)) out.add(c.type + " " + c.value + " " + c.title + " " + c.price);
        return out;
    }

    private static String refused(String csv) {
        return assertThrows(IllegalArgumentException.class, () -> CsvBatch.parse(csv)).getMessage();
    }
}
