package org.renriria.nogaos.experimental.app.navigation.fix;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.nmea.GpsSentence;
import org.renriria.nogaos.experimental.app.navigation.nmea.GpsSentences;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaDispatcher;
import org.renriria.nogaos.experimental.app.navigation.nmea.SatelliteInView;
import org.jspecify.annotations.Nullable;

/**
 * Merges GPS sentences and ready-made fixes into one {@link GpsState}. Live NMEA arrives as a
 * {@link GpsSentences.Handler} (an {@link NmeaDispatcher} subscriber); whole fixes arrive
 * through {@link #accept(Fix, Instant)}. Both feed the same held state.
 *
 * <p>RMC, GGA and GLL move the position; GGA adds altitude, satellite count and HDOP; RMC
 * and VTG supply speed and course; GSA contributes fix type, dilution and satellites in use;
 * GSV pages build each talker's sky view. Evidence older than the staleness window falls
 * away, so a receiver talking without a fix degrades to {@link ReceiverStatus#NoFix}.
 *
 * <p>All state is guarded by {@code this}.
 */
public final class FixAggregator implements GpsSentences.Handler {

    /** Position evidence older than this is treated as no fix. */
    public static final Duration DefaultStaleAfter = Duration.ofSeconds(5);

    private final FixSource source;
    private final Duration staleAfter;

    // Raw evidence, each sampled when the sentence that carried it arrived.
    private @Nullable Instant lastDataAt;
    private @Nullable Position position;
    private @Nullable Instant positionAt;
    private boolean positionValid;

    private @Nullable FixQuality quality;

    /** Bumped on every accepted position. */
    private long revision;

    private @Nullable Double speed;
    private @Nullable Instant speedAt;
    private @Nullable Double course;
    private @Nullable Instant courseAt;
    private @Nullable Double altitude;
    private @Nullable Instant altitudeAt;

    private @Nullable Integer satellitesUsed;
    private @Nullable Instant satellitesUsedAt;

    private @Nullable Double hdop;
    private @Nullable Instant hdopAt;

    // Time anchors: RMC carries the date; RMC, GGA and GLL carry the time of day.
    private @Nullable LocalDate date;
    private @Nullable Instant fixTime;

    /** GPGSA fix type and dilution. */
    private @Nullable Integer fixType;
    private @Nullable Double pdop;
    private @Nullable Double vdop;
    private @Nullable Instant gsaAt;

    /** When the current unbroken fix began. */
    private @Nullable Instant fixSince;

    /** Whether the last RMC date was corrected for GPS week rollover (see {@link WeekRollover}). */
    private boolean dateCorrected;

    /** Per-talker sky views, assembled from their GSV pages. */
    private final Map<String, Sky> skies = new HashMap<>();

    /** Per-talker-and-system satellite IDs used in the solution, from GSA. */
    private final Map<String, UsedIds> used = new HashMap<>();

    public FixAggregator(final FixSource source) {
        this(source, DefaultStaleAfter);
    }

    public FixAggregator(final FixSource source, final Duration staleAfter) {
        this.source = source;
        this.staleAfter = staleAfter;
    }

    /** Subscribes this aggregator to a dispatcher's GPS sentences. */
    public void attach(final NmeaDispatcher dispatcher) {
        GpsSentences.register(dispatcher, this);
    }

    /** The identity stamped on fixes this aggregator publishes. */
    public FixSource source() {
        return source;
    }

