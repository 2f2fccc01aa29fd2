/*
 * Checks how `CodeFormat` normalizes input: it appends or verifies EAN check digits, trims Code
 * 128 but not QR content, enforces length and character limits with exact messages, and maps
 * scanner formats to types.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;

public class CodeFormatTest {
    @Test public void eanCheckDigitIsAppendedAcceptedOrRefused() {
        // The input is trimmed, then the check digit is appended. Under the EAN rule, weights
        // 3,1,3,… from the right give 83 for 590123412345, and 10 − 3 = 7.
        assertEquals("5901234123457", CodeFormat.normalize(CodeFormat.Type.EAN13, " 590123412345 "));
        assertEquals("5901234123457", CodeFormat.normalize(CodeFormat.Type.EAN13, "5901234123457"));
        assertEquals("Nieprawidłowa cyfra kontrolna. Poprawna: 7.", refused(CodeFormat.Type.EAN13, "5901234123450"));
        // Seven digits get the check digit added. For 9638507 the weighted sum from the right is
        // 21+0+15+8+9+6+27 = 86, so the digit is 4.
        assertEquals("96385074", CodeFormat.normalize(CodeFormat.Type.EAN8, "9638507"));
        assertEquals("96385074", CodeFormat.normalize(CodeFormat.Type.EAN8, "96385074"));
        assertEquals("Nieprawidłowa cyfra kontrolna. Poprawna: 4.", refused(CodeFormat.Type.EAN8, "96385070"));
        // A letter among the digits is refused with a length message, not a check-digit one.
        assertEquals("EAN-8: wpisz 7 lub 8 cyfr.", refused(CodeFormat.Type.EAN8, "96385a7"));
    }

    @Test public void code128AndQrLimits() {
        assertEquals("A-1", CodeFormat.normalize(CodeFormat.Type.CODE128, " A-1 "));
        assertEquals("Code 128: od 1 do 100 znaków.", refused(CodeFormat.Type.CODE128, "  "));
        // 101 characters is one over the limit; the message implies at most 100.
        assertEquals("Code 128: od 1 do 100 znaków.", refused(CodeFormat.Type.CODE128, "x".repeat(101)));
        // "ł" is outside printable ASCII, so "zł" is refused.
        assertEquals("Code 128 w tej wersji obsługuje drukowalne znaki ASCII.", refused(CodeFormat.Type.CODE128, "zł"));
        // QR content is kept exactly, including its surrounding spaces.
        assertEquals(" tekst ", CodeFormat.normalize(CodeFormat.Type.QR, " tekst "));
        assertEquals("Treść QR nie może być pusta.", refused(CodeFormat.Type.QR, " \n"));
        // "ż" takes 2 bytes in UTF-8, so 1165 of them make exactly 2330 bytes and are accepted;
        // one more "x" makes 2331 and is refused.
        CodeFormat.normalize(CodeFormat.Type.QR, "ż".repeat(1165));
        assertEquals("QR jest za długi (maks. 2330 bajtów UTF-8).", refused(CodeFormat.Type.QR, "ż".repeat(1165) + "x"));
    }

    @Test public void checkDigitAndInfer() {
        assertEquals(4, CodeFormat.checkDigit("9638507"));
        // Five digits fit neither EAN-8 nor EAN-13 without the check digit, so the call throws.
        assertThrows(IllegalArgumentException.class, () -> CodeFormat.checkDigit("12345"));
        // With no scanner format given, the type falls back to QR. A format outside the four
        // types, here PDF 417, is refused.
        assertEquals(CodeFormat.Type.QR, CodeFormat.infer("x", null));
        assertEquals(CodeFormat.Type.EAN8, CodeFormat.infer("96385074", BarcodeFormat.EAN_8));
        assertThrows(IllegalArgumentException.class, () -> CodeFormat.infer("x", BarcodeFormat.PDF_417));
    }

    private static String refused(CodeFormat.Type type, String value) {
        return assertThrows(IllegalArgumentException.class, () -> CodeFormat.normalize(type, value)).getMessage();
    }
}
