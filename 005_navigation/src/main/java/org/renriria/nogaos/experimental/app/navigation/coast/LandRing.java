package org.renriria.nogaos.experimental.app.navigation.coast;

/// One shape of land: a closed ring of vertexes, each kept with the Mercator y it is drawn at.
///
/// The Mercator y is computed once per vertex, so drawing needs no projection per frame.
///
/// Every edge also records whether it runs along real coast or along the clip box the land
/// was cut with.
public final class LandRing
{
    private final double[] longitudes;
    private final double[] mercatorYs;
    private final boolean[] shore;
    private final double south;
    private final double west;
    private final double north;
    private final double east;

    /// A ring of vertexes — the two arrays are parallel.
    ///
    /// An edge from one vertex to the next that lies on one side of the clip box is marked
    /// as not shore.
    ///
    /// @param longitudes longitude of every vertex.
    /// @param latitudes  latitude of every vertex, in lockstep with the longitudes.
    /// @param clipSouth  the south edge of the clip box.
    /// @param clipWest   the west edge of the clip box.
    /// @param clipNorth  the north edge of the clip box.
    /// @param clipEast   the east edge of the clip box.
    /// @throws IllegalArgumentException  for arrays of different lengths or fewer than three
    ///                                   vertexes.
    public LandRing(final double[] longitudes, final double[] latitudes,
            final double clipSouth, final double clipWest, final double clipNorth, final double clipEast)
    {
        if (longitudes.length != latitudes.length || longitudes.length < 3)
        {
            throw new IllegalArgumentException("a ring needs at least three points");
        }
        final int points = longitudes.length;
        // The longitudes are copied; the latitudes are not kept and are recovered from the
        // Mercator y.
        this.longitudes = longitudes.clone();
        this.mercatorYs = new double[points];
        this.shore = new boolean[points];
        double south = Double.MAX_VALUE;
        double west = Double.MAX_VALUE;
        double north = -Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        for (int index = 0; index < points; index++)
        {
            mercatorYs[index] = Mercator.y(latitudes[index]);
            south = Math.min(south, latitudes[index]);
            north = Math.max(north, latitudes[index]);
            west = Math.min(west, longitudes[index]);
            east = Math.max(east, longitudes[index]);
            // The modulo closes the ring: the last vertex's edge runs back to vertex 0.
            final int next = (index + 1) % points;
            // Exact equality is intended: only an edge with both ends on the same side of the box
            // counts as box, so a coast edge that merely touches the box stays shore.
            final boolean boxEdge = (longitudes[index] == clipWest && longitudes[next] == clipWest)
                    || (longitudes[index] == clipEast && longitudes[next] == clipEast)
                    || (latitudes[index] == clipSouth && latitudes[next] == clipSouth)
                    || (latitudes[index] == clipNorth && latitudes[next] == clipNorth);
            // Indexed by the edge's starting vertex.
            shore[index] = !boxEdge;
        }
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    public int size()
    {
        return longitudes.length;
    }

    /// The longitude of a vertex in degrees, east positive.
    public double longitude(final int index)
    {
        return longitudes[index];
    }

    /// The projected y of a vertex, straight from storage.
    public double mercatorY(final int index)
    {
        return mercatorYs[index];
    }

    /// The latitude of a vertex in degrees, back-projected.
    public double latitude(final int index)
    {
        // Recomputed from the stored y, so it may differ from the input latitude in the last bits.
        return Mercator.latitude(mercatorYs[index]);
    }

    /// Whether the edge from this vertex to the next lies on real coast rather than on the
    /// clip box.
    public boolean shore(final int index)
    {
        return shore[index];
    }

    public double south()
    {
        return south;
    }

    public double west()
    {
        return west;
    }

    public double north()
    {
        return north;
    }

    public double east()
    {
        return east;
    }

    /// The winding number of the point around this ring: zero outside it, non-zero inside it.
    ///
    /// @param longitude   the point, degrees
    /// @param mercatorY   the point, projected
    /// @return the winding number
    public int winding(final double longitude, final double mercatorY)
    {
        // A cheap box reject before the edge walk. The box's Mercator edges are projected again on
        // every call.
        if (longitude < west || longitude > east || mercatorY < Mercator.y(south) || mercatorY > Mercator.y(north))
        {
            return 0;
        }
        int winding = 0;
        final int points = longitudes.length;
        for (int index = 0; index < points; index++)
        {
            final int next = (index + 1) % points;
            final double fromX = longitudes[index];
            final double fromY = mercatorYs[index];
            final double toX = longitudes[next];
            final double toY = mercatorYs[next];
            // Half-open crossing rules: an upward edge counts when from ≤ y < to, and a downward
            // edge when to ≤ y < from. A vertex exactly at the point's y is counted once, not
            // twice.
            if (fromY <= mercatorY)
            {
                // An upward crossing with the point on its left adds one.
                if (toY > mercatorY && side(fromX, fromY, toX, toY, longitude, mercatorY) > 0)
                {
                    winding++;
                }
            }
            else if (toY <= mercatorY && side(fromX, fromY, toX, toY, longitude, mercatorY) < 0)
            {
                winding--;
            }
        }
        return winding;
    }

    /// Positive when the point is left of the edge running upward.
    private static double side(final double fromX, final double fromY, final double toX, final double toY,
            final double x, final double y)
    {
        // The cross product of the edge with the vector to the point. It is zero on the edge's
        // line, so a point exactly on an edge adds nothing.
        return (toX - fromX) * (y - fromY) - (x - fromX) * (toY - fromY);
    }
}
