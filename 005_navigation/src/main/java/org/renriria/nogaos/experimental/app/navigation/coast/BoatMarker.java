package org.renriria.nogaos.experimental.app.navigation.coast;

import org.jspecify.annotations.Nullable;

/// What the boat mark on the chart shows, decided before it is drawn.
///
/// An arrow points along the course, and is left out when the course cannot be trusted:
/// below a minimum speed only the position is honest.
public final class BoatMarker
{
    /// The speed below which the heading is noise, in knots.
    public static final double MinKnots = 0.5;

    /// The fore-and-aft length of the arrow, in pixels.
    public static final double Length = 22.0;

    /// The width of the arrow, in pixels.
    public static final double Width = 13.0;

    /// How deep the rear cuts in, in pixels, out of the {@link #Length}.
    public static final double Notch = 5.0;

    /// The radius of the fix dot, in pixels.
    public static final double DotRadius = 7.0;

    /**
     * Only static members; never instantiated.
     */
    private BoatMarker()
    {
    }

    /// The course the arrow is drawn at, in degrees true.
    ///
    /// Absent means no arrow at all. A real fix must also be moving at least
    /// {@link #MinKnots}.
    ///
    /// @param courseTrue  the reported course, {@code null} when there is none
    /// @param simulated   whether the fix is simulated; its course is used at any speed
    public static @Nullable Double heading(final @Nullable Double speedKnots, final @Nullable Double courseTrue,
            final boolean simulated)
    {
        // A NaN or infinite course never gets an arrow, even when simulated.
        if (courseTrue == null || !Double.isFinite(courseTrue))
        {
            return null;
        }
        // A real fix with no speed at all gets no arrow. Exactly MinKnots is enough.
        if (simulated || (speedKnots != null && speedKnots >= MinKnots))
        {
            return courseTrue;
        }
        return null;
    }

    /// The arrow outline at the given heading, one x,y pair per vertex, relative to the fix.
    ///
    /// A closed concave outline: nose, right wing, rear notch, left wing.
    ///
    /// @param courseTrue  the heading, in degrees true
    public static double[] arrow(final double courseTrue)
    {
        // Before rotation the nose is at (0, -11), the wings at (±6.5, 11) and the notch at (0,
        // 6), so the fix sits midway along the arrow.
        final double half = Length / 2;
        final double halfWidth = Width / 2;
        // [dx, dy] before rotation — dy runs down the screen, so the nose points up.
        final double[] local = {
                0, -half,
                halfWidth, half,
                0, half - Notch,
                -halfWidth, half,
        };
        final double course = Math.toRadians(courseTrue);
        final double cosine = Math.cos(course);
        final double sine = Math.sin(course);
        final double[] rotated = new double[local.length];
        for (int index = 0; index < local.length; index += 2)
        {
            final double dx = local[index];
            final double dy = local[index + 1];
            // A clockwise turn in screen coordinates, where y points down.
            rotated[index] = dx * cosine - dy * sine;
            rotated[index + 1] = dx * sine + dy * cosine;
        }
        return rotated;
    }
}
