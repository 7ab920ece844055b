/*
 * Holds a latitude/longitude rectangle whose constructor rejects inverted edges, builds one from
 * any two opposite corners, and tests positions and other rectangles against it with inclusive
 * comparisons.
 */
package org.renriria.nogaos.experimental.app.navigation.geo;

/**
 * An axis-aligned latitude/longitude window, containment and
 * intersection-testing only.
 */
public record GeoBounds(double south, double west, double north, double east) {

  public GeoBounds {
    // The negated form also rejects NaN edges, since every comparison with NaN is false; equal
    // edges pass, giving a line or a point, while west greater than east throws.
    if (!(south <= north && west <= east)) {
      throw new IllegalArgumentException(
          "empty bounds: " + south + "," + west + " to " + north + "," + east);
    }
  }

  public static GeoBounds of(final Position corner1, final Position corner2) {
    // Corner order does not matter: (10, 20) and (5, 30) give south 5, west 20, north 10, east 30.
    return new GeoBounds(
        Math.min(corner1.latitude(), corner2.latitude()),
        Math.min(corner1.longitude(), corner2.longitude()),
        Math.max(corner1.latitude(), corner2.latitude()),
        Math.max(corner1.longitude(), corner2.longitude()));
  }

  public boolean contains(final Position position) {
    return position.latitude() >= south && position.latitude() <= north
        && position.longitude() >= west && position.longitude() <= east;
  }

  /** Boundaries touching counts as intersecting. */
  public boolean intersects(final double otherSouth, final double otherWest,
                            final double otherNorth, final double otherEast) {
    // Ranges overlap when each starts no later than the other ends: 0 to 10 against 10 to 20
    // passes, sharing edge 10.
    return otherSouth <= north && otherNorth >= south
        && otherWest <= east && otherEast >= west;
  }

  public boolean intersects(final GeoBounds other) {
    return intersects(other.south, other.west, other.north, other.east);
  }
}
