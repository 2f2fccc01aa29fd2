/*
 * Checks `CodeRecord.validated` and its JSON form. It refuses an ID that is not a UUID, over-long
 * texts and a negative creation time. A record survives `toJson`/`fromJson` with its value
 * normalized and its texts trimmed, and an unknown type in JSON comes back as a `JSONException`
 * with a fixed prefix.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class CodeRecordTest {
    private static final String ID = "123e4567-e89b-12d3-a456-426614174000";

    @Test public void validatedRefusesBadIdLongTextsAndNegativeDate() {
        assertEquals("Nieprawidłowy identyfikator rekordu.", refused("nie-uuid", "", "", 1));
        // 161 characters of name and 41 of price are each refused, so the limits here are 160 and
        // 40.
        assertEquals("Zbyt długa nazwa lub cena.", refused(ID, "n".repeat(161), "", 1));
        assertEquals("Zbyt długa nazwa lub cena.", refused(ID, "", "9".repeat(41), 1));
        assertEquals("Nieprawidłowa data rekordu.", refused(ID, "", "", -1));
    }

    @Test public void jsonRoundTripAndBadTypeBecomesJsonException() throws Exception {
        CodeRecord code = CodeRecord.validated(ID, CodeFormat.Type.EAN8, "9638507", " Ser ", " 5 zł", 42, true);
        CodeRecord back = CodeRecord.fromJson(code.toJson());
        // The round trip shows "9638507" completed to 96385074, and " Ser " and " 5 zł" trimmed.
        assertEquals(ID + CodeFormat.Type.EAN8 + "96385074Ser5 zł42true",
                back.id + back.type + back.value + back.title + back.price + back.createdAt + back.favourite);
        // "UPC" is not a `CodeFormat.Type` name, so reading the record fails as a JSON error and
        // not as an argument error.
        JSONObject bad = code.toJson().put("type", "UPC");
        assertTrue(assertThrows(JSONException.class, () -> CodeRecord.fromJson(bad)).getMessage()
                .startsWith("Nieprawidłowy zapis: "));
    }

    private static String refused(String id, String title, String price, long createdAt) {
        return assertThrows(IllegalArgumentException.class, () -> CodeRecord.validated(
                id, CodeFormat.Type.QR, "x", title, price, createdAt, false)).getMessage();
    }
}
