package org.renriria.nogaos.experimental.app.space;

/**
 * What we call the Moon's shape, and how much of it is lit.
 */
public enum MoonPhase {
    NEW,
    CRESCENT,
    HALF,
    GIBBOUS,
    FULL;

    /**
     * The phase at the given angle from new.
     */
    public static MoonPhase of(final int angle) {
        int degrees = Turn.wrap(angle);
        // The distance from new going either way, 0..180. For example, 300 gives 60, which is
        // CRESCENT.
        int nearestNew = Math.min(degrees, Turn.FULL_TURN - degrees);
        // Five bands 45° wide, centred on 0, 45, 90, 135 and 180.
        if (nearestNew <= 22) {
            return NEW;
        } else if (nearestNew <= 67) {
            return CRESCENT;
        } else if (nearestNew <= 112) {
            return HALF;
        } else if (nearestNew <= 157) {
            return GIBBOUS;
        } else {
            return FULL;
        }
    }

    /**
     * The fraction of the Moon that is lit, 0 at new and 1 at full.
     */
    public static double litFraction(final int angle) {
        // Not wrapped, since cosine repeats every 360°. At 90° this gives 0.5.
        return (1 - Math.cos(Math.toRadians(angle))) / 2;
    }

    /**
     * True while the lit part is getting bigger.
     */
    public static boolean growing(final int angle) {
        int degrees = Turn.wrap(angle);
        // Exactly 0 and 180 count as not growing.
        return degrees > 0 && degrees < 180;
    }
}
