package de.melnetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Lenient readers for the wire JSON: a missing, JSON-null or odd-typed member yields the default
 * instead of throwing, so one malformed field never fails a whole response.
 */
final class Json {
    private Json() {
    }

    /** The element as an object, or a new empty object when it is null, JSON null or not an object. */
    static JsonObject obj(JsonElement e) {
        // Each miss returns a fresh empty object, so two absent members never share one instance.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The member as an object, or a new empty object. */
    static JsonObject obj(JsonObject o, String key) {
        return obj(o == null ? null : o.get(key));
    }

    /** The member as a string (numbers and booleans in their string form), or null. */
    static String str(JsonObject o, String key) {
        return str(o, key, null);
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonPrimitive p = primitive(o, key);
        // JSON null is not a primitive, so it yields the fallback too, not the string "null".
        return p != null ? p.getAsString() : fallback;
    }

    /** The member as an int when it is a number, otherwise 0. */
    static int integer(JsonObject o, String key) {
        JsonPrimitive p = primitive(o, key);
        // A string such as "5" gives 0, because only real numbers count. Decimals are truncated:
        // 2.9 gives 2.
        return p != null && p.isNumber() ? p.getAsNumber().intValue() : 0;
    }

    /** The member when it is a boolean, otherwise false. */
    static boolean bool(JsonObject o, String key) {
        JsonPrimitive p = primitive(o, key);
        // Only a real JSON boolean counts; the string "true" gives false.
        return p != null && p.isBoolean() && p.getAsBoolean();
    }

    /**
     * Maps the object elements of an array in order; elements that are not objects are skipped,
     * and anything that is not an array gives an empty list.
     */
    static <T> List<T> list(JsonElement e, Function<JsonObject, T> mapper) {
        if (e == null || !e.isJsonArray()) return List.of();
        List<T> out = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            // JSON null entries are skipped like any other non-object element.
            if (item.isJsonObject()) out.add(mapper.apply(item.getAsJsonObject()));
        }
        return Collections.unmodifiableList(out);
    }

    private static JsonPrimitive primitive(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }
}
