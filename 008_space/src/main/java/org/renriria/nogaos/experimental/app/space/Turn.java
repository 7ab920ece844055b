package org.renriria.nogaos.experimental.app.space;

/// An angle in whole degrees, kept within one full turn.
public final class Turn
{
    public static final int FULL_TURN = 360;

    private final int bigStep;

    private int angle;

    public Turn(final int angle, final int bigStep)
    {
        this.angle = wrap(angle);
        this.bigStep = bigStep;
    }

    public int angle()
    {
        return angle;
    }

    public void set(final double degrees)
    {
        // Rounds first, then wraps, so 359.6 becomes 0.
        angle = wrap((int) Math.round(degrees));
    }

    public void turnBy(final int degrees)
    {
        angle = wrap(angle + degrees);
    }

    /// One notch, or the larger jump, turning this way or that.
    public void step(final boolean forward, final boolean big)
    {
        turnBy((forward ? 1 : -1) * (big ? bigStep : 1));
    }

    public static int wrap(final int degrees)
    {
        // floorMod keeps negatives in 0..359: -10 gives 350 and 370 gives 10.
        return Math.floorMod(degrees, FULL_TURN);
    }

    /// The angle of a point in degrees, counter-clockwise from the right, where the Y axis
    /// points down.
    public static double angleOf(final double dx, final double dy)
    {
        // dy is negated because screen Y grows downward. atan2 returns -180..180, which is moved
        // into 0..360. For example, a point straight above, (0, -1), gives 90.
        final double degrees = Math.toDegrees(Math.atan2(-dy, dx));
        return degrees < 0 ? degrees + FULL_TURN : degrees;
    }
}
