/*
 * Builds lists of CodeRecord from CSV text or from a numbered range. parse strips a byte-order
 * mark, guesses the delimiter from the first line and splits the text into rows with quote
 * handling. It then maps columns by header name or by fixed position and creates one record per
 * non-empty row. A bad row aborts the whole import, with the error naming its 1-based row
 * position, header included. sequential builds zero-padded Code 128 values after a prefix, and
 * both methods stop at 1000 records.
 */
package pl.torsatra.kody;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CsvBatch {
    private CsvBatch() {}

    public static List<CodeRecord> parse(String source) {
        if (source == null || source.isEmpty()) {
            throw new IllegalArgumentException("Pusty plik CSV.");
        }
        // The limit counts characters, not bytes.
        if (source.length() > 1024 * 1024) {
            throw new IllegalArgumentException("CSV przekracza 1 MB.");
        }
        // Dropping a leading byte-order mark keeps it out of the first cell, where it would stop
        // "typ" from matching.
        String text = source.charAt(0) == '\uFEFF' ? source.substring(1) : source;
        char delimiter = detectDelimiter(text);
        List<List<String>> rows = tokenize(text, delimiter);
        if (rows.isEmpty()) throw new IllegalArgumentException("CSV nie zawiera danych.");

        List<String> first = rows.get(0);
        // Only typ, type, kod or code mark a header row. A first row holding just "format" or
        // "value" is read as data.
        boolean header = first.stream().anyMatch(cell -> {
            String normalized = cell.trim().toLowerCase(Locale.ROOT);
            return normalized.equals("typ") || normalized.equals("type")
                    || normalized.equals("kod") || normalized.equals("code");
        });
        // Without a header, the column order is type, code, title, price.
        int typeColumn = 0;
        int codeColumn = 1;
        int titleColumn = 2;
        int priceColumn = 3;
        // Header columns that are not found stay -1 and read as empty; only the code column is
        // required.
        if (header) {
            typeColumn = column(first, "typ", "type", "format");
            codeColumn = column(first, "kod", "code", "value", "numer");
            titleColumn = column(first, "nazwa", "title", "name");
            priceColumn = column(first, "cena", "price");
            if (codeColumn < 0) throw new IllegalArgumentException("CSV musi mieć kolumnę kod.");
        } else if (first.size() == 1) {
            typeColumn = -1;
            codeColumn = 0;
            titleColumn = priceColumn = -1;
        }

        List<CodeRecord> result = new ArrayList<>();
        for (int rowIndex = header ? 1 : 0; rowIndex < rows.size(); rowIndex++) {
            List<String> row = rows.get(rowIndex);
            // Skips rows whose cells are all empty, such as blank lines or ";;;".
            if (row.stream().allMatch(String::isEmpty)) continue;
            // The limit is checked before adding a non-empty row, so 1000 records are accepted and
            // the 1001st throws.
            if (result.size() >= 1000) {
                throw new IllegalArgumentException("Maksymalnie 1000 rekordów w CSV.");
            }
            try {
                // Normalizes type text, so "ean-13" becomes EAN13 and "Code 128" becomes CODE128.
                // Plain "EAN" means EAN13, an empty type means CODE128, and any other name throws
                // from valueOf.
                String typeText = cell(row, typeColumn).trim().toUpperCase(Locale.ROOT)
                        .replace("-", "").replace(" ", "");
                CodeFormat.Type type = typeText.isEmpty() ? CodeFormat.Type.CODE128
                        : CodeFormat.Type.valueOf(typeText.equals("EAN") ? "EAN13" : typeText);
                result.add(CodeRecord.create(type, cell(row, codeColumn),
                        cell(row, titleColumn), cell(row, priceColumn)));
            } catch (Exception e) {
                throw new IllegalArgumentException("Wiersz " + (rowIndex + 1) + ": " + e.getMessage());
            }
        }
        if (result.isEmpty()) throw new IllegalArgumentException("Brak kodów w pliku.");
        return result;
    }

    /**
     * start+i is computed as a long so that it cannot overflow int near Integer.MAX_VALUE.
     */
    public static List<CodeRecord> sequential(String prefix, int start, int count, int digits) {
        if (count < 1 || count > 1000 || start < 0 || digits < 1 || digits > 12) {
            throw new IllegalArgumentException("Wybierz 1–1000 kodów, poprawny numer i 1–12 cyfr.");
        }
        String cleanPrefix = prefix == null ? "" : prefix;
        List<CodeRecord> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String number = Long.toString((long) start + i);
            // A number that outgrows digits aborts the batch; for example, start 995, count 10 and
            // digits 3 fail at 1000.
            if (number.length() > digits) {
                throw new IllegalArgumentException("Numer przekracza wybraną liczbę cyfr.");
            }
            StringBuilder value = new StringBuilder(cleanPrefix);
            // Pads with zeros on the left after the prefix, so prefix "A", number 7 and digits 3
            // give "A007".
            for (int pad = number.length(); pad < digits; pad++) value.append('0');
            value.append(number);
            result.add(CodeRecord.create(CodeFormat.Type.CODE128, value.toString(), "", ""));
        }
        return result;
    }

    /**
     * A column of -1, or one past the end of a short row, reads as an empty string.
     */
    private static String cell(List<String> row, int index) {
        return index >= 0 && index < row.size() ? row.get(index) : "";
    }

    /**
     * Returns the first cell that matches any name after trimming and ignoring case, or -1 if none
     * does.
     */
    private static int column(List<String> row, String... names) {
        for (int i = 0; i < row.size(); i++) {
            String value = row.get(i).trim();
            for (String name : names) if (value.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /**
     * Counts candidate delimiters outside quotes on the first line only; a doubled quote inside
     * quotes is skipped as an escaped quote.
     */
    private static char detectDelimiter(String text) {
        int comma = 0;
        int semicolon = 0;
        int tab = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    i++;
                    continue;
                }
                quoted = !quoted;
            } else if (!quoted && (c == '\n' || c == '\r')) {
                break;
            } else if (!quoted) {
                if (c == ',') comma++;
                if (c == ';') semicolon++;
                if (c == '\t') tab++;
            }
        }
        // A semicolon wins ties when one is present, so 2 commas and 2 semicolons give ';'. A tab
        // wins only when tabs outnumber commas, and a line with no delimiters gives ','.
        if (semicolon >= comma && semicolon >= tab && semicolon > 0) return ';';
        if (tab > comma) return '\t';
        return ',';
    }

    /**
     * Quotes toggle quoted mode, and a doubled quote inside quotes adds one literal quote.
     * Delimiters and line breaks inside quotes stay in the cell, and \r\n counts as a single
     * break.
     */
    private static List<List<String>> tokenize(String text, char delimiter) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote toggles quoted mode anywhere in a cell, so a"b;c"d on a semicolon line reads
            // as the single cell ab;cd.
            if (c == '"') {
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && c == delimiter) {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (!quoted && (c == '\n' || c == '\r')) {
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
            } else {
                cell.append(c);
            }
        }
        if (quoted) throw new IllegalArgumentException("Nie zamknięto cudzysłowu w CSV.");
        // Keeps a last row that has no trailing line break; a trailing line break does not add an
        // empty row.
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }
}
