/*
 * Keeps the code library in memory and mirrors it to library.json in the app's files directory
 * through AtomicFile. Each change builds a new list, serializes it, and swaps it into records only
 * after the write has finished, so a failed write leaves memory on the previous content. Instance
 * methods that read or change records are synchronized on the store. The same JSON format is used
 * for export and import of backups, checked for its format marker, version 1, code count and
 * unique IDs.
 */
package pl.torsatra.kody;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibraryStore {
    /**
     * The 5 MiB cap covers the file read at startup, an imported backup and every serialized
     * library before it is written.
     */
    static final int MAX_BYTES = 5 * 1024 * 1024;
    private static final int MAX_CODES = 3_000;

    private final AtomicFile file;
    private ArrayList<CodeRecord> records;

    /**
     * The existing file is read and parsed here, so an oversized, malformed or incompatible file
     * makes construction throw instead of starting with an empty library.
     */
    public LibraryStore(Context context) throws Exception {
        file = new AtomicFile(new File(context.getFilesDir(), "library.json"));
        if (file.getBaseFile().exists()) {
            try (FileInputStream input = file.openRead()) {
                records = parse(readLimited(input, MAX_BYTES));
            }
        } else records = new ArrayList<>();
    }

    /**
     * Returns a sorted read-only copy: favourites first, because false sorts before true, then
     * newest first by negated createdAt.
     */
    public synchronized List<CodeRecord> list() {
        ArrayList<CodeRecord> sorted = new ArrayList<>(records);
        sorted.sort(Comparator.comparing((CodeRecord r) -> !r.favourite)
                .thenComparing(r -> -r.createdAt));
        return Collections.unmodifiableList(sorted);
    }

    public synchronized void add(CodeRecord code) throws Exception {
        // Checked against the current size before adding, so the library holds at most 3000
        // records; IDs are not checked for duplicates here.
        if (records.size() >= MAX_CODES)
            throw new IllegalArgumentException("Limit biblioteki: 3000 kodów.");
        ArrayList<CodeRecord> next = new ArrayList<>(records);
        next.add(code);
        persist(next);
    }

    public synchronized void delete(String id) throws Exception {
        ArrayList<CodeRecord> next = new ArrayList<>(records);
        // Removes every record with this id; an unknown id still rewrites the file with the same
        // content.
        next.removeIf(r -> r.id.equals(id));
        persist(next);
    }

    public synchronized void setFavourite(String id, boolean favourite) throws Exception {
        ArrayList<CodeRecord> next = new ArrayList<>();
        for (CodeRecord r : records) next.add(r.id.equals(id) ? r.withFavourite(favourite) : r);
        persist(next);
    }

    public synchronized void clear() throws Exception {
        persist(new ArrayList<>());
    }

    public synchronized byte[] exportJson() throws JSONException {
        return serialize(records).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Replaces the whole library instead of merging and returns the new count. Parsing happens
     * before any write, so a backup that fails validation leaves the library unchanged.
     */
    public synchronized int importJson(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length > MAX_BYTES)
            throw new IllegalArgumentException("Kopia przekracza 5 MB.");
        ArrayList<CodeRecord> imported = parse(bytes);
        persist(imported);
        return imported.size();
    }

    /**
     * Validates a backup without touching any store; unlike importJson it applies no byte limit of
     * its own.
     */
    public static int inspectBackup(byte[] bytes) throws Exception {
        return parse(bytes).size();
    }

    /**
     * On any failure, failWrite discards the partly written file, the exception is rethrown, and
     * records keeps its old list.
     */
    private void persist(ArrayList<CodeRecord> next) throws Exception {
        byte[] bytes = serialize(next).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Biblioteka przekracza 5 MB.");
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(bytes);
            file.finishWrite(out);
            records = next;
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            throw e;
        }
    }

    private static String serialize(List<CodeRecord> codes) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("format", "wo-kody-backup");
        root.put("version", 1);
        JSONArray array = new JSONArray();
        for (CodeRecord code : codes) array.put(code.toJson());
        root.put("codes", array);
        return root.toString(2);
    }

    /**
     * A missing version defaults to -1 and is rejected. An array over 3000 entries is refused
     * before any entry is parsed, and two entries sharing an id make the whole backup fail instead
     * of keeping one.
     */
    private static ArrayList<CodeRecord> parse(byte[] bytes) throws Exception {
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!"wo-kody-backup".equals(root.optString("format")) || root.optInt("version", -1) != 1)
            throw new IllegalArgumentException("To nie jest zgodna kopia danych WO Kody.");
        JSONArray array = root.getJSONArray("codes");
        if (array.length() > MAX_CODES) throw new IllegalArgumentException("Kopia zawiera za dużo kodów.");
        HashSet<String> ids = new HashSet<>();
        ArrayList<CodeRecord> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            CodeRecord code = CodeRecord.fromJson(array.getJSONObject(i));
            if (!ids.add(code.id)) throw new IllegalArgumentException("Kopia zawiera powtórzone ID.");
            result.add(code);
        }
        return result;
    }

    /**
     * Reads in 8 KiB chunks and throws as soon as the running total would pass maxBytes, so an
     * oversized stream is never fully buffered; exactly maxBytes is accepted.
     */
    public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > maxBytes) throw new IOException("Plik jest zbyt duży.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

}
