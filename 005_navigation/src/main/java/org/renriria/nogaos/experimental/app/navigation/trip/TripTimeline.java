package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * A {@link Trip} prepared for being watched: the recording replayed as a timeline on which a gap
 * occupies a fixed length.
 *
 * <p>A gap is two consecutive readings further apart than {@link Trip#Gap}; it is shown as
 * {@link #GapShown} on the replay's scale, so it can be seen and scrubbed over without taking its
 * true length.
 */
public final class TripTimeline {

	/** How long a gap is shown on the replay's scale. */
	public static final Duration GapShown = Duration.ofMinutes(2);

	private final Readings readings;
	private final List<TripEvent> events;

	/**
	 * Accumulated replay time, per reading index: {@code replay[0] == 0}, and a gap adds
	 * {@link #GapShown} rather than its true length.  Nondecreasing by construction.
	 */
	private final long[] replay;

	/** Accumulated distance, in nautical miles, per reading index. */
	private final double[] distance;

	/** Whether the travel into reading {@code i} is a gap. */
	private final boolean[] gapBefore;

	private final Totals totals;

	/**
	 * The picture at an instant, read by {@link #at}.
	 *
	 * @param speedKnots speed, or {@code null} during a gap or when unrecorded
	 * @param courseTrue the bearing of the leg being travelled, or {@code null} when there is none
	 * @param index      the reading at or before the moment
	 * @param inGap      the moment falls in a gap, and the position stays where the gap began
	 */
	public record Moment(Instant time, Position position, @Nullable Double speedKnots, @Nullable Double courseTrue,
		double distanceNm, Duration elapsed, int index, boolean inGap) {
	}

	/** The trip's summary: the average speed counts only the time outside gaps. */
	public record Totals(double distanceNm, Duration duration, Duration moving, @Nullable Double averageKnots,
		@Nullable Double maximumKnots) {
	}

	public TripTimeline(final Trip trip) {
		this.readings = trip.readings();
		// Copied rather than held: the timeline shows the events as they were when it was built.
		this.events = List.copyOf(trip.events());

		final int n = this.readings.size();
		this.replay = new long[n];
		this.distance = new double[n];
		this.gapBefore = new boolean[n];

		final long gap = Trip.Gap.toMillis();
		// Time and distance outside gaps, for the average speed.
		long moving = 0;
		double movingNm = 0;
		// -1 means no speed seen; the first recorded speed of zero or more replaces it.
		double maximum = -1;

		for (int i = 0; i < n; ++i) {
			final @Nullable Double speed = this.readings.get(i).speedKnots();

			if (speed != null) {
				maximum = Math.max(maximum, speed);
			}

			if (i == 0) {
				continue;
			}

			final long dt = this.readings.timeMillis(i) - this.readings.timeMillis(i - 1);
			final double nm = GreatCircle.distanceNm(this.position(i - 1), this.position(i));

			// Strictly greater: readings exactly Trip.Gap apart are still a moving leg.
			this.gapBefore[i] = dt > gap;
			// Example: readings at 0 s, 10 s, then a gap lead to replay 0, 10000 and 130000 ms,
			// whatever the gap's true length.
			this.replay[i] = this.replay[i - 1] + (this.gapBefore[i] ? GapShown.toMillis() : dt);
			this.distance[i] = this.distance[i - 1] + nm;

			if (!this.gapBefore[i]) {
				moving += dt;
				movingNm += nm;
			}
		}

		final Duration movingTime = Duration.ofMillis(moving);

		// Duration counts gaps at their true length, while the average uses moving time only.
		// Example: 3 nm over 1,800,000 ms moving is 3 / 0.5 = 6 knots.
		this.totals = new Totals(n == 0 ? 0 : this.distance[n - 1],
			n == 0 ? Duration.ZERO : Duration.ofMillis(this.readings.timeMillis(n - 1) - this.readings.timeMillis(0)),
			movingTime, moving > 0 ? movingNm / (moving / 3_600_000.0) : null, maximum < 0 ? null : maximum);
	}

	public boolean isEmpty() {
		return this.readings.isEmpty();
	}

	public int size() {
		return this.readings.size();
	}

	public Totals totals() {
		return this.totals;
	}

	/** The recording's events, as they were when the timeline was built. */
	public List<TripEvent> events() {
		return this.events;
	}

	/** The length of the replay's scale, in milliseconds. */
	public long replayLength() {
		return this.replay.length == 0 ? 0 : this.replay[this.replay.length - 1];
	}

	public Instant start() {
		return Instant.ofEpochMilli(this.readings.timeMillis(0));
	}

	public Instant end() {
		return Instant.ofEpochMilli(this.readings.timeMillis(this.readings.size() - 1));
	}

	/** Whether travel into this reading is a gap. */
	public boolean gapBefore(final int reading) {
		return this.gapBefore[reading];
	}

	/** The replay time of a reading. */
	public long replayOf(final int reading) {
		return this.replay[reading];
	}

	/** The recorded moment at a replay time, interpolated between the readings around it. */
	public Instant timeAt(final long replayMillis) {
		final int n = this.replay.length;

		if (n == 0) {
			return Instant.EPOCH;
		}

		if (replayMillis <= 0) {
			return this.start();
		}

		if (replayMillis >= this.replay[n - 1]) {
			return this.end();
		}

		// replayMillis lies strictly between replay[0] and the last value, so i + 1 is always a
		// reading. Where readings share a replay time, i is the last of them.
		final int i = TripTimeline.lastAtOrBefore(this.replay, replayMillis);
		final long t0 = this.readings.timeMillis(i);
		final long t1 = this.readings.timeMillis(i + 1);
		final long span = this.replay[i + 1] - this.replay[i];
		final double f = span == 0 ? 0 : (replayMillis - this.replay[i]) / (double) span;

		// Inside a gap, the two shown minutes are spread over the gap's true length. Halfway
		// through a three-hour gap maps to 90 minutes after it began.
		return Instant.ofEpochMilli(t0 + Math.round(f * (t1 - t0)));
	}

	/** The replay time of a recorded moment, interpolated between the readings around it; the inverse
	 * of {@link #timeAt}. */
	public long replayAt(final Instant time) {
		final int n = this.replay.length;

		if (n == 0) {
			return 0;
		}

		final long t = time.toEpochMilli();

		if (t <= this.readings.timeMillis(0)) {
			return 0;
		}

		if (t >= this.readings.timeMillis(n - 1)) {
			return this.replay[n - 1];
		}

		// The last reading at or before the moment, past any readings sharing its time.
		final int i = this.readings.firstAtOrAfter(t + 1) - 1;
		final long t0 = this.readings.timeMillis(i);
		final long t1 = this.readings.timeMillis(i + 1);
		final double f = t1 == t0 ? 0 : (t - t0) / (double) (t1 - t0);

		return this.replay[i] + Math.round(f * (this.replay[i + 1] - this.replay[i]));
	}

	/**
	 * The picture at an instant, clamped to the recording: linear on the moving legs, and held where a
	 * gap began while inside one.
	 */
	public @Nullable Moment at(final Instant time) {
		final int n = this.readings.size();

		if (n == 0) {
			return null;
		}

		final long start = this.readings.timeMillis(0);
		// Clamped, so a moment outside the recording shows its first or last reading.
		final long t = Math.max(start, Math.min(this.readings.timeMillis(n - 1), time.toEpochMilli()));
		final int i = Math.max(0, this.readings.firstAtOrAfter(t + 1) - 1);
		final Reading here = this.readings.get(i);
		final Duration elapsed = Duration.ofMillis(t - start);

		// On the last reading, or exactly on a reading: no leg to interpolate along.
		if (i == n - 1 || t == this.readings.timeMillis(i)) {
			return new Moment(Instant.ofEpochMilli(t), here.position(), here.speedKnots(), this.heading(i),
				this.distance[i], elapsed, i, false);
		}

		if (this.gapBefore[i + 1]) {
			// Inside a gap: where it began.
			return new Moment(Instant.ofEpochMilli(t), here.position(), null, this.legInto(i), this.distance[i],
				elapsed, i, true);
		}

		final Reading next = this.readings.get(i + 1);
		final long t0 = this.readings.timeMillis(i);
		final long span = this.readings.timeMillis(i + 1) - t0;
		final double f = span == 0 ? 0 : (t - t0) / (double) span;

		// Degrees are interpolated linearly, not along the great circle.
		final Position at = new Position(
			here.position().latitude() + f * (next.position().latitude() - here.position().latitude()),
			here.position().longitude() + f * (next.position().longitude() - here.position().longitude()));
		final @Nullable Double s0 = here.speedKnots();
		final @Nullable Double s1 = next.speedKnots();
		// When only one end of the leg has a speed, that speed is held across the whole leg.
		final @Nullable Double speed = s0 != null && s1 != null ? Double.valueOf(s0 + f * (s1 - s0)) : (s0 != null ? s0 : s1);

		return new Moment(Instant.ofEpochMilli(t), at, speed, this.leg(i, i + 1), //
			this.distance[i] + f * (this.distance[i + 1] - this.distance[i]), elapsed, i, false);
	}

	private Position position(final int reading) {
		return new Position(this.readings.latitude(reading), this.readings.longitude(reading));
	}

	/** The course this reading is shown with: the leg arriving at it, else, for the first reading, the
	 * leg leaving it. */
	private @Nullable Double heading(final int reading) {
		final @Nullable Double into = this.legInto(reading);

		if (into != null || reading > 0) {
			return into;
		}

		// The first reading takes the leg it leaves, unless that leg is a gap.
		return reading + 1 < this.readings.size() && !this.gapBefore[reading + 1] ? this.leg(reading, reading + 1) : null;
	}

	private @Nullable Double legInto(final int reading) {
		return reading <= 0 || this.gapBefore[reading] ? null : this.leg(reading - 1, reading);
	}

	/** The bearing from one reading to another, or {@code null} when they are less than a metre apart. */
	private @Nullable Double leg(final int fromReading, final int toReading) {
		final Position from = this.position(fromReading);
		final Position to = this.position(toReading);

		// Below a metre the bearing is noise, so readings sitting in one spot show no course.
		return GreatCircle.distanceMetres(from, to) < 1 ? null : GreatCircle.initialBearing(from, to);
	}

	/** The last index {@code i} with {@code values[i] <= value}, by binary search over sorted values. */
	private static int lastAtOrBefore(final long[] values, final long value) {
		int lo = 0;
		int hi = values.length - 1;

		while (lo < hi) {
			// Rounding up makes lo = mid always move. Rounding down would loop forever once hi is
			// lo + 1. The unsigned shift keeps the sum from going negative.
			final int mid = (lo + hi + 1) >>> 1;

			if (values[mid] <= value) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}

		return lo;
	}
}
