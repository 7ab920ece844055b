package org.renriria.nogaos.experimental.app.navigation.gpx;

import java.math.BigDecimal;
import java.util.List;

import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;

/**
 * Writes the user's own places as a GPX document that {@link GpxReader} reads back to the same
 * places: one {@code wpt} per place, in order, with its name, its kind's code as the type, and its
 * id under {@code extensions}.
 */
public final class GpxWriter {

    private GpxWriter() {}

    public static String write(final List<Waypoint> own) {
        final StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<gpx version=\"1.1\" creator=\"navigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        for (final Waypoint place : own) {
            // GPX wants plain decimals: no exponent, and a point whatever the user's locale.
            out.append("  <wpt lat=\"").append(decimal(place.position().latitude()))
                    .append("\" lon=\"").append(decimal(place.position().longitude())).append("\">\n");
            out.append("    <name>").append(escape(place.name())).append("</name>\n");
            out.append("    <type>").append(escape(place.kind().code())).append("</type>\n");
            out.append("    <extensions><id>").append(escape(place.id())).append("</id></extensions>\n");
            out.append("  </wpt>\n");
        }
        out.append("</gpx>\n");
        return out.toString();
    }

    private static String decimal(final double degrees) {
        return BigDecimal.valueOf(degrees).stripTrailingZeros().toPlainString();
    }

    private static String escape(final String text) {
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&apos;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
