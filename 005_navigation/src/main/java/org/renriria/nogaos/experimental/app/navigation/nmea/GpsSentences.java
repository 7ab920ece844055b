package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * Registers the navigation-relevant sentences on a {@link NmeaDispatcher}. Handlers
 * receive {@link GpsSentence} values, never raw fields, and a sentence that will not
 * parse is rejected rather than passed on.
 */
public final class GpsSentences {
    /** The sentence types parsed here; anything else arriving is counted as unhandled. */
    public static final List<String> Types = List.of("RMC", "GGA", "GSA", "GSV", "VTG", "GLL");

    private GpsSentences() {
    }

    /**
     * Subscribes {@code handler} to every type in {@link #Types}. The handler is
     * reported as accepting each sentence only if it parsed, so the dispatcher's
     * valid/rejected counts mean "parsed", not "arrived".
     */
    public static void register(final NmeaDispatcher dispatcher, final Handler handler) {
        final SentenceHandler parser = (sentence, receivedAt) -> {
            final @Nullable GpsSentence parsed = parse(sentence);
            if (parsed == null) {
                return false;
            }
            handler.accept(parsed, receivedAt);
            return true;
        };
        for (final String type : Types) {
            dispatcher.on(type, parser);
        }
    }

    /** Parses one sentence, or returns {@code null} if it is malformed or unsupported. */
    public static @Nullable GpsSentence parse(final NmeaSentence sentence) {
        return switch (sentence.type()) {
            case "RMC" -> rmc(sentence);
            case "GGA" -> gga(sentence);
            case "GSA" -> gsa(sentence);
            case "GSV" -> gsv(sentence);
            case "VTG" -> vtg(sentence);
            case "GLL" -> gll(sentence);
            default -> null;
        };
    }

    private static GpsSentence rmc(final NmeaSentence s) {
        // Field 1 is the status (A valid, V void); field 11 is the mode, where N means
        // not valid.
        final char status = NmeaFields.letter(s.field(1));
        final char mode = NmeaFields.letter(s.field(11));
        final @Nullable Position position =
                NmeaFields.position(s.field(2), s.field(3), s.field(4), s.field(5));
        final boolean valid = status == 'A' && mode != 'N' && position != null;
        return new GpsSentence.Rmc(
                NmeaFields.time(s.field(0)),
                NmeaFields.date(s.field(8)),
                valid,
                position,
                nonNegative(NmeaFields.decimal(s.field(6))),
                bearing(NmeaFields.decimal(s.field(7))),
                mode);
    }

    private static @Nullable GpsSentence gga(final NmeaSentence s) {
        // Quality is required: a GGA that does not say what its fix is cannot be believed.
        final @Nullable Integer quality = NmeaFields.integer(s.field(5));
        if (quality == null) {
            return null;
        }
        final @Nullable Position position =
                NmeaFields.position(s.field(1), s.field(2), s.field(3), s.field(4));
        return new GpsSentence.Gga(
                NmeaFields.time(s.field(0)),
                position,
                position == null ? 0 : quality,
                NmeaFields.integer(s.field(6)),
                nonNegative(NmeaFields.decimal(s.field(7))),
                NmeaFields.decimal(s.field(8)));
    }

    private static @Nullable GpsSentence gsa(final NmeaSentence s) {
        // A GSA needs at least 17 fields; field 17, the system id, is optional. The
        // dilutions are read at fixed positions 14 to 16.
        if (s.fields().size() < 17) {
            return null;
        }
        final @Nullable Integer fixType = NmeaFields.integer(s.field(1));
        final List<Integer> used = new ArrayList<>();
        for (int i = 2; i < 14; i++) {
            final @Nullable Integer id = NmeaFields.integer(s.field(i));
            if (id != null) {
                used.add(id);
            }
        }
        return new GpsSentence.Gsa(
                s.talker(),
                fixType == null ? 0 : fixType,
                used,
                nonNegative(NmeaFields.decimal(s.field(14))),
                nonNegative(NmeaFields.decimal(s.field(15))),
                nonNegative(NmeaFields.decimal(s.field(16))),
                NmeaFields.integer(s.field(17)));
    }

