package org.renriria.nogaos.experimental.app.navigation.geo;

/**
 * A position on the sphere, in degrees.
 * <p>
 * Latitude in [-90, 90]; longitude canonicalised to [-180, 180).
 */
public record Position(double latitude, double longitude) {

  public Position {
    // Negated so that NaN is rejected as well.
    if (!(latitude >= -90d && latitude <= 90d)) {
      throw new IllegalArgumentException("latitude out of range: " + latitude);
    }
    if (!Double.isFinite(longitude)) {
      throw new IllegalArgumentException("longitude not finite: " + longitude);
    }
    if (longitude < -180d || longitude >= 180d) {
      // Wraps into [-180, 180): 180 becomes -180 and 190 becomes -170. In-range values pass
      // untouched.
      longitude = (((longitude + 180d) % 360d) + 360d) % 360d - 180d;
    }
  }
}