    @Override
    public synchronized void accept(final GpsSentence sentence, final Instant receivedAt) {
        // Any sentence, even one without a position, counts as data, so a talking receiver reports
        // NoFix rather than NoData.
        lastDataAt = receivedAt;
        if (sentence instanceof final GpsSentence.Rmc rmc) {
            noteTime(rmc.time(), rmc.date(), receivedAt);
            // When RMC carries no usable mode, the previous quality is kept, or Autonomous before
            // any.
            final FixQuality fallback = quality == null ? FixQuality.Autonomous : quality;
            notePosition(rmc.valid(), rmc.position(),
                    FixQuality.ofMode(rmc.mode(), fallback), receivedAt);
            // An invalid RMC still breaks the fix through notePosition, but its speed and course
            // are ignored.
            if (rmc.valid()) {
                noteMotion(rmc.speedKnots(), rmc.courseTrue(), receivedAt);
            }
        } else if (sentence instanceof final GpsSentence.Gga gga) {
            noteTime(gga.time(), null, receivedAt);
            // GGA quality 0 means no fix and breaks the current one.
            notePosition(gga.quality() > 0, gga.position(),
                    FixQuality.ofGga(gga.quality()), receivedAt);
            // Altitude, satellite count and HDOP are taken even from a quality-0 GGA. Staleness
            // still limits how long they show.
            if (gga.altitudeMetres() != null) {
                altitude = gga.altitudeMetres();
                altitudeAt = receivedAt;
            }
            if (gga.satellitesUsed() != null) {
                satellitesUsed = gga.satellitesUsed();
                satellitesUsedAt = receivedAt;
            }
            if (gga.hdop() != null) {
                hdop = gga.hdop();
                hdopAt = receivedAt;
            }
        } else if (sentence instanceof final GpsSentence.Gll gll) {
            noteTime(gll.time(), null, receivedAt);
            final FixQuality fallback = quality == null ? FixQuality.Autonomous : quality;
            notePosition(gll.valid(), gll.position(),
                    FixQuality.ofMode(gll.mode(), fallback), receivedAt);
        } else if (sentence instanceof final GpsSentence.Vtg vtg) {
            // VTG has no separate validity flag, so only mode 'N' is rejected.
            if (vtg.mode() != 'N') {    // 'N' = data not valid
                noteMotion(vtg.speedKnots(), vtg.courseTrue(), receivedAt);
            }
        } else if (sentence instanceof final GpsSentence.Gsa gsa) {
            // The key is talker plus system, so each system's GSA replaces only its own set of
            // used IDs.
            final String key = gsa.talker() + ":" + gsa.systemId();
            used.put(key, new UsedIds(Set.copyOf(gsa.satellitesUsed()), receivedAt));
            // GSA and GGA both write hdop, and the one that arrived last wins.
            if (gsa.hdop() != null) {
                hdop = gsa.hdop();
                hdopAt = receivedAt;
            }
            // These are overwritten even with nulls, and by any talker's GSA.
            fixType = gsa.fixType();
            pdop = gsa.pdop();
            vdop = gsa.vdop();
            gsaAt = receivedAt;
        } else if (sentence instanceof final GpsSentence.Gsv gsv) {
            skies.computeIfAbsent(gsv.talker(), t -> new Sky()).page(gsv, receivedAt);
        }
    }

    /** Takes a ready-made fix as the best-known position. */
    public synchronized void accept(final Fix fix, final Instant receivedAt) {
        lastDataAt = receivedAt;
        // A running fix is kept only while gap-free, as in notePosition: a stale previous position
        // starts it again.
        if (!positionValid || fixSince == null
                || positionAt == null || stale(positionAt, receivedAt)) {
            fixSince = receivedAt;
        }
        position = fix.position();
        positionAt = receivedAt;
        positionValid = true;
        quality = fix.quality();
        fixTime = fix.time();
        revision++;
        // Every field is replaced, including nulls, so a fix without speed clears the previous
        // speed.
        speed = fix.speedKnots();
        speedAt = receivedAt;
        course = fix.courseTrue();
        courseAt = receivedAt;
        altitude = fix.altitudeMetres();
        altitudeAt = receivedAt;
        satellitesUsed = fix.satellitesUsed();
        satellitesUsedAt = receivedAt;
        hdop = fix.hdop();
        hdopAt = receivedAt;
    }

