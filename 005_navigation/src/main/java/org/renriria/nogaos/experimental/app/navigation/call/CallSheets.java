package org.renriria.nogaos.experimental.app.navigation.call;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.geo.PositionFormat;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.jspecify.annotations.Nullable;

/// Writes the radio call sheets: the words to read out, with the blanks already filled in.
///
/// The words live in a per-language catalogue (the `calls` bundle). A missing key degrades
/// to a visible `!key!` rather than failing the call.
///
/// Positions are spoken digit by digit and followed by the written coordinates.
public final class CallSheets
{
    private static final String Bundle =
            "org.renriria.nogaos.experimental.app.navigation.call.calls";

    private final ResourceBundle texts;

    /// Sheets read in the language the speaker selected.
    public CallSheets(final CallLanguage language)
    {
        // The no-fallback control stops the lookup from falling back to the JVM's default locale,
        // so a language without its own file reads the base catalogue. Only properties files are
        // read. If no bundle is found at all, getBundle throws.
        this.texts = ResourceBundle.getBundle(Bundle, language.locale(),
                CallSheets.class.getClassLoader(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /// The Mayday call sheet.
    public CallSheet mayday(final @Nullable Fix fix)
    {
        final var call = new ArrayList<String>();
        call.add(t("mayday.line.signal"));
        call.add(t("mayday.line.this_is"));
        call.add(t("mayday.line.signal_name"));
        // Without a fix the line still appears, saying the position is unknown, so the call keeps
        // its order.
        call.add(positionLine(fix == null ? null : fix.position()));
        call.add(t("mayday.line.nature"));
        call.add(t("mayday.line.assistance"));
        call.add(t("line.people"));
        call.add(t("mayday.line.other"));
        call.add(t("line.over"));

        // The before list is checked, not spoken; the turns alternate between this station and the
        // reply.
        return new CallSheet(
                List.of(t("mayday.before.dsc"), t("mayday.before.voice")),
                List.of(mine(call), theirs("reply.ack")));
    }

    /// The Pan Pan call sheet.
    public CallSheet panPan(final @Nullable Fix fix)
    {
        final var call = new ArrayList<String>();
        call.add(t("panpan.line.signal"));
        call.add(t("panpan.line.all_stations"));
        call.add(t("panpan.line.this_is"));
        call.add(positionLine(fix == null ? null : fix.position()));
        call.add(t("panpan.line.nature"));
        call.add(t("panpan.line.assistance"));
        call.add(t("line.people"));
        call.add(t("line.over"));

        return new CallSheet(List.of(t("panpan.before.voice")), List.of(mine(call), theirs("reply.ack")));
    }

    /// The call asking a port for a berth.
    ///
    /// @param port      the chosen port, {@code null} for none chosen.
    /// @param boat      where the boat is now, for the distance and direction from the port.
    /// @param arrival   the expected arrival time, if any.
    /// @param timeZone  the zone the arrival time is spoken in.
    public CallSheet berthRequest(final @Nullable Waypoint port, final @Nullable Fix boat,
            final @Nullable Instant arrival, final ZoneId timeZone)
    {
        // Without a port, a generic name from the catalogue stands in and there is no channel to
        // suggest.
        final var name = port == null ? t("berth.port") : port.name();
        final var channel = port == null ? null : port.port().vhfChannel();

        final var before = new ArrayList<String>();
        before.add(channel == null
                ? t("berth.before.no_channel")
                : t("berth.before.channel", channel));
        // This check is added whether or not a channel is known.
        before.add(t("berth.before.not16"));

        final var request = new ArrayList<String>();
        request.add(t("berth.line.intro", name));
        request.add(t("berth.line.length"));
        request.add(t("berth.line.draught"));
        request.add(t("line.people"));
        // Both a port and a boat position are needed. Distance and bearing run from the port to
        // the boat, so the direction tells the port where the boat lies seen from it.
        if (boat != null && port != null)
        {
            final var distance = GreatCircle.distanceNm(port.position(), boat.position());
            final var way = GreatCircle.initialBearing(port.position(), boat.position());
            request.add(t("berth.line.where", number(distance), compassPoint(way)));
        }
        if (arrival != null)
        {
            request.add(t("berth.line.eta",
                    DateTimeFormatter.ofPattern("HH:mm").withZone(timeZone).format(arrival)));
        }
        request.add(t("berth.line.request"));
        request.add(t("line.over"));

        // Five turns: the call, the port's reply, the request, the reply again, then the closing
        // line.
        return new CallSheet(before, List.of(
                mine(List.of(t("berth.line.call", name))),
                theirs("reply.port"),
                mine(request),
                theirs("reply.port"),
                mine(List.of(t("berth.line.end", name)))));
    }

    private static CallSheet.Turn mine(final List<String> sentences)
    {
        return new CallSheet.Turn(false, sentences);
    }

    private CallSheet.Turn theirs(final String key)
    {
        return new CallSheet.Turn(true, List.of(t(key)));
    }

    /// A position report addressed to a named station, or to a generic one when none is given.
    public CallSheet positionReport(final Fix fix, final @Nullable String station)
    {
        // A null or blank station falls back to the generic one; otherwise surrounding spaces are
        // stripped.
        final var to = station == null || station.isBlank() ? t("report.station") : station.strip();

        final var report = new ArrayList<String>();
        report.add(t("report.line.intro", to));
        report.add(positionLine(fix.position()));
        final var course = fix.courseTrue();
        final var speed = fix.speedKnots();
        if (course != null && speed != null)
        {
            // Rounded to whole degrees and padded to three digits: 5.2 becomes "005", and 359.6
            // rounds to 360, which the modulo turns into "000".
            final String heading = String.format(Locale.ROOT, "%03d", Math.round(course) % 360);
            report.add(t("report.line.course", spokenDigits(heading), number(speed)));
        }
        report.add(t("report.line.people"));
        report.add(t("line.over"));

        return new CallSheet(List.of(t("report.before")), List.of(mine(List.of(t("report.line.call", to))),
                theirs("reply.station"), mine(report), theirs("reply.ack")));
    }

    /// The position spoken digit by digit: degrees, minutes and tenths of a minute, with the
    /// hemisphere, for latitude and then longitude.
    public String spokenPosition(final Position position)
    {
        // Whole tenths of a minute, so 600 per degree. Rounding the total lets a carry reach the
        // degrees: 41.3875° is 24832.5, which rounds to 24833, giving 41° 23.3'.
        final long latTenths = Math.round(Math.abs(position.latitude()) * 600.0);
        final long lonTenths = Math.round(Math.abs(position.longitude()) * 600.0);
        // Latitude degrees take two digits and longitude degrees three, so the substrings below
        // can cut at fixed positions.
        final String lat = String.format(Locale.ROOT, "%02d%02d%d",
                latTenths / 600, (latTenths % 600) / 10, latTenths % 10);
        final String lon = String.format(Locale.ROOT, "%03d%02d%d",
                lonTenths / 600, (lonTenths % 600) / 10, lonTenths % 10);
        // The hemisphere comes from the sign of the raw value, so exactly zero is spoken as north
        // or east.
        return t("position.spoken",
                spokenDigits(lat.substring(0, 2)), spokenDigits(lat.substring(2, 4)),
                spokenDigits(lat.substring(4)),
                t(position.latitude() < 0.0 ? "position.south" : "position.north"),
                spokenDigits(lon.substring(0, 3)), spokenDigits(lon.substring(3, 5)),
                spokenDigits(lon.substring(5)),
                t(position.longitude() < 0.0 ? "position.west" : "position.east"));
    }

    /// Digits read one by one in the catalogue's own number words, separated by spaces.
    /// Everything that is not a digit is ignored.
    public String spokenDigits(final String digits)
    {
        // For "12a3" this gives the words for 1, 2 and 3, each separated by a single space. A
        // string with no digits gives "".
        final var spoken = new StringBuilder();
        for (int index = 0; index < digits.length(); index++)
        {
            final char c = digits.charAt(index);
            if (c >= '0' && c <= '9')
            {
                if (spoken.length() > 0)
                {
                    spoken.append(' ');
                }
                spoken.append(t("digit." + c));
            }
        }
        return spoken.toString();
    }

    private String positionLine(final @Nullable Position position)
    {
        if (position == null)
        {
            return t("position.line", t("position.unknown"));
        }
        // The spoken digits come first, then the written coordinates in parentheses.
        return t("position.line", spokenPosition(position) + " (" + PositionFormat.format(position) + ")");
    }

    private String compassPoint(final double bearingDegrees)
    {
        // Eight points, 45° each, rounded to the nearest: 350° gives 7.78, which rounds to 8 and
        // wraps to key 0. A bearing of 22.5° rounds up to key 1.
        return t("compass." + Math.round(bearingDegrees / 45.0) % 8L);
    }

    private static String number(final double value)
    {
        // Locale.ROOT keeps the decimal point a '.', which the suffix check relies on. 12.04 gives
        // "12", and 7.26 gives "7.3".
        final String formatted = String.format(Locale.ROOT, "%.1f", value);
        return formatted.endsWith(".0") ? formatted.substring(0, formatted.length() - 2) : formatted;
    }

    private String t(final String key, final Object... args)
    {
        String pattern;
        try
        {
            pattern = texts.getString(key);
        }
        catch (final MissingResourceException e)
        {
            // A missing key shows as its own name between bangs. Any placeholders in a found
            // pattern are still filled.
            pattern = "!" + key + "!";
        }
        // Plain `{n}` placeholders, replaced literally.
        String out = pattern;
        for (int index = 0; index < args.length; index++)
        {
            // The replacements run in index order, so text inserted for {0} that itself contains
            // {1} is replaced in turn. A null argument reads "null". No MessageFormat quoting
            // applies.
            out = out.replace("{" + index + "}", String.valueOf(args[index]));
        }
        return out;
    }
}
