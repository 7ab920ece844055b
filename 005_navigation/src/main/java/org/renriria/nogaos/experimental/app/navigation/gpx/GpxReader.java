/*
 * Turns a GPX string into a list of waypoints in two passes. First, a hand-written character scan
 * builds an Element tree under a nameless root, using a stack of open elements: text goes to the
 * innermost one, and namespace prefixes are dropped from names. Then `read` takes the first
 * top-level `gpx` element and converts each direct `wpt` child through `waypoint` and `position`.
 * Any child that lacks a usable latitude and longitude yields null and is left out. Parsing never
 * rejects input; an unterminated construct simply runs to the end of the string.
 */
package org.renriria.nogaos.experimental.app.navigation.gpx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointKind;
import org.jspecify.annotations.Nullable;

/**
 * Reads waypoints out of a GPX document. This is a small, tolerant reader rather than a
 * schema-validating XML parser: elements are matched on their local name, unknown content
 * is ignored, and a waypoint with a bad or missing coordinate is skipped rather than
 * failing the whole import.
 */
public final class GpxReader {
    private GpxReader() {
    }

    /** Waypoints in document order. Empty for input that is not GPX at all. */
    public static List<Waypoint> read(final String xml) {
        final Element root = parse(xml);
        // Only direct children of the virtual root are searched, so a `gpx` element nested inside
        // another element is not found.
        final Element gpx = root.first("gpx");
        final List<Waypoint> waypoints = new ArrayList<>();
        if (gpx == null) {
            return waypoints;
        }
        // Only direct `wpt` children count, so `rte` or `trk` points are ignored, and document
        // order is kept because children are stored in the order they were opened.
        for (final Element child : gpx.children) {
            if ("wpt".equals(child.name)) {
                final Waypoint waypoint = waypoint(child);
                if (waypoint != null) {
                    waypoints.add(waypoint);
                }
            }
        }
        return waypoints;
    }

    private static @Nullable Waypoint waypoint(final Element element) {
        final Position position = position(element);
        if (position == null) {
            return null;
        }
        final Element extensions = element.first("extensions");
        // The id comes from an `id` element inside `extensions`; without one a fresh random UUID
        // is used, so importing the same file twice gives different ids.
        @Nullable String id = extensions == null ? null : extensions.text("id");
        @Nullable String name = element.text("name");
        // A missing or unrecognised `type` falls back to the plain waypoint kind, and a missing
        // name becomes the empty string, so every listed point has non-null id, name and kind.
        final WaypointKind kind = WaypointKind.of(element.text("type"));
        return Waypoint.own(
                id == null ? UUID.randomUUID().toString() : id,
                name == null ? "" : name,
                position,
                kind == null ? WaypointKind.Waypoint : kind);
    }

    private static @Nullable Position position(final Element element) {
        final Double lat = number(element.attributes.get("lat"));
        final Double lon = number(element.attributes.get("lon"));
        // Both coordinates must be present, numeric and in range; lat="91" or lon="-180.5" rejects
        // the whole waypoint, while exactly 90 or 180 passes.
        if (lat == null || lon == null || Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) {
            return null;
        }
        return new Position(lat, lon);
    }

