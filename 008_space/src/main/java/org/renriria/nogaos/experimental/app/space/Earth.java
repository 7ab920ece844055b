package org.renriria.nogaos.experimental.app.space;

import java.util.Locale;

/**
 * How the Earth's turn maps onto local time and daylight at the house: 4 minutes for 1 degree,
 * midday at angle 0, sunset around 90 degrees and sunrise around 270.
 */
public final class Earth {

    /** Minutes in a day. */
    public static final int MINUTES_PER_DAY = 1440;

    /**
     * 360 degrees × 4 = 1440, so one full turn is exactly one day.
     */
    public static final int MINUTES_PER_DEGREE = 4;

    /** Degrees either side of sunset and sunrise that still count as twilight. */
    private static final int TWILIGHT = 6;

    /** The clock label for every whole degree. */
    private static final String[] CLOCK_LABELS = clockLabels();

    private Earth() {}

    /** The local clock, in minutes past midnight. */
    public static int localMinutes(final int angle) {
        // Angle 0 is midday; each degree adds four minutes.
        return Math.floorMod(MINUTES_PER_DAY / 2 + Turn.wrap(angle) * MINUTES_PER_DEGREE,
                MINUTES_PER_DAY);
    }

    public static Light light(final int angle) {
        int degrees = Turn.wrap(angle);
        // The twilight bands are 84 to 96 and 264 to 276, both ends included.
        if (Math.abs(degrees - 90) <= TWILIGHT) {
            return Light.SUNSET;
        }
        if (Math.abs(degrees - 270) <= TWILIGHT) {
            return Light.SUNRISE;
        }
        // What is left of 90 to 270 is night; everything else is day.
        return degrees >= 90 && degrees <= 270 ? Light.NIGHT : Light.DAY;
    }

    /** The local clock in the style of a digital one: {@code 15:00}. */
    public static String clockLabel(final int angle) {
        // The array is indexed directly, so wrap must yield 0 to 359.
        return CLOCK_LABELS[Turn.wrap(angle)];
    }

    private static String[] clockLabels() {
        String[] labels = new String[Turn.FULL_TURN];
        for (int angle = 0; angle < labels.length; angle++) {
            int minutes = localMinutes(angle);
            // Hours are not zero-padded: "6:00", "14:00".
            labels[angle] = String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
        }
        return labels;
    }

    public enum Light {
        DAY,
        SUNSET,
        NIGHT,
        SUNRISE
    }
}
