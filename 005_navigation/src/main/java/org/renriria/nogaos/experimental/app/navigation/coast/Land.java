package org.renriria.nogaos.experimental.app.navigation.coast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.renriria.nogaos.experimental.app.navigation.geo.GeoBounds;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;

/// The land under the chart, as a set of rings read from the app's own resource.
///
/// The file holds a clip box and a list of rings whose vertexes are scaled integers, the
/// first absolute and the rest as zigzag-encoded deltas.
///
/// @see LandRing
public final class Land
{
    private static final String Resource = "western-mediterranean-land.bin";

    private final List<LandRing> rings;

    public Land(final List<LandRing> rings)
    {
        this.rings = List.copyOf(rings);
    }

    /// The land shipped with the app.
    ///
    /// @throws IOException  when the resource is missing or damaged.
    public static Land westernMediterranean() throws IOException
    {
        // The resource is looked up next to this class. The try closes the stream; read itself
        // never closes what it is given.
        try (var stream = Land.class.getResourceAsStream(Resource))
        {
            if (stream == null)
            {
                throw new IOException("the land is missing from the app: " + Resource);
            }
            return read(stream);
        }
    }

    /// Reads a land file.
    public static Land read(final InputStream stream) throws IOException
    {
        final var in = new DataInputStream(new BufferedInputStream(stream));
        final byte[] magic = new byte[4];
        in.readFully(magic);
        // The first four bytes must be the ASCII "NGL1".
        if (magic[0] != 'N' || magic[1] != 'G' || magic[2] != 'L' || magic[3] != '1')
        {
            throw new IOException("not a land file");
        }
        // Header order: scale, then the clip box as west, south, east, north, then the ring count,
        // all big-endian ints.
        final int scale = in.readInt();
        final double clipWest = (double) in.readInt() / scale;
        final double clipSouth = (double) in.readInt() / scale;
        final double clipEast = (double) in.readInt() / scale;
        final double clipNorth = (double) in.readInt() / scale;
        final int ringCount = in.readInt();
        // Checked only after the whole header is read; the cap keeps a damaged count from
        // reserving a huge list.
        if (scale <= 0 || ringCount < 0 || ringCount > 1_000_000)
        {
            throw new IOException("a damaged land file");
        }
        final var rings = new ArrayList<LandRing>(ringCount);
        for (int index = 0; index < ringCount; index++)
        {
            final int vertexCount = in.readInt();
            // Fewer than three vertexes would fail in LandRing, and the upper cap limits the
            // arrays allocated from an untrusted count.
            if (vertexCount < 3 || vertexCount > 10_000_000)
            {
                throw new IOException("a damaged land file");
            }
            final double[] longitudes = new double[vertexCount];
            final double[] latitudes = new double[vertexCount];
            // The first vertex is a plain 32-bit int; the rest add zigzag deltas to it,
            // accumulated in a long.
            long longitude = in.readInt();
            long latitude = in.readInt();
            longitudes[0] = (double) longitude / scale;
            latitudes[0] = (double) latitude / scale;
            for (int step = 1; step < vertexCount; step++)
            {
                longitude += zigzag(in);
                latitude += zigzag(in);
                longitudes[step] = (double) longitude / scale;
                latitudes[step] = (double) latitude / scale;
            }
            // Every ring gets the same file-wide clip box. Clip box and vertexes both come from
            // int divided by scale, so equal ints compare exactly equal in LandRing.
            rings.add(new LandRing(longitudes, latitudes, clipSouth, clipWest, clipNorth, clipEast));
        }
        return new Land(rings);
    }

    public List<LandRing> rings()
    {
        return rings;
    }

    /// Every ring whose box meets the view.
    ///
    /// @param view     what is on the screen
    /// @param visitor  called for each ring worth drawing
    public void forEachVisible(final GeoBounds view, final Consumer<LandRing> visitor)
    {
        for (final var ring : rings)
        {
            // A bounding-box cull only; a ring that passes may still lie off screen.
            if (view.intersects(ring.south(), ring.west(), ring.north(), ring.east()))
            {
                visitor.accept(ring);
            }
        }
    }

    /// Whether the position is on land: a non-zero winding number summed over all rings.
    public boolean isLand(final Position position)
    {
        final double mercatorY = Mercator.y(position.latitude());
        int winding = 0;
        for (final var ring : rings)
        {
            winding += ring.winding(position.longitude(), mercatorY);
        }
        // The windings are summed across rings before the test, so rings winding opposite ways
        // over the same spot cancel, which can cut holes.
        return winding != 0;
    }

    /// Reads one zigzag-encoded variable-length integer.
    private static long zigzag(final DataInputStream in) throws IOException
    {
        long value = 0;
        int shift = 0;
        for (;;)
        {
            // The bytes are 7 bits each, low group first, and the high bit means another byte
            // follows.
            final int b = in.read();
            if (b < 0)
            {
                throw new EOFException("a truncated land file");
            }
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0)
            {
                // Zigzag maps 0, 1, 2, 3 to 0, -1, 1, -2.
                return (value >>> 1) ^ -(value & 1);
            }
            shift += 7;
            // More than ten bytes cannot fit in a long.
            if (shift > 63)
            {
                throw new IOException("a damaged land file");
            }
        }
    }
}
