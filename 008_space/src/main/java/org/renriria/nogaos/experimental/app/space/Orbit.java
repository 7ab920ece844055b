package org.renriria.nogaos.experimental.app.space;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

/**
 * Where the Earth is on its orbit, as a day of the year, and the season that follows from it.
 */
public final class Orbit {

    public static final int DAYS = 365;

    public static final int MONTHS = 12;

    /** Day of the year of the June solstice, counted from zero. */
    public static final int JUNE_SOLSTICE = 171;

    private static final int[] MONTH_STARTS = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304,
            334 };

    // Orbit angle at the June solstice.
    private static final double SOLSTICE_ANGLE = 180;

    // A lean at least this strong counts as leaning towards one side.
    private static final double LEANING = sqrt(0.5);

    private int day;

    private boolean snapping = true;

    public enum Season {
        SPRING,
        SUMMER,
        AUTUMN,
        WINTER;

        public Season opposite() {
            return switch (this) {
            case SPRING -> AUTUMN;
            case SUMMER -> WINTER;
            case AUTUMN -> SPRING;
            case WINTER -> SUMMER;
            };
        }
    }

    /** Which side of the Earth leans towards the Sun, if either. */
    public enum Lean {
        TOP,
        BOTTOM,
        NEITHER
    }

    public Orbit(final int day) {
        // floorMod keeps the day in 0..364 for any input, so -1 becomes 364.
        this.day = Math.floorMod(day, DAYS);
    }

    public int day() {
        return day;
    }

    public boolean snapping() {
        return snapping;
    }

    public void setSnapping(final boolean snapping) {
        this.snapping = snapping;
    }

    public void set(final double day) {
        // Round rather than truncate to the nearest day.
        final var rounded = Math.floorMod((int) Math.round(day), DAYS);
        // With snapping on, a drag can only land on the first day of a month.
        this.day = snapping ? nearestMonthStart(rounded) : rounded;
    }

    /**
     * Small steps are days unless snapping; big steps, and every step while snapping, move by
     * whole months.
     */
    public void step(final boolean forward, final boolean big) {
        if (!big && !snapping) {
            day = Math.floorMod(day + (forward ? 1 : -1), DAYS);
            return;
        }

        final var month = month();
        if (forward) {
            // Forward from December wraps to January's start.
            day = MONTH_STARTS[(month + 1) % MONTHS];
        } else {
            // Back to the start of this month first, and then the month before it.
            day = day == MONTH_STARTS[month]
                    ? MONTH_STARTS[Math.floorMod(month - 1, MONTHS)] : MONTH_STARTS[month];
        }
    }

    /** Moves to the nearest month start when snapping. */
    public void snapNow() {
        if (snapping) {
            day = nearestMonthStart(day);
        }
    }

    public int month() {
        return monthOf(day);
    }

    public double angle() {
        return angleOf(day);
    }

    /** Which way we lean towards the light, from -1 (the bottom) to 1 (the top). */
    public double lean() {
        // At the June solstice the angle is 180 and the cosine -1, giving a full lean of 1 towards
        // the top.
        return -cos(toRadians(angle()));
    }

    public Lean leaning() {
        final var lean = lean();
        return lean >= LEANING ? Lean.TOP : lean <= -LEANING ? Lean.BOTTOM : Lean.NEITHER;
    }

    /**
     * The northern side's season; the southern is its {@linkplain Season#opposite() opposite}.
     */
    public Season topSeason() {
        return switch (leaning()) {
        case TOP -> Season.SUMMER;
        case BOTTOM -> Season.WINTER;
        // Leaning neither way, the side of the orbit tells spring from autumn.
        case NEITHER -> sin(toRadians(angle())) > 0 ? Season.SPRING : Season.AUTUMN;
        };
    }

    public static int monthOf(final int day) {
        var month = MONTHS - 1;
        // Scans down from December; the day must be 0 or more, or the scan runs past January's
        // start of 0 and off the table.
        while (MONTH_STARTS[month] > day) {
            month--;
        }
        return month;
    }

    public static int monthStart(final int month) {
        return MONTH_STARTS[month];
    }

    /** Orbit angle in degrees for a day, turning evenly through the year. */
    public static double angleOf(final double day) {
        final var degrees = SOLSTICE_ANGLE + (day - JUNE_SOLSTICE) * 360 / DAYS;
        // Java's % keeps the sign of the left side, so adding 360 folds negatives into 0..360; day
        // 0 gives 180 - 171 * 360 / 365, about 11.3.
        return (degrees % 360 + 360) % 360;
    }

    public static double dayAt(final double degrees) {
        final var day = JUNE_SOLSTICE + (degrees - SOLSTICE_ANGLE) * DAYS / 360;
        // Inverse of angleOf, folded into 0..365 the same way; the result is fractional.
        return (day % DAYS + DAYS) % DAYS;
    }

    private static int nearestMonthStart(final int day) {
        var best = 0;
        // DAYS is more than any distance round the year (at most 182), so the first start always
        // replaces it.
        var bestDistance = DAYS;
        for (final var start : MONTH_STARTS) {
            // Distance is measured round the year, so day 364 is 1 day from January's start, not
            // 364. On a tie the earlier start stays.
            final var apart = Math.floorMod(day - start, DAYS);
            final var distance = Math.min(apart, DAYS - apart);
            if (distance < bestDistance) {
                best = start;
                bestDistance = distance;
            }
        }
        return best;
    }
}
