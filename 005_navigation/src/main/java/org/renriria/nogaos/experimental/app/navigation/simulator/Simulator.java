package org.renriria.nogaos.experimental.app.navigation.simulator;

import java.time.Duration;
import java.time.Instant;

import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.fix.FixQuality;
import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * A stand-in receiver driven by hand.
 *
 * <p>It reports the last placed position; course and speed are derived from successive placements
 * against the simulated clock. A simulated sky is perfect: every fix is autonomous, with eight
 * satellites and an HDOP of one.
 */
public final class Simulator {

  private @Nullable Position position;

  private @Nullable Double courseTrue;

  private @Nullable Double speedKnots;

  /** When {@link #position} was set, against {@link #time}. */
  private @Nullable Instant placedAt;

  private Instant time;

  public Simulator(final Instant startTime) {
    this.time = startTime;
  }

  public @Nullable Position position() {
    return position;
  }

  /** The held course; {@code null} until the point has been moved somewhere. */
  public @Nullable Double courseTrue() {
    return courseTrue;
  }

  /** The speed; {@code null} until the point has been moved after some simulated time. */
  public @Nullable Double speedKnots() {
    return speedKnots;
  }

  /**
   * Places (or re-places) the point. A second placement derives course from the bearing travelled
   * and speed from the distance over the simulated time between the two.
   */
  public void setPosition(final Position at) {
    var before = position;
    var then = placedAt;
    // Re-placing at the same point keeps the earlier course rather than taking a bearing between
    // identical points.
    if (before != null && !before.equals(at)) {
      courseTrue = GreatCircle.initialBearing(before, at);
    }
    // Elapsed time is the simulated clock, not the wall clock: two placements with no step between
    // leave the speed as it was.
    if (before != null && then != null) {
      var millis = Duration.between(then, time).toMillis();
      if (millis > 0) {
        // For example, 1 nm over 360,000 ms is 1 / 0.1 h, 10 knots.
        speedKnots = GreatCircle.distanceNm(before, at) / (millis / 3_600_000.0);
      }
    }
    position = at;
    placedAt = time;
  }

  /** Advances the simulated clock and reports a fix at the placed position, if any. */
  public @Nullable Fix step(final Duration elapsed) {
    // The clock moves first, so the fix carries the new time. Speed and course stay as last
    // derived, even while the point stays put.
    time = time.plus(elapsed);
    var at = position;
    if (at == null) {
      return null;
    }
    return new Fix(
        time,
        at,
        speedKnots,
        courseTrue,
        0.0,
        FixQuality.Autonomous,
        8,
        1.0,
        FixSource.Simulator);
  }
}
