package org.renriria.nogaos.experimental.app.navigation.coast;

/**
 * The spherical Mercator projection used to turn latitude into a flat y-axis. It is
 * undefined at the poles, so latitude is clamped to ±{@value #MaxLatitude} to bound the
 * projection.
 */
public final class Mercator {

    /** Latitude clamp, in degrees — the projection diverges at the poles. */
    public static final double MaxLatitude = 85.0;

    private Mercator() {
    }

    /** Mercator y for a latitude in degrees (clamped to ±{@link #MaxLatitude}). */
    public static double y(final double latitudeDegrees) {
        // Clamping keeps tan finite. At 85° y is about 3.13.
        final double clamped = Math.max(-MaxLatitude, Math.min(MaxLatitude, latitudeDegrees));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    /** Latitude in degrees for a Mercator y. */
    public static double latitude(final double y) {
        // There is no clamp here, so |y| above about 3.13 gives latitudes beyond 85°.
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }

}