    private static @Nullable Double number(final @Nullable String text) {
        if (text == null) {
            return null;
        }
        try {
            final double value = Double.parseDouble(text.strip());
            // Double.parseDouble accepts "NaN" and "Infinity", so the finiteness check is what
            // turns those into a rejected coordinate.
            return Double.isFinite(value) ? value : null;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /** A parsed element: name, attributes, and child elements in document order. */
    private static final class Element {
        private final String name;
        private final Map<String, String> attributes = new HashMap<>();
        private final List<Element> children = new ArrayList<>();
        /**
         * Holds only text that appears directly inside this element; text inside a child is
         * appended to that child instead.
         */
        private final StringBuilder text = new StringBuilder();

        private Element(final String name) {
            this.name = name;
        }

        private @Nullable Element first(final String childName) {
            for (final Element child : children) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }

        private @Nullable String text(final String childName) {
            final Element child = first(childName);
            if (child == null) {
                return null;
            }
            // Whitespace-only content, such as the indentation between nested tags, becomes null,
            // the same as a missing child.
            final String value = child.text.toString().strip();
            return value.isEmpty() ? null : value;
        }
    }

    /** Parses the document into its element tree; a virtual document root holds the top-level elements. */
    private static Element parse(final String xml) {
        // The root's empty name never matches a closing tag, and the close loop stops before index
        // 0, so the root stays on the stack for the whole parse.
        final Element document = new Element("");
        final List<Element> open = new ArrayList<>();
        open.add(document);
        int i = 0;
        final int length = xml.length();
        while (i < length) {
            final char c = xml.charAt(i);
            if (c != '<') {
                final int next = xml.indexOf('<', i);
                final int end = next < 0 ? length : next;
                // Text up to the next '<' is entity-decoded; with no further '<', the rest of the
                // input is taken.
                open.get(open.size() - 1).text.append(decode(xml, i, end));
                i = end;
                continue;
            }
            if (xml.startsWith("<!--", i)) {
                final int end = xml.indexOf("-->", i + 4);
                i = end < 0 ? length : end + 3;
                continue;
            }
            if (xml.startsWith("<![CDATA[", i)) {
                final int end = xml.indexOf("]]>", i + 9);
                final int stop = end < 0 ? length : end;
                // CDATA content is appended without entity decoding, so "&amp;" inside it stays
                // literal.
                open.get(open.size() - 1).text.append(xml, i + 9, stop);
                i = end < 0 ? length : end + 3;
                continue;
            }
            if (xml.startsWith("<?", i)) {
                final int end = xml.indexOf("?>", i + 2);
                i = end < 0 ? length : end + 2;
                continue;
            }
            if (xml.startsWith("<!", i)) {
                i = skipDeclaration(xml, i);
                continue;
            }
            // For example, in <a><b></a> the closing a pops both b and a. A closing tag that
            // matches no open element is consumed and changes nothing.
            if (xml.startsWith("</", i)) {
                final int end = xml.indexOf('>', i);
                final String name = localName(xml.substring(i + 2, end < 0 ? length : end).strip());
                // Close to the nearest matching open element, tolerating mis-nesting.
                for (int k = open.size() - 1; k > 0; k--) {
                    if (open.get(k).name.equals(name)) {
                        while (open.size() > k) {
                            open.remove(open.size() - 1);
                        }
                        break;
                    }
                }
                i = end < 0 ? length : end + 1;
                continue;
            }
            // Anything else starting with '<' is a start tag; startTag pushes it on the stack
            // unless it is self-closing.
            i = startTag(xml, i, open);
        }
        return document;
    }

    /** Skips a {@code <!...>} declaration and anything nested inside it, such as a DOCTYPE subset. */
    private static int skipDeclaration(final String xml, final int from) {
        // Depth counts square brackets, so a '>' inside a DOCTYPE internal subset, such as in an
        // ENTITY declaration, does not end the skip.
        int depth = 0;
        for (int i = from + 2; i < xml.length(); i++) {
            final char c = xml.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return i + 1;
            }
        }
        return xml.length();
    }

    /** Parses a start or self-closing tag beginning at {@code from} (the {@code <}); returns the position after it. */
    private static int startTag(final String xml, final int from, final List<Element> open) {
        int i = from + 1;
        final int length = xml.length();
        final int nameStart = i;
        // The tag name ends at whitespace, '>' or '/', so <wpt/> yields the name "wpt" and leaves
        // i on the '/'.
        while (i < length && !Character.isWhitespace(xml.charAt(i)) && xml.charAt(i) != '>' && xml.charAt(i) != '/') {
            i++;
        }
        final Element element = new Element(localName(xml.substring(nameStart, i)));
        while (i < length) {
            final char c = xml.charAt(i);
            if (c == '>' || c == '/') {
                break;
            }
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            final int keyStart = i;
            while (i < length && xml.charAt(i) != '=' && xml.charAt(i) != '>' && !Character.isWhitespace(xml.charAt(i)) && xml.charAt(i) != '/') {
                i++;
            }
            final String key = localName(xml.substring(keyStart, i));
            while (i < length && Character.isWhitespace(xml.charAt(i))) {
                i++;
            }
            // A bare name with no '=' is not stored, and scanning resumes at the next character.
            if (i >= length || xml.charAt(i) != '=') {
                if (i == keyStart) {
                    i++;
                }
                continue;
            }
            i++;
            while (i < length && Character.isWhitespace(xml.charAt(i))) {
                i++;
            }
            // An unquoted value is not stored; the loop restarts on it, reads it as a bare name
            // and drops it, so lat=5 yields no lat attribute.
            if (i >= length || (xml.charAt(i) != '"' && xml.charAt(i) != '\'')) {
                continue;
            }
            final char quote = xml.charAt(i);
            final int end = xml.indexOf(quote, i + 1);
            final int stop = end < 0 ? length : end;
            // The value runs to the matching quote of the same kind, so lat="1'2" keeps the
            // apostrophe and a '>' inside quotes does not end the tag.
            element.attributes.put(key, decode(xml, i + 1, stop));
            i = end < 0 ? length : end + 1;
        }
        // Attribute scanning stops at the first '/' or '>'; a '/' there marks <wpt .../> as empty,
        // and it is not pushed.
        final boolean selfClosing = i < length && xml.charAt(i) == '/';
        final int close = xml.indexOf('>', i);
        // The element is attached to its parent before it is pushed, so children stay in document
        // order even if the element is never closed.
        open.get(open.size() - 1).children.add(element);
        if (!selfClosing) {
            open.add(element);
        }
        return close < 0 ? length : close + 1;
    }

    private static String localName(final String name) {
        final int colon = name.indexOf(':');
        // For example, "gpx:wpt" becomes "wpt"; the same stripping applies to attribute names.
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private static String decode(final String xml, final int from, final int to) {
        // Fast path: with no '&' in the range, the substring is returned unchanged.
        if (xml.indexOf('&', from) < 0 || xml.indexOf('&', from) >= to) {
            return xml.substring(from, to);
        }
        final StringBuilder out = new StringBuilder(to - from);
        int i = from;
        while (i < to) {
            final char c = xml.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }
            final int semicolon = xml.indexOf(';', i);
            // A reference counts only if its ';' lies within the range and at most ten characters
            // after the '&'; otherwise, as in "a & b", the '&' is kept literally.
            if (semicolon < 0 || semicolon >= to || semicolon - i > 10) {
                out.append(c);
                i++;
                continue;
            }
            final String entity = xml.substring(i + 1, semicolon);
            final String replacement = entity(entity);
            if (replacement == null) {
                // Unknown named entities such as "&nbsp;" are kept verbatim.
                out.append(xml, i, semicolon + 1);
            } else {
                out.append(replacement);
            }
            i = semicolon + 1;
        }
        return out.toString();
    }

    private static @Nullable String entity(final String entity) {
        switch (entity) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                try {
                    // Decimal and hex references are both read; "&#233;" gives code 233 and "&#x;"
                    // throws inside parseInt, which yields null.
                    final int code = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16)
                            : entity.startsWith("#") ? Integer.parseInt(entity.substring(1)) : -1;
                    // For example "&#x41;" gives "A"; zero, negative and out-of-range codes, and
                    // names that are not numeric, yield null and stay literal.
                    return code > 0 && Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
                } catch (final NumberFormatException e) {
                    return null;
                }
        }
    }
}
