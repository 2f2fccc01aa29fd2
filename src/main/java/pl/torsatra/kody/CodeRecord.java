/*
 * Immutable saved code entry with id, type, value, title, price, creation time and favourite flag.
 * create and fromJson both go through validated, which checks the id, normalizes the value and
 * bounds the text fields; the public constructor and withFavourite perform no checks. toJson and
 * fromJson use the same keys, so a validated record survives a round trip.
 */
package pl.torsatra.kody;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class CodeRecord {
    public final String id;
    public final CodeFormat.Type type;
    public final String value;
    public final String title;
    public final String price;
    public final long createdAt;
    public final boolean favourite;

    /**
     * Stores the arguments exactly as given; validated is the path that checks them.
     */
    public CodeRecord(
            String id,
            CodeFormat.Type type,
            String value,
            String title,
            String price,
            long createdAt,
            boolean favourite
    ) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.title = title;
        this.price = price;
        this.createdAt = createdAt;
        this.favourite = favourite;
    }

    /**
     * A random UUID string has 36 hex digits and hyphens, so it passes the id check. The record is
     * stamped with the current time and starts as not favourite.
     */
    public static CodeRecord create(CodeFormat.Type type, String value, String title, String price) {
        return validated(UUID.randomUUID().toString(), type, value, title, price,
                System.currentTimeMillis(), false);
    }

    public CodeRecord withFavourite(boolean newFavourite) {
        return new CodeRecord(id, type, value, title, price, createdAt, newFavourite);
    }

    public static CodeRecord validated(
            String id,
            CodeFormat.Type type,
            String value,
            String title,
            String price,
            long createdAt,
            boolean favourite
    ) {
        // Only the length and the character set are checked, not where the hyphens sit.
        if (id == null || !id.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Nieprawidłowy identyfikator rekordu.");
        }
        String normalizedValue = CodeFormat.normalize(type, value);
        // A null title or price becomes an empty string.
        String cleanTitle = title == null ? "" : title;
        String cleanPrice = price == null ? "" : price;
        // Lengths are checked before trimming, so a 158-character title padded with five spaces is
        // rejected even though the trimmed title would fit.
        if (cleanTitle.length() > 160 || cleanPrice.length() > 40) {
            throw new IllegalArgumentException("Zbyt długa nazwa lub cena.");
        }
        if (createdAt < 0) throw new IllegalArgumentException("Nieprawidłowa data rekordu.");
        return new CodeRecord(id, type, normalizedValue, cleanTitle.trim(), cleanPrice.trim(),
                createdAt, favourite);
    }

    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        // The type is stored by its enum name, such as "EAN13", which fromJson reads back with
        // valueOf.
        object.put("type", type.name());
        object.put("value", value);
        object.put("title", title);
        object.put("price", price);
        object.put("createdAt", createdAt);
        object.put("favourite", favourite);
        return object;
    }

    /**
     * id, type, value and createdAt are required, and title, price and favourite fall back to
     * defaults. Validation failures, including an unknown type name, are rethrown as JSONException
     * with the original message.
     */
    static CodeRecord fromJson(JSONObject object) throws JSONException {
        try {
            return validated(
                    object.getString("id"),
                    CodeFormat.Type.valueOf(object.getString("type")),
                    object.getString("value"),
                    object.optString("title", ""),
                    object.optString("price", ""),
                    object.getLong("createdAt"),
                    object.optBoolean("favourite", false)
            );
        } catch (IllegalArgumentException e) {
            throw new JSONException("Nieprawidłowy zapis: " + e.getMessage());
        }
    }
}
