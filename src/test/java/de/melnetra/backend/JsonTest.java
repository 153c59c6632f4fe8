/*
 * Pins down the lenient readers in Json. Each returns a field's value when the field has the
 * expected JSON type, and a fixed default otherwise: null or the given fallback for strings, 0 for
 * integers, false for booleans, an empty object for objects and an empty list for lists. Missing
 * keys, JSON null and wrong types all lead to the same defaults.
 */
package de.melnetra.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTest {

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    void readsPresentValues() {
        JsonObject o = parse("{\"s\":\"a\",\"n\":42,\"b\":true,\"id\":7,\"o\":{\"k\":\"v\"}}");
        assertEquals("a", Json.str(o, "s"));
        assertEquals("a", Json.str(o, "s", "x"));
        // A number is accepted as a string and comes back as "7".
        assertEquals("7", Json.str(o, "id"));
        assertEquals(42, Json.integer(o, "n"));
        assertTrue(Json.bool(o, "b"));
        assertEquals("v", Json.str(Json.obj(o, "o"), "k"));
        // Given an object itself, obj returns an equal object.
        assertEquals(o, Json.obj(o.deepCopy()));
    }

    @Test
    void missingAndNullFieldsGiveDefaults() {
        JsonObject o = parse("{\"s\":null,\"n\":null,\"b\":null,\"o\":null}");
        // An absent key behaves exactly like a key holding null.
        for (String key : List.of("s", "n", "b", "o", "absent")) {
            assertNull(Json.str(o, key));
            assertEquals("x", Json.str(o, key, "x"));
            assertEquals(0, Json.integer(o, key));
            assertFalse(Json.bool(o, key));
            assertTrue(Json.obj(o, key).entrySet().isEmpty());
        }
        assertTrue(Json.obj(null).entrySet().isEmpty());
        assertTrue(Json.obj(JsonNull.INSTANCE).entrySet().isEmpty());
        assertTrue(Json.list(null, x -> x).isEmpty());
        assertTrue(Json.list(JsonNull.INSTANCE, x -> x).isEmpty());
    }

    @Test
    void oddTypesGiveDefaults() {
        JsonObject o = parse("{\"arr\":[1],\"obj\":{},\"word\":\"ten\",\"num\":1,\"flag\":\"true\"}");
        // An array or an object is not a string, so they give null or the fallback rather than
        // their JSON text.
        assertNull(Json.str(o, "arr"));
        assertEquals("x", Json.str(o, "obj", "x"));
        assertEquals(0, Json.integer(o, "word"));
        assertEquals(0, Json.integer(o, "obj"));
        assertFalse(Json.bool(o, "num"));
        // Types are strict: the number 1 and the string "true" both give false, and "ten" gives 0.
        assertFalse(Json.bool(o, "flag"));
        assertTrue(Json.obj(o, "arr").entrySet().isEmpty());
        assertTrue(Json.obj(o, "word").entrySet().isEmpty());
        assertTrue(Json.list(o.get("obj"), x -> x).isEmpty());
    }

    @Test
    void listMapsObjectElementsInOrderAndSkipsOthers() {
        JsonObject o = parse("{\"items\":[{\"n\":1},2,null,\"x\",[],{\"n\":3}]}");
        // Only object elements are mapped: {"n":1} and {"n":3} give [1, 3], while 2, null, "x" and
        // [] are skipped without an error.
        assertEquals(List.of(1, 3), Json.list(o.get("items"), e -> Json.integer(e, "n")));
    }
}
