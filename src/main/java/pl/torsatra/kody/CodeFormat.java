/*
 * Defines the four supported code types, each with a display title and a ZXing format, along with
 * the rules that turn typed or scanned text into a canonical value. normalize is called by both
 * the image and the record code, so a value's form does not depend on where it came from.
 * checkDigit computes the EAN check digit that normalize appends or verifies.
 */
package pl.torsatra.kody;

import com.google.zxing.BarcodeFormat;

import java.nio.charset.StandardCharsets;

public final class CodeFormat {
    private CodeFormat() {}

    public enum Type {
        EAN13("EAN-13", BarcodeFormat.EAN_13),
        EAN8("EAN-8", BarcodeFormat.EAN_8),
        CODE128("Code 128", BarcodeFormat.CODE_128),
        QR("QR", BarcodeFormat.QR_CODE);

        public final String title;
        public final BarcodeFormat zxing;

        Type(String title, BarcodeFormat zxing) {
            this.title = title;
            this.zxing = zxing;
        }

        /**
         * Scans the four constants and throws for any other ZXing format; BarcodeImage.convert
         * turns that exception into a null result.
         */
        static Type fromBarcode(BarcodeFormat format) {
            for (Type type : values()) if (type.zxing == format) return type;
            throw new IllegalArgumentException("Nieobsługiwany format: " + format);
        }
    }

    /**
     * QR text is kept untrimmed but must not be blank and must fit in 2330 UTF-8 bytes, the most
     * a QR code holds at level M. Code 128 text is trimmed and must be 1–100 printable ASCII
     * characters. EAN input is returned with its check digit, at 8 or 13 digits.
     */
    public static String normalize(Type type, String raw) {
        if (type == null) throw new IllegalArgumentException("Wybierz rodzaj kodu.");
        if (raw == null) throw new IllegalArgumentException("Wpisz zawartość kodu.");
        if (type == Type.QR) {
            // The blank check uses trim, but the returned QR text keeps its surrounding
            // whitespace.
            if (raw.trim().isEmpty()) {
                throw new IllegalArgumentException("Treść QR nie może być pusta.");
            }
            // The limit counts UTF-8 bytes, not characters, so a letter like 'ł' uses two of the
            // 2330.
            if (raw.getBytes(StandardCharsets.UTF_8).length > 2330) {
                throw new IllegalArgumentException("QR jest za długi (maks. 2330 bajtów UTF-8).");
            }
            return raw;
        }
        String value = raw.trim();
        if (type == Type.CODE128) {
            if (value.isEmpty() || value.length() > 100) {
                throw new IllegalArgumentException("Code 128: od 1 do 100 znaków.");
            }
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Only characters 32 to 126 pass, so tabs, newlines and non-ASCII letters are
                // rejected.
                if (c < 32 || c > 126) {
                    throw new IllegalArgumentException(
                            "Code 128 w tej wersji obsługuje drukowalne znaki ASCII.");
                }
            }
            return value;
        }
        // payload is the number of data digits without the check digit. A supplied check digit is
        // verified, and "1234567" as EAN-8 becomes "12345670".
        int payload = type == Type.EAN13 ? 12 : 7;
        if (!value.matches("[0-9]+") || (value.length() != payload && value.length() != payload + 1)) {
            throw new IllegalArgumentException(
                    type.title + ": wpisz " + payload + " lub " + (payload + 1) + " cyfr.");
        }
        String base = value.substring(0, payload);
        int expected = checkDigit(base);
        if (value.length() == payload + 1) {
            // Subtracting '0' gives the digit's numeric value.
            int provided = value.charAt(payload) - '0';
            if (provided != expected) {
                throw new IllegalArgumentException(
                        "Nieprawidłowa cyfra kontrolna. Poprawna: " + expected + ".");
            }
        }
        return base + expected;
    }

    public static int checkDigit(String data) {
        if (data == null || !data.matches("[0-9]{7}|[0-9]{12}")) {
            throw new IllegalArgumentException("Cyfra kontrolna wymaga 7 lub 12 cyfr.");
        }
        int sum = 0;
        // Weights alternate 3,1,3,... starting at the rightmost data digit. For "1234567",
        // 7*3+6+5*3+4+3*3+2+1*3 = 60.
        for (int i = data.length() - 1, pos = 0; i >= 0; i--, pos++) {
            sum += (data.charAt(i) - '0') * (pos % 2 == 0 ? 3 : 1);
        }
        // The outer modulo maps a remainder of 0 to check digit 0 rather than 10, so 60 gives 0.
        return (10 - sum % 10) % 10;
    }

    /**
     * A non-null format outside the four types throws IllegalArgumentException from fromBarcode.
     */
    public static Type infer(String value, BarcodeFormat format) {
        if (format != null) return Type.fromBarcode(format);
        // Bez rozpoznanego formatu treść traktujemy jako QR.
        return Type.QR;
    }
}
