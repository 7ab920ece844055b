package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Duration;

import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.geo.Earth;
import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.jspecify.annotations.Nullable;

/**
 * The bar a fix must clear to be entered in the book.
 *
 * Tests, applied in order:
 * <ul>
 * <li><b>reliability</b> — the hardware refused to vouch for the fix;
 * <li><b>HDOP</b> — a fix needs good geometry;
 * <li><b>interval</b> — a fix too soon after the last reading is not recorded;
 * <li><b>distance</b> — a fix that has not moved beyond the noise is the fix
 * already held;
 * <li><b>jump test</b> — the fix demands a speed above {@link #MaximumKnots}
 * since the last reading.
 * </ul>
 * <p>
 * The jump test does not apply to simulated fixes, nor across more than
 * {@link Trip#Gap}. A run of {@link #JumpsBeforeAccepting} consecutive jumps
 * is accepted: the position has moved for good.
 */
public final class ReadingFilter {

	/** Moving less than this between readings is not recorded. */
	public static final double MinimumMetres = 10.0;

	/** Readings closer together in time than this are not recorded. */
	public static final Duration MinimumInterval = Duration.ofSeconds(5);

	/** A fix with more HDOP is thrown away. */
	public static final double MaximumHdop = 5.0;

	/** A speed above this between readings marks a jump. */
	public static final double MaximumKnots = 40.0;

	/** The jump that makes this many in a row is accepted. */
	private static final int JumpsBeforeAccepting = 5;

	/** Consecutive jumps counted so far. */
	private int jumpsInARow;

	/**
	 * Judges {@code fix} for recording against {@code last} — the newest
	 * recorded reading, or {@code null} at the start of a trip.
	 */
	public boolean accepts(final @Nullable Fix fix, final @Nullable Reading last) {
		// The cheap rejections come first. Only a fix that reaches the jump test can count toward
		// a run.
		if (fix == null || !fix.reliable()) {
			return false;
		}
		@Nullable Double hdop = fix.hdop();
		if (hdop != null && hdop > MaximumHdop) {
			return false;
		}
		if (last != null) {
			var interval = Duration.between(last.time(), fix.time());
			// A negative interval, meaning a fix older than the last reading, is refused here too.
			// This also keeps zero out of the division below.
			if (interval.compareTo(MinimumInterval) < 0) {
				return false;
			}
			var metres = GreatCircle.distanceMetres(last.position(), fix.position());
			if (metres < MinimumMetres) {
				return false;
			}
			// Metres to nautical miles over hours. For example, 1852 m in 5 s is 1 nm in 1/720 h,
			// which is 720 knots.
			var knots = metres / Earth.MetresPerNauticalMile / (interval.toMillis() / 3_600_000.0);
			if (knots > MaximumKnots && !fix.simulated() && interval.compareTo(Trip.Gap) <= 0
						&& ++jumpsInARow < JumpsBeforeAccepting) {
				return false;
			}
		}
		// Any accepted fix ends a run. A fix refused for interval or distance leaves the count
		// unchanged.
		jumpsInARow = 0;
		return true;
	}

}
