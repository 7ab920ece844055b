/*
 * Reads JSON with a recursive-descent parser that keeps a single cursor, at, into the text. value
 * looks at the first non-space character and hands off to object, array, string, word or number,
 * each of which moves at past what it reads. parse accepts only whitespace after that first value.
 * The static lookups member, list, string and number return a fallback when a value has another
 * type, so callers can walk the parsed maps without casts or checks.
 */
package org.renriria.nogaos.experimental.app.geography;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A small JSON reader for the map files, and lenient lookups into what it reads. Objects become
 * maps in their written order, arrays lists, numbers {@link Number}s; malformed text throws an
 * {@link IllegalArgumentException}.
 */
final class Json {

    private final String text;
    /**
     * The index of the next unread character. A new reader is made for each parse call, so the
     * cursor is never shared between texts.
     */
    private int at;

    private Json(final String text) {
        this.text = text;
    }

    /** The value the whole text holds. */
    static @Nullable Object parse(final String text) {
        final Json reader = new Json(text);
        final Object value = reader.value();
        // Trailing whitespace is allowed, but "1 2" fails at index 2.
        reader.skipSpace();
        if (reader.at < text.length()) {
            throw reader.error("Unexpected text after the value");
        }
        return value;
    }

    /** The member of an object, or null when the value is no object or lacks it. */
    static @Nullable Object member(final @Nullable Object value, final String name) {
        // A null value, or a member written as null, both give null, so the two cases cannot be
        // told apart.
        return value instanceof final Map<?, ?> map ? map.get(name) : null;
    }

    /** The elements of an array, or an empty list when the value is no array. */
    @SuppressWarnings("unchecked")
    static List<Object> list(final @Nullable Object value) {
        // The result is either the parsed list itself or the immutable List.of(), which rejects
        // changes.
        return value instanceof final List<?> list ? (List<Object>) list : List.of();
    }

    static String string(final @Nullable Object value, final String fallback) {
        return value instanceof final String text ? text : fallback;
    }

    /**
     * Whole numbers are read as Long, so this turns them into doubles as well; for example, 3
     * gives 3.0.
     */
    static double number(final @Nullable Object value, final double fallback) {
        return value instanceof final Number number ? number.doubleValue() : fallback;
    }

    private @Nullable Object value() {
        skipSpace();
        // Empty or whitespace-only text fails here, so parse never returns for it.
        if (this.at >= this.text.length()) {
            throw error("Unexpected end of text");
        }
        final char c = this.text.charAt(this.at);
        return switch (c) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> word("true", Boolean.TRUE);
            case 'f' -> word("false", Boolean.FALSE);
            case 'n' -> word("null", null);
            default -> {
                // Only '-' or a digit starts a number; a leading '+' or '.' is an unexpected
                // character.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    yield number();
                }
                throw error("Unexpected character '" + c + "'");
            }
        };
    }

    private Map<String, @Nullable Object> object() {
        final Map<String, @Nullable Object> map = new LinkedHashMap<>();
        // The '{' is skipped first. "{}" is handled before the loop, while "{"a":1,}" fails with
        // "Expected a member name".
        this.at++;
        skipSpace();
        if (peek() == '}') {
            this.at++;
            return map;
        }
        while (true) {
            skipSpace();
            if (peek() != '"') {
                throw error("Expected a member name");
            }
            final String name = string();
            skipSpace();
            expect(':');
            // If a name repeats, LinkedHashMap keeps the later value at the earlier position.
            map.put(name, value());
            skipSpace();
            if (peek() == ',') {
                this.at++;
            } else {
                // Anything other than ',' or '}' after a member fails here.
                expect('}');
                return map;
            }
        }
    }

    private List<@Nullable Object> array() {
        final List<@Nullable Object> list = new ArrayList<>();
        this.at++;
        skipSpace();
        // "[]" is handled before the loop. In "[1,]", value meets ']' and throws.
        if (peek() == ']') {
            this.at++;
            return list;
        }
        while (true) {
            list.add(value());
            skipSpace();
            if (peek() == ',') {
                this.at++;
            } else {
                expect(']');
                return list;
            }
        }
    }

    private String string() {
        final StringBuilder out = new StringBuilder();
        // The opening quote is skipped. On return, at points just past the closing quote.
        this.at++;
        while (true) {
            if (this.at >= this.text.length()) {
                throw error("Unterminated string");
            }
            final char c = this.text.charAt(this.at++);
            if (c == '"') {
                return out.toString();
            }
            // Raw characters below U+0020 must be escaped.
            if (c < ' ') {
                throw error("Control character in a string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // At the end of the text, peek gives NUL, which falls through to Bad escape.
            final char escaped = peek();
            this.at++;
            switch (escaped) {
                case '"', '\\', '/' -> out.append(escaped);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (this.at + 4 > this.text.length()) {
                        throw error("Short \\u escape");
                    }
                    try {
                        out.append((char) Integer.parseInt(this.text.substring(this.at, this.at + 4), 16));
                    } catch (final NumberFormatException e) {
                        throw error("Bad \\u escape");
                    }
                    this.at += 4;
                }
                default -> throw error("Bad escape");
            }
        }
    }

    private Number number() {
        final int start = this.at;
        if (peek() == '-') {
            this.at++;
        }
        digits();
        boolean whole = true;
        if (peek() == '.') {
            whole = false;
            this.at++;
            digits();
        }
        if (peek() == 'e' || peek() == 'E') {
            whole = false;
            this.at++;
            if (peek() == '+' || peek() == '-') {
                this.at++;
            }
            digits();
        }
        final String literal = this.text.substring(start, this.at);
        // For example, "42" gives Long 42, while "4.2" and "4e2" give the Doubles 4.2 and 400.0. A
        // whole number too long for a long is read as a Double instead.
        if (whole) {
            try {
                return Long.parseLong(literal);
            } catch (final NumberFormatException e) {
                // Too long for a long: read as a double below.
            }
        }
        return Double.parseDouble(literal);
    }

    private void digits() {
        final int start = this.at;
        while (this.at < this.text.length() && this.text.charAt(this.at) >= '0' && this.text.charAt(this.at) <= '9') {
            this.at++;
        }
        // At least one digit is required, so "-", "1." and "1e" all throw.
        if (this.at == start) {
            throw error("Expected a digit");
        }
    }

    private @Nullable Object word(final String word, final @Nullable Object value) {
        // Only the prefix is checked, so in "[trueish]" true is read and then expect(']') fails at
        // 'i'.
        if (!this.text.startsWith(word, this.at)) {
            throw error("Unknown word");
        }
        this.at += word.length();
        return value;
    }

    private void expect(final char c) {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        this.at++;
    }

    /** The next character, or NUL at the end of the text. */
    private char peek() {
        return this.at < this.text.length() ? this.text.charAt(this.at) : '\0';
    }

    private void skipSpace() {
        // Only the four JSON whitespace characters are skipped.
        while (this.at < this.text.length() && " \t\r\n".indexOf(this.text.charAt(this.at)) >= 0) {
            this.at++;
        }
    }

    private IllegalArgumentException error(final String message) {
        // The message ends with the cursor index, for example "Expected ':' at 7".
        return new IllegalArgumentException(message + " at " + this.at);
    }
}
