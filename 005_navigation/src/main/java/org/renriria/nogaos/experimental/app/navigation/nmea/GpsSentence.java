package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * The parsed GPS sentences. Speed is always in <em>knots</em> ({@code null} when the
 * sentence reports none).
 */
public sealed interface GpsSentence permits GpsSentence.Rmc, GpsSentence.Gga, GpsSentence.Gsa, GpsSentence.Gsv,
        GpsSentence.Vtg, GpsSentence.Gll {
    /** Position, course, speed and the receiver's own validity mode. */
    record Rmc(@Nullable LocalTime time, @Nullable LocalDate date, boolean valid,
               @Nullable Position position, @Nullable Double speedKnots,
               @Nullable Double courseTrue, char mode) implements GpsSentence {
    }

    /** Position, altitude and the detail of the fix. */
    record Gga(@Nullable LocalTime time, @Nullable Position position, int quality,
               @Nullable Integer satellitesUsed, @Nullable Double hdop,
               @Nullable Double altitudeMetres) implements GpsSentence {
    }

    /** The fix type, which satellites contributed to it, and its dilution of precision. */
    record Gsa(String talker, int fixType, List<Integer> satellitesUsed,
               @Nullable Double pdop, @Nullable Double hdop, @Nullable Double vdop,
               @Nullable Integer systemId) implements GpsSentence {
        /**
         * Stores an unmodifiable copy, so later changes to the caller's list do not show through;
         * List.copyOf throws on a null list or a null element.
         */
        public Gsa {
            satellitesUsed = List.copyOf(satellitesUsed);
        }
    }

    /** The satellites in view. */
    record Gsv(String talker, int messageCount, int messageNumber,
               @Nullable Integer satellitesInView,
               List<SatelliteInView> satellites) implements GpsSentence {
        /**
         * Stores an unmodifiable copy, so later changes to the caller's list do not show through;
         * List.copyOf throws on a null list or a null element.
         */
        public Gsv {
            satellites = List.copyOf(satellites);
        }
    }

    /** Course and speed over the ground. */
    record Vtg(@Nullable Double courseTrue, @Nullable Double speedKnots, char mode)
            implements GpsSentence {
    }

    /** Position with its own validity. */
    record Gll(@Nullable Position position, @Nullable LocalTime time, boolean valid,
               char mode) implements GpsSentence {
    }
}
