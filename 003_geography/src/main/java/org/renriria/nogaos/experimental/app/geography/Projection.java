package org.renriria.nogaos.experimental.app.geography;

/// How a map gets onto a flat screen.
///
/// Both projections used are equal-area, so a country keeps its true size relative to the
/// others wherever it is.
///
/// * A map wider than [#WORLD_SPAN] degrees of longitude uses the Equal Earth projection.
/// * A smaller map uses a Lambert azimuthal equal-area projection centred on the middle of
///   the map.
public final class Projection {

    /// From which width on, in degrees of longitude, the view counts as the world.
    private static final double WORLD_SPAN = 150;

    /// The coefficients of the Equal Earth projection.
    private static final double A1 = 1.340264;
    private static final double A2 = -0.081106;
    private static final double A3 = 0.000893;
    private static final double A4 = 0.003796;
    private static final double M = Math.sqrt(3) / 2;

    private final boolean world;
    private final double lon0;
    private final double sinLat0;
    private final double cosLat0;

    private Projection(final boolean world, final double lon0, final double lat0) {
        this.world = world;
        this.lon0 = Math.toRadians(lon0);
        this.sinLat0 = Math.sin(Math.toRadians(lat0));
        this.cosLat0 = Math.cos(Math.toRadians(lat0));
    }

    /// The projection for a map covering the given box, in degrees.
    public static Projection covering(final double west, final double south, final double east, final double north) {
        // Exactly 150° is not counted as world.
        if (east - west > WORLD_SPAN) {
            // The world projection ignores the box and is always centred on longitude 0 and the
            // equator.
            return new Projection(true, 0, 0);
        }
        // Centred on the middle of the box in degrees.
        return new Projection(false, (west + east) / 2, (south + north) / 2);
    }

    public boolean isWorld() {
        return world;
    }

    /// The projected (x, y) coordinates from longitude and latitude in degrees.
    /// * x grows to the right (east),
    /// * y grows downwards (south), as on a screen
    public double[] project(final double lonDegrees, final double latDegrees) {
        final var lon = Math.toRadians(lonDegrees);
        // Latitudes beyond the poles are clamped to them.
        final var lat = Math.toRadians(Math.max(-90, Math.min(90, latDegrees)));
        return world ? equalEarth(lon, lat) : azimuthal(lon, lat);
    }

    /// The Equal Earth projection, with y turned downwards.
    private static double[] equalEarth(final double lon, final double lat) {
        // An auxiliary angle of the latitude; for lat 0 it is 0, so y is 0 at the equator.
        final var theta = Math.asin(M * Math.sin(lat));
        final var t2 = theta * theta;
        final var t6 = t2 * t2 * t2;
        final var x = lon * Math.cos(theta) / (M * (A1 + 3 * A2 * t2 + t6 * (7 * A3 + 9 * A4 * t2)));
        final var y = theta * (A1 + A2 * t2 + t6 * (A3 + A4 * t2));
        // Negated so north is up when screen y grows downwards.
        return new double[] {x, -y};
    }

    /// The Lambert azimuthal equal-area projection around the centre of the map, with y
    /// turned downwards.
    private double[] azimuthal(final double lon, final double lat) {
        final var sinLat = Math.sin(lat);
        final var cosLat = Math.cos(lat);
        final var dLon = lon - lon0;
        // Equals 2 at the centre and falls to 0 at its antipode.
        final var depth = 1 + sinLat0 * sinLat + cosLat0 * cosLat * Math.cos(dLon);
        // The floor keeps k finite at the antipode. At the centre depth is 2, so k is 1 and the
        // point is (0, 0).
        final var k = Math.sqrt(2 / Math.max(1e-9, depth));
        return new double[] {
            k * cosLat * Math.sin(dLon),
            -k * (cosLat0 * sinLat - sinLat0 * cosLat * Math.cos(dLon)),
        };
    }
}
