package org.renriria.nogaos.experimental.app.space;

import java.awt.Color;
import java.util.List;

/**
 * Facts about each planet shown in the Planets lesson: relative width, length of day and year,
 * how long sunlight takes to reach it, and the colour it is drawn in.
 */
public enum Planet {

    /**
     * Declaration order is nearest the Sun first; FROM_THE_SUN and the lesson's picker index by
     * it. Widths are relative to the Earth's 1.0.
     */
    MERCURY("mercury", 0.40, 1407.6, 88, 3.2, new Color(0xa9a49e)),
    VENUS("venus", 0.95, 5832.5, 224.7, 6.0, new Color(0xe8cc8a)),
    EARTH("earth", 1.0, 23.93, 365.25, 8.3, SpaceColors.SEA),
    MARS("mars", 0.50, 24.62, 687, 12.7, new Color(0xd86a3c)),
    JUPITER("jupiter", 11.0, 9.93, 4333, 43.3, new Color(0xd9ae82)),
    SATURN("saturn", 9.4, 10.66, 10759, 79.7, new Color(0xe6cb7e)),
    URANUS("uranus", 4.0, 17.24, 30687, 159.7, new Color(0x9fe0e6)),
    NEPTUNE("neptune", 3.9, 16.11, 60190, 249.9, new Color(0x4c74e0));

    /** The planets in order, nearest the Sun first. */
    public static final List<Planet> FROM_THE_SUN = List.of(values());

    private static final double DAYS_PER_YEAR = 365.25;
    private static final int HOURS_PER_DAY = 24;
    private static final int MINUTES_PER_HOUR = 60;

    private final String key;
    private final double width;
    private final double dayHours;
    private final double yearDays;
    private final double lightMinutes;
    private final Color color;

    Planet(final String key, final double width, final double dayHours, final double yearDays,
            final double lightMinutes, final Color color) {
        this.key = key;
        this.width = width;
        this.dayHours = dayHours;
        this.yearDays = yearDays;
        this.lightMinutes = lightMinutes;
        this.color = color;
    }

    public String key() {
        return key;
    }

    public double width() {
        return width;
    }

    public Color color() {
        return color;
    }

    // The next three say how long, rounded to whole units of the unit that reads best.

    public Span day() {
        final var hours = Math.round(dayHours);
        // Under 48 hours the day reads in hours, else in days: the Earth's 23.93 gives 24 hours,
        // Mercury's 1407.6 gives 59 days.
        return hours < 2 * HOURS_PER_DAY ? new Span(Span.Unit.HOURS, (int) hours, 0)
                : new Span(Span.Unit.DAYS, (int) Math.round(dayHours / HOURS_PER_DAY), 0);
    }

    public Span year() {
        // Under 730.5 days the year reads in days: Mars gives 687 days, Jupiter's 4333 / 365.25 =
        // 11.86 gives 12 years.
        return yearDays < 2 * DAYS_PER_YEAR ? new Span(Span.Unit.DAYS, (int) Math.round(yearDays), 0)
                : new Span(Span.Unit.YEARS, (int) Math.round(yearDays / DAYS_PER_YEAR), 0);
    }

    public Span sunlight() {
        // Rounded before splitting, so Neptune's 249.9 becomes 250, then 4 hours 10 minutes; the
        // Earth's 8.3 gives 8 minutes.
        final var minutes = (int) Math.round(lightMinutes);
        return minutes < MINUTES_PER_HOUR ? new Span(Span.Unit.MINUTES, minutes, 0)
                : new Span(Span.Unit.HOURS, minutes / MINUTES_PER_HOUR, minutes % MINUTES_PER_HOUR);
    }

    /**
     * An amount of time in the unit it reads best in.
     *
     * @param minutes
     *         leftover minutes when the unit is hours; otherwise zero.
     */
    public record Span(Span.Unit unit, int amount, int minutes) {

        public enum Unit {
            MINUTES,
            HOURS,
            DAYS,
            YEARS
        }
    }
}