    // One snapshot, with every freshness check made against the same now.
    public synchronized GpsState state(final Instant now) {
        final var last = lastDataAt;
        // Once all data is stale, the status is NoData. The last data instant is still reported.
        if (last == null || stale(last, now)) {
            return new GpsState(ReceiverStatus.NoData, null, List.of(), last, revision);
        }
        final var current = fix(now);
        // Fix type, PDOP and VDOP expire together, timed by the last GSA.
        final boolean precisionLive = gsaAt != null && !stale(gsaAt, now);
        // HDOP and fixSince come from the current fix and follow its freshness.
        final var precision = new GpsState.Precision(
                precisionLive ? fixType : null,
                precisionLive ? pdop : null,
                current == null ? null : current.hdop(),
                precisionLive ? vdop : null,
                current == null ? null : fixSince,
                dateCorrected);
        return new GpsState(current == null ? ReceiverStatus.NoFix : ReceiverStatus.HasFix,
                current, satellites(now), last, revision, precision);
    }

    /** The current fix, or {@code null} when no fresh valid position is held. */
    public synchronized @Nullable Fix fix(final Instant now) {
        final var at = position;
        final var atTime = positionAt;
        // A later invalid sentence hides even a fresh position through positionValid.
        if (!positionValid || at == null || atTime == null || stale(atTime, now)) {
            return null;
        }
        final var time = fixTime;
        final var how = quality;
        // fixTime is set by any timed sentence, valid or not, so it can be newer than the
        // position. Arrival time is used only when no time was seen.
        return new Fix(time == null ? atTime : time, at,
                fresh(speed, speedAt, now), fresh(course, courseAt, now),
                fresh(altitude, altitudeAt, now),
                how == null ? FixQuality.Autonomous : how,
                fresh(satellitesUsed, satellitesUsedAt, now),
                fresh(hdop, hdopAt, now), source);
    }

    // An invalid or missing position breaks the current fix.
    private void notePosition(final boolean valid, final @Nullable Position at,
                              final FixQuality how, final Instant receivedAt) {
        if (valid && at != null) {
            // A fix is unbroken only if gap-free: any loss of a valid position (see the else
            // branch) or a stale previous position resets it.
            if (!positionValid || fixSince == null
                    || positionAt == null || stale(positionAt, receivedAt)) {
                fixSince = receivedAt;
            }
            position = at;
            positionAt = receivedAt;
            positionValid = true;
            quality = how;
            // Revision bumps on every accepted position, even an unchanged one. RMC and GGA in one
            // epoch bump it twice.
            revision++;
        } else {
            // The old position is kept but masked until a valid one arrives.
            positionValid = false;
            fixSince = null;
        }
    }

    // Speed and course are updated separately; either may be missing.
    private void noteMotion(final @Nullable Double knots, final @Nullable Double courseTrue,
                            final Instant receivedAt) {
        if (knots != null) {
            speed = knots;
            speedAt = receivedAt;
        }
        if (courseTrue != null) {
            course = courseTrue;
            courseAt = receivedAt;
        }
    }

