/*
 * Checks a JSON reader's parse step and its typed lookups. Text with nested objects and arrays,
 * escapes and several number forms is parsed, and the number, string, list and member helpers read
 * the values back. A lookup on a value of the wrong type gives the caller's fallback, an empty
 * list or null instead of failing. Each malformed text must be rejected with
 * IllegalArgumentException.
 */
package org.renriria.nogaos.experimental.app.geography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JsonTest {

    @Test
    void readsNestedValuesInOrderWithEscapesAndNumbers() {
        final Object root = Json.parse(
                " {\"z\": [1, -2.5, 3e2, {\"ok\": true, \"no\": false, \"none\": null}],"
                        + " \"a\": \"Vall\\u00e8s \\\"Oriental\\\"\\n\\/\\\\\", \"b\": \"Lleó\", \"c\": 12345678901234} ");
        // Keys are expected as z, a, b, c, which is not sorted order, so the parsed object must
        // keep the order the keys appear in the text.
        assertEquals(List.of("z", "a", "b", "c"), List.copyOf(((Map<?, ?>) root).keySet()));
        final List<Object> z = Json.list(Json.member(root, "z"));
        // Every JSON number comes back as a double: 1 reads as 1.0 and 3e2 as 300.0.
        assertEquals(1.0, Json.number(z.get(0), 0));
        assertEquals(-2.5, Json.number(z.get(1), 0));
        assertEquals(300.0, Json.number(z.get(2), 0));
        assertEquals(Boolean.TRUE, Json.member(z.get(3), "ok"));
        assertEquals(Boolean.FALSE, Json.member(z.get(3), "no"));
        assertNull(Json.member(z.get(3), "none"));
        assertEquals("Vallès \"Oriental\"\n/\\", Json.string(Json.member(root, "a"), "?"));
        assertEquals("Lleó", Json.string(Json.member(root, "b"), "?"));
        // 12345678901234 is beyond int range but is exact as a double.
        assertEquals(12345678901234.0, Json.number(Json.member(root, "c"), 0));
    }

    @Test
    void lookupsFallBackOnOtherTypes() {
        final Object root = Json.parse("{\"n\": \"7\", \"s\": 7, \"l\": {}}");
        // "7" is a string, so number gives the fallback -1; 7 is a number, so string gives "-".
        assertEquals(-1, Json.number(Json.member(root, "n"), -1));
        assertEquals("-", Json.string(Json.member(root, "s"), "-"));
        assertEquals(List.of(), Json.list(Json.member(root, "l")));
        // A missing key gives null, and member on that null also gives null, so lookups can chain
        // without checks.
        assertNull(Json.member(Json.member(root, "missing"), "x"));
        assertNull(Json.member(List.of(), "x"));
    }

    /**
     * Each text breaks the grammar in its own way, such as empty input, unclosed brackets or
     * strings, a missing colon or comma, a trailing comma, a truncated literal, an unknown or
     * short escape, an unquoted key, or a second top-level value.
     */
    @ParameterizedTest
    @ValueSource(strings = {"", "{", "[1, 2", "{\"a\" 1}", "{\"a\": 1,}", "[1,]", "\"open", "tru", "-", "1.",
        "01x", "{} []", "\"bad \\q escape\"", "\"\\u12\"", "{a: 1}", "[1 2]"})
    void rejectsMalformedText(final String text) {
        assertThrows(IllegalArgumentException.class, () -> Json.parse(text));
    }
}
