package org.renriria.nogaos.experimental.app.navigation.geo;

/**
 * WGS84-compatible Earth constants for the navigation application.
 * <p>
 * Nautical-mile helpers follow the international definition
 * (1 nm = 1852 m) so that distances displayed to a navigator match those
 * used throughout the maritime world.
 */
public final class Earth {

  /** IUGG mean Earth radius in metres, used by the great-circle maths. */
  public static final double MeanRadiusMetres = 6_371_008.8d;

  /** Metres in one nautical mile (international definition). */
  public static final double MetresPerNauticalMile = 1852d;

  /** Great-circle @ IUGG mean radius, expressed in nautical miles. */
  public static final double MeanRadiusNauticalMiles = MeanRadiusMetres / MetresPerNauticalMile;

  private Earth() {
  }

  /** Normalise a (possibly negative or > 360) bearing into the range [0, 360). */
  public static double normaliseBearing(final double degrees) {
    // Java's % keeps the dividend's sign: -30 gives -30, which is lifted to 330 below. 725 gives
    // 5.
    final var wrapped = degrees % 360d;
    // A tiny negative remainder plus 360 rounds to 360 itself.
    final var positive = wrapped < 0d ? wrapped + 360d : wrapped;
    return positive == 360d ? 0d : positive;
  }
}
