package org.renriria.nogaos.experimental.app.navigation.geo;

/**
 * Great-circle figures on a sphere of the {@link Earth#MeanRadiusMetres mean radius}.
 * <p>
 * Distances use the haversine form, which stays accurate for the short legs of coastal
 * navigation; bearings are degrees true in [0, 360).
 */
public final class GreatCircle {

  private GreatCircle() {
  }

  /** The distance between two positions along the great circle, in metres. */
  public static double distanceMetres(final Position from, final Position to) {
    final var lat1 = Math.toRadians(from.latitude());
    final var lat2 = Math.toRadians(to.latitude());
    final var dLat = lat2 - lat1;
    final var dLon = Math.toRadians(to.longitude() - from.longitude());
    final var h = Math.sin(dLat / 2d) * Math.sin(dLat / 2d)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2d) * Math.sin(dLon / 2d);
    // The clamp keeps rounding from pushing the root past one for antipodal points.
    return 2d * Earth.MeanRadiusMetres * Math.asin(Math.sqrt(Math.min(1d, h)));
  }

  /** The same distance in nautical miles. */
  public static double distanceNm(final Position from, final Position to) {
    return distanceMetres(from, to) / Earth.MetresPerNauticalMile;
  }

  /** The initial course from one position toward the other, degrees true in [0, 360); 0 for the same point. */
  public static double initialBearing(final Position from, final Position to) {
    final var lat1 = Math.toRadians(from.latitude());
    final var lat2 = Math.toRadians(to.latitude());
    final var dLon = Math.toRadians(to.longitude() - from.longitude());
    final var y = Math.sin(dLon) * Math.cos(lat2);
    final var x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
    // atan2(0, 0) is 0, so identical points answer north.
    return Earth.normaliseBearing(Math.toDegrees(Math.atan2(y, x)));
  }
}
