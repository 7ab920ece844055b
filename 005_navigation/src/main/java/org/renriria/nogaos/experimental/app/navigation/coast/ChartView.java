package org.renriria.nogaos.experimental.app.navigation.coast;

import org.renriria.nogaos.experimental.app.navigation.geo.Earth;
import org.renriria.nogaos.experimental.app.navigation.geo.GeoBounds;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;

/// The viewport: what part of the Mercator plane is on the screen, and at what zoom.
///
/// The centre is kept as longitude in radians and Mercator y; the zoom is in pixels per
/// radian, clamped between {@link #MinPixelsPerRadian} and {@link #MaxPixelsPerRadian}.
/// North is up.
///
/// @see Mercator
public final class ChartView
{
    /// The widest zoom.
    public static final double MinPixelsPerRadian = 500.0;

    /// The deepest zoom.
    public static final double MaxPixelsPerRadian = 1.2e7;

    private int width;
    private int height;
    private double centreX;
    private double centreY;
    private double pixelsPerRadian;

    public ChartView(final int width, final int height, final Position centre, final double pixelsPerRadian)
    {
        setSize(width, height);
        centreOn(centre);
        this.pixelsPerRadian = clampScale(pixelsPerRadian);
    }

    public void setSize(final int width, final int height)
    {
        // Never below one pixel, so the half-sizes and the fit below never work on an empty
        // viewport.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public int width()
    {
        return width;
    }

    public int height()
    {
        return height;
    }

    public double pixelsPerRadian()
    {
        return pixelsPerRadian;
    }

    /// Puts the position in the middle of the viewport, keeping the zoom.
    public void centreOn(final Position position)
    {
        this.centreX = Math.toRadians(position.longitude());
        this.centreY = Mercator.y(position.latitude());
    }

    /// The screen column of a longitude.
    public double screenX(final double longitude)
    {
        // Longitude maps linearly with no wrap, so the same spot a full turn east lies 2π times
        // the scale further right.
        return width / 2.0 + (Math.toRadians(longitude) - centreX) * pixelsPerRadian;
    }

    /// The screen row of a Mercator y.
    public double screenY(final double mercatorY)
    {
        // Subtracted because screen rows grow downward while Mercator y grows north.
        return height / 2.0 - (mercatorY - centreY) * pixelsPerRadian;
    }

    /// The screen row of a latitude.
    public double screenYOfLatitude(final double latitude)
    {
        return screenY(Mercator.y(latitude));
    }

    /// The position under a screen pixel.
    public Position position(final double screenX, final double screenY)
    {
        // The exact inverse of screenX and screenY.
        final double longitude = Math.toDegrees(centreX + (screenX - width / 2.0) / pixelsPerRadian);
        final double latitude = Mercator.latitude(centreY - (screenY - height / 2.0) / pixelsPerRadian);
        // The latitude is clamped to the valid range.
        return new Position(Math.max(-90.0, Math.min(90.0, latitude)), longitude);
    }

    /// Moves the view by a drag, in screen pixels.
    public void panBy(final double dx, final double dy)
    {
        centreX -= dx / pixelsPerRadian;
        // The centre's latitude is held between 85° S and 85° N. Longitude is left unbounded, so
        // panning east keeps adding to it.
        centreY = Math.max(Mercator.y(-Mercator.MaxLatitude), Math.min(Mercator.y(Mercator.MaxLatitude), centreY + dy / pixelsPerRadian));
    }

    /// Multiplies the scale, keeping the spot under the given screen pixel fixed — the
    /// wheel-zoom convention, where the pointer is the anchor.
    public void zoomAt(final double factor, final double screenX, final double screenY)
    {
        // The plane point under the pixel is taken before the scale changes.
        final double x = centreX + (screenX - width / 2.0) / pixelsPerRadian;
        final double y = centreY - (screenY - height / 2.0) / pixelsPerRadian;
        pixelsPerRadian = clampScale(pixelsPerRadian * factor);
        // Solved with the clamped scale, so the anchor stays fixed even when the clamp cuts the
        // factor short.
        centreX = x - (screenX - width / 2.0) / pixelsPerRadian;
        centreY = y + (screenY - height / 2.0) / pixelsPerRadian;
    }

    /// Fits a bounding box into the viewport, centred, with a margin.
    ///
    /// @param bounds   what must be visible
    /// @param margin   the margin on each side, in pixels
    public void fit(final GeoBounds bounds, final int margin)
    {
        final double west = Math.toRadians(bounds.west());
        final double east = Math.toRadians(bounds.east());
        final double south = Mercator.y(bounds.south());
        final double north = Mercator.y(bounds.north());
        centreX = (west + east) / 2.0;
        centreY = (south + north) / 2.0;
        // A margin wider than half the viewport leaves one usable pixel, not zero or a negative
        // width.
        final double usableWidth = Math.max(1, width - 2 * margin);
        final double usableHeight = Math.max(1, height - 2 * margin);
        // The floor keeps a degenerate box (one position, or a meridian) out of a division
        // by zero.
        final double spanX = Math.max(east - west, 1e-7);
        final double spanY = Math.max(north - south, 1e-7);
        // The smaller of the two scales, so the box fits both ways; the other axis shows extra
        // room.
        pixelsPerRadian = clampScale(Math.min(usableWidth / spanX, usableHeight / spanY));
    }

    /// What is currently on the screen, as a box — the pre-filter for drawing.
    ///
    /// The east edge never falls below the west edge.
    public GeoBounds visibleBounds()
    {
        final var topLeft = position(0, 0);
        final var bottomRight = position(width, height);
        // The bottom-right corner gives the south edge and the top-left corner gives the north
        // edge. Longitude is not wrapped, so max only guards the east edge.
        return new GeoBounds(bottomRight.latitude(), topLeft.longitude(), topLeft.latitude(),
                Math.max(topLeft.longitude(), bottomRight.longitude()));
    }

    /// The distance across one on-screen pixel at the view's centre, in nautical miles —
    /// what the scale bar measures.
    public double nauticalMilesPerPixel()
    {
        // Mercator stretches by 1/cos(latitude), so a pixel covers less ground away from the
        // equator. At the equator, a scale of about 3440 pixels per radian is one mile per pixel;
        // at 60° it is half a mile.
        final double latitude = Math.toRadians(Mercator.latitude(centreY));
        return Math.cos(latitude) / pixelsPerRadian * Earth.MeanRadiusNauticalMiles;
    }

    private static double clampScale(final double pixelsPerRadian)
    {
        return Math.max(MinPixelsPerRadian, Math.min(MaxPixelsPerRadian, pixelsPerRadian));
    }
}
