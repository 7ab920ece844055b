package org.renriria.nogaos.experimental.app.navigation.geo;

import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * A voyage approximation toward a target. The ETA assumes the current
 * speed and course hold.
 */
public record Approach(
    /** Distance to the target, NM... */
    double distanceNm,
    /** ...and the direction in which it lies, degrees true. */
    double bearing,
    /** Velocity made good toward the target, knots: the closing speed along
     * the bearing. Absent without speed and course; negative when sailing
     * away (the target behind the beam). */
    @Nullable Double vmgKnots,
    /** Time to go at that closing speed. Absent when no speed is available,
     * when the closing speed is negligible, or no longer positive. */
    @Nullable Duration timeToGo,
    /** Absent whenever the time to go is. */
    @Nullable Instant eta) {

  /** Closing speeds below this are treated as "not approaching",
   * avoiding absurd ETAs. */
  public static final double MinimumClosingKnots = 0.2d;

  /**
   * The approach toward one position: distance/bearing always (we have a
   * position fix by definition), the voyage figures only when speed and
   * course exist AND the closing speed is meaningfully positive: a boat
   * stopped or sailing away yields no ETA instead of an absurd one.
   */
  public static Approach toward(final Position boat, final Position target,
                                @Nullable final Double knots,
                                @Nullable final Double cogTrue,
                                final Instant now) {
    final var distance = GreatCircle.distanceNm(boat, target);
    final var bearing = GreatCircle.initialBearing(boat, target);
    // With either figure missing, only distance and bearing are given.
    if (knots == null || cogTrue == null) {
      return new Approach(distance, bearing, null, null, null);
    }
    final var vmg = velocityMadeGood(knots, cogTrue, bearing);
    // This also catches a negative VMG. The VMG is still reported, and only time to go and ETA are
    // dropped. The floor keeps the division below away from zero.
    if (vmg < MinimumClosingKnots) {
      return new Approach(distance, bearing, vmg, null, null);
    }
    // Hours = distance / VMG, kept in whole seconds: 12 NM closing at 6 kn is 2 h, or 7200 s.
    final var timeToGo = Duration.ofSeconds(Math.round(distance / vmg * 3600));
    return new Approach(distance, bearing, vmg, timeToGo, now.plus(timeToGo));
  }

  /** VMG = SOG x cos(COG - bearing): the speed component along the
   * bearing, course and bearing in degrees. */
  public static double velocityMadeGood(final double knots, final double cogTrue,
                                        final double bearingTrue) {
    // Cosine is periodic and even, so the angle needs no normalising. COG 090 and bearing 030 at 6
    // kn give 6 x cos 60° = 3 kn.
    return knots * Math.cos(Math.toRadians(cogTrue - bearingTrue));
  }
}