    private static @Nullable GpsSentence gsv(final NmeaSentence s) {
        final @Nullable Integer count = NmeaFields.integer(s.field(0));
        final @Nullable Integer number = NmeaFields.integer(s.field(1));
        // A message claiming to be message 3 of 2 is reporting back to front.
        if (count == null || number == null || count < 1 || number < 1 || number > count) {
            return null;
        }
        final List<SatelliteInView> satellites = new ArrayList<>();
        // Satellites run in groups of four from field 3, but complete groups only: a
        // message truncated mid-group must not take its orphan tail tokens.
        for (int i = 3; i + 3 < s.fields().size(); i += 4) {
            final @Nullable Integer id = NmeaFields.integer(s.field(i));
            if (id != null) {
                satellites.add(new SatelliteInView(
                        s.talker(),
                        id,
                        // Elevation is 0 to 90, azimuth 0 to 359 and SNR 0 to 99. Out of range
                        // is worse than absent.
                        range(NmeaFields.integer(s.field(i + 1)), 90),
                        range(NmeaFields.integer(s.field(i + 2)), 359),
                        range(NmeaFields.integer(s.field(i + 3)), 99)));
            }
        }
        return new GpsSentence.Gsv(s.talker(), count, number,
                NmeaFields.integer(s.field(2)), satellites);
    }

    private static GpsSentence vtg(final NmeaSentence s) {
        // Two layouts are read:
        //   Without unit letters: f0 course(T), f1 course(M), f2 knots, f3 km/h
        //   With unit letters:    f0 course T, f2 course M, f4 knots N, f6 km/h K, f8 mode
        // A "T" in field 1, an "N" in field 5 or at least eight fields mark the lettered
        // form. The unlettered form is reported with no mode.
        final boolean lettered = "T".equals(s.field(1)) || "N".equals(s.field(5)) || s.fields().size() >= 8;
        if (!lettered) {
            return new GpsSentence.Vtg(
                    bearing(NmeaFields.decimal(s.field(0))),
                    nonNegative(NmeaFields.decimal(s.field(2))),
                    '\u0000');
        }
        // Field 4 is the speed in knots, 6 the speed in km/h; derive knots from the
        // latter when only it was sent.
        @Nullable Double knots = nonNegative(NmeaFields.decimal(s.field(4)));
        if (knots == null) {
            final @Nullable Double kmh = nonNegative(NmeaFields.decimal(s.field(6)));
            knots = kmh == null ? null : kmh / 1.852;
        }
        return new GpsSentence.Vtg(
                bearing(NmeaFields.decimal(s.field(0))),
                knots,
                NmeaFields.letter(s.field(8)));
    }

    private static GpsSentence gll(final NmeaSentence s) {
        final @Nullable Position position =
                NmeaFields.position(s.field(0), s.field(1), s.field(2), s.field(3));
        // Field 5 is the status; a sentence too short to carry one is taken as valid.
        // Field 6 is the optional mode, and N marks the fix invalid whatever the status says.
        final char status = NmeaFields.letter(s.field(5));
        final char mode = NmeaFields.letter(s.field(6));
        final boolean valid = position != null
                && (status == 'A' || (status == '\u0000' && s.fields().size() <= 5))
                && mode != 'N';
        return new GpsSentence.Gll(position, NmeaFields.time(s.field(4)), valid, mode);
    }

    /** Rejects negative readings. */
    private static @Nullable Double nonNegative(final @Nullable Double value) {
        return value == null || value < 0 ? null : value;
    }

    private static @Nullable Double bearing(final @Nullable Double value) {
        return value == null || value < 0 || value > 360 ? null : value % 360;
    }

    private static @Nullable Integer range(final @Nullable Integer value, final int max) {
        return value == null || value < 0 || value > max ? null : value;
    }

    /** Consumes one parsed sentence with the moment its line arrived. */
    @FunctionalInterface
    public interface Handler {
        void accept(GpsSentence sentence, Instant receivedAt);
    }
}
