package org.renriria.nogaos.experimental.app.trig;

/**
 * A slope of {@code length} leaning {@code angle} degrees off the ground: a width of length*cos(A) along
 * the ground and a height of length*sin(A) up.
 */
public record Slope(int angle, int length) {
    /** The length the per-hundred rule is stated for. */
    public static final int HUNDRED = 100;

    /** Rounded to a whole number for display. */
    public int rise() {
        // Each side is rounded on its own. At 30 degrees and length 100 the rise is 50 and the run
        // is 87.
        return (int) Math.round(length * sine());
    }

    public int run() {
        return (int) Math.round(length * cosine());
    }

    /** The rise for a length of a hundred. */
    public int perHundred() {
        // Rounded from the sine directly, so it does not depend on this slope's own length.
        return (int) Math.round(HUNDRED * sine());
    }

    public double sine() {
        return Math.sin(Math.toRadians(angle));
    }

    public double cosine() {
        return Math.cos(Math.toRadians(angle));
    }
}
