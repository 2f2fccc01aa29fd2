/*
 * Checks that `LibraryStore` persists across instances on the same Context and exports a backup
 * that `inspectBackup` counts and `importJson` restores. A refused import — wrong format tag,
 * repeated ID, or invalid record — must leave the stored library byte-for-byte unchanged. It also
 * checks that `readLimited` accepts exactly its limit and refuses one byte more.
 */
package pl.torsatra.kody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {
    /**
     * Robolectric's application context gives each test a fresh files directory, so the store
     * starts empty.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static CodeRecord code(String value, long createdAt) {
        return CodeRecord.validated(java.util.UUID.randomUUID().toString(), CodeFormat.Type.QR, value,
                "", "", createdAt, false);
    }

    private static List<String> values(LibraryStore store) {
        List<String> values = new ArrayList<>();
        for (CodeRecord code : store.list()) values.add(code.value);
        return values;
    }

    @Test public void backupRoundTripAndRefusedBackupsLeaveTheLibrary() throws Exception {
        LibraryStore store = new LibraryStore(context);
        store.add(code("a", 1));
        store.add(code("b", 2));
        byte[] backup = store.exportJson();
        // Counting a backup does not import it; the library still holds both codes until `clear`.
        assertEquals(2, LibraryStore.inspectBackup(backup));
        store.clear();
        assertEquals(0, store.list().size());
        assertEquals(2, store.importJson(backup));
        // A new instance reads the saved file, which shows the import was written to disk. "b"
        // (created at 2) comes before "a" (created at 1).
        assertEquals(List.of("b", "a"), values(new LibraryStore(context)));

        // Three broken copies of the backup: one with a changed "format" value, one with the first
        // record appended again (a repeated ID), and one with an empty value in the second record.
        JSONObject other = new JSONObject(new String(backup, StandardCharsets.UTF_8)).put("format", "inny");
        JSONObject twice = new JSONObject(new String(backup, StandardCharsets.UTF_8));
        twice.getJSONArray("codes").put(twice.getJSONArray("codes").getJSONObject(0));
        JSONObject bad = new JSONObject(new String(backup, StandardCharsets.UTF_8));
        bad.getJSONArray("codes").getJSONObject(1).put("value", "");
        assertEquals("To nie jest zgodna kopia danych WO Kody.", refusedImport(store, other));
        assertEquals("Kopia zawiera powtórzone ID.", refusedImport(store, twice));
        // A record that fails validation surfaces as a `JSONException`, not as an argument error
        // like the two checks above.
        assertThrows(org.json.JSONException.class, () -> store.importJson(bytes(bad)));
        // After three failed imports, a fresh store still exports the same bytes as before, so no
        // failed import wrote anything.
        assertArrayEquals(backup, new LibraryStore(context).exportJson());
    }

    @Test public void readLimitedAcceptsExactlyItsLimit() throws Exception {
        // Exactly 10,000 bytes pass; 10,001 bytes throw `IOException`.
        assertEquals(10_000, LibraryStore.readLimited(new ByteArrayInputStream(new byte[10_000]), 10_000).length);
        assertEquals("Plik jest zbyt duży.", assertThrows(IOException.class,
                () -> LibraryStore.readLimited(new ByteArrayInputStream(new byte[10_001]), 10_000)).getMessage());
    }

    private static byte[] bytes(JSONObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String refusedImport(LibraryStore store, JSONObject backup) {
        return assertThrows(IllegalArgumentException.class, () -> store.importJson(bytes(backup))).getMessage();
    }
}