    // A new date (corrected for GPS week rollover) is stored first; the time of day is then
    // combined with the known date, or with a day guessed from the arrival time.
    private void noteTime(final @Nullable LocalTime timeOfDay, final @Nullable LocalDate newDate,
                          final Instant receivedAt) {
        if (newDate != null) {
            final var corrected = WeekRollover.correct(newDate);
            // This reflects only the most recent date received.
            dateCorrected = !corrected.equals(newDate);
            date = corrected;
        }
        if (timeOfDay == null) {
            return;
        }
        final var day = date;
        final var previous = fixTime;
        Instant candidate;
        if (day != null) {
            candidate = LocalDateTime.of(day, timeOfDay).toInstant(ZoneOffset.UTC);
            // Time moving backwards by more than half a day means UTC midnight has passed
            // before a new date arrived — advance the day.
            if (previous != null
                    && candidate.isBefore(previous.minus(Duration.ofHours(12)))) {
                candidate = candidate.plus(Duration.ofDays(1));
            }
        } else {
            // No date seen yet: take the arrival day, or the day before or after when that
            // puts the time closer to the moment of arrival.
            final LocalDate arrival = LocalDate.ofInstant(receivedAt, ZoneOffset.UTC);
            candidate = LocalDateTime.of(arrival, timeOfDay).toInstant(ZoneOffset.UTC);
            // Example: arrival is 00:00:10 UTC and the time of day is 23:59:58. The arrival day
            // puts it almost 24 h ahead, while the day before puts it 12 s back, so the day before
            // is chosen.
            for (final int offset : new int[] {-1, 1}) {
                final var guess = candidate.plus(Duration.ofDays(offset));
                if (Duration.between(guess, receivedAt).abs()
                                .compareTo(Duration.between(candidate, receivedAt).abs()) < 0) {
                    candidate = guess;
                }
            }
        }
        fixTime = candidate;
    }

    /** Satellites of fresh sky views, marked used when their ID is in a fresh GSA solution. */
    private List<Satellite> satellites(final Instant now) {
        // Used IDs are pooled across every fresh solution, so matching is by ID number alone.
        final Set<Integer> inUse = new HashSet<>();
        for (final var solution : used.values()) {
            if (!stale(solution.at(), now)) {
                inUse.addAll(solution.ids());
            }
        }
        final List<Satellite> all = new ArrayList<>();
        for (final var sky : skies.values()) {
            final var at = sky.committedAt;
            if (at == null || stale(at, now)) {
                continue;
            }
            for (final var s : sky.committed) {
                all.add(new Satellite(s.talker(), s.id(), s.elevation(), s.azimuth(),
                        s.signalToNoise(), inUse.contains(s.id())));
            }
        }
        // Sorted by constellation name, then by ID.
        all.sort((a, b) -> a.constellation().equals(b.constellation())
                ? Integer.compare(a.id(), b.id())
                : a.constellation().compareTo(b.constellation()));
        return all;
    }

    private boolean stale(final Instant at, final Instant now) {
        // Strictly greater: evidence exactly staleAfter old is still fresh, and a timestamp after
        // now is never stale.
        return Duration.between(at, now).compareTo(staleAfter) > 0;
    }

    private <T> @Nullable T fresh(final @Nullable T value, final @Nullable Instant at,
                                  final Instant now) {
        // Null when the value is unknown, has no timestamp, or is stale.
        return value == null || at == null || stale(at, now) ? null : value;
    }

    private record UsedIds(Set<Integer> ids, Instant at) {
    }

    /**
     * One talker's sky view, assembled from consecutive GSV pages. The committed view is
     * replaced only when a cycle's final page arrives; pages out of order discard the
     * pending cycle.
     */
    private static final class Sky {

        private final List<SatelliteInView> pending = new ArrayList<>();
        private int expectedPage = 1;

        private List<SatelliteInView> committed = List.of();
        private @Nullable Instant committedAt;

        private void page(final GpsSentence.Gsv gsv, final Instant receivedAt) {
            // Page 1 always starts a new cycle, even in the middle of one.
            if (gsv.messageNumber() == 1) {
                pending.clear();
                expectedPage = 1;
            }
            // A skipped or repeated page drops the partial cycle. The committed view stays until
            // the next complete cycle.
            if (gsv.messageNumber() != expectedPage) {
                pending.clear();
                expectedPage = 1;
                return;
            }
            pending.addAll(gsv.satellites());
            expectedPage++;
            // A one-page cycle (1 of 1) commits at once.
            if (gsv.messageNumber() == gsv.messageCount()) {
                // Copied so the clear below does not empty the committed view.
                committed = List.copyOf(pending);
                committedAt = receivedAt;
                pending.clear();
                expectedPage = 1;
            }
        }
    }

}
