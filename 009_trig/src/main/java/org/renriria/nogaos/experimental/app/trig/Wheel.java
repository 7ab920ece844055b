package org.renriria.nogaos.experimental.app.trig;

import java.util.Locale;

import org.renriria.nogaos.experimental.app.space.Turn;

/**
 * A point on a wheel of radius 100, turned by a dial: its height is the sine and its width the cosine, each a
 * signed length, so below the middle and left of it they count negative.
 *
 * <p>It holds no numbers of its own; every reading follows the dial as it is now.
 */
public final class Wheel {

    /** The wheel's radius, so the height and width run from -100 to 100. */
    public static final int RADIUS = 100;

    private final Dial dial;

    /**
     * @param dial the turn of the point, in degrees counter-clockwise from the right.
     */
    public Wheel(final Dial dial) {
        this.dial = dial;
    }

    /** @return the turn, in whole degrees. */
    public int angle() {
        return dial.value();
    }

    public double sine() {
        return Math.sin(Math.toRadians(angle()));
    }

    public double cosine() {
        return Math.cos(Math.toRadians(angle()));
    }

    /** @return how far the point is above the middle, rounded; negative below it. */
    public int height() {
        return (int) Math.round(RADIUS * sine());
    }

    /** @return how far the point is right of the middle, rounded; negative left of it. */
    public int width() {
        return (int) Math.round(RADIUS * cosine());
    }

    /**
     * The direction of a point from the middle, in degrees counter-clockwise from the right, in [0, 360).
     *
     * @param dx how far right of the middle.
     * @param dy how far below the middle - screen y grows downwards.
     * @return the angle a dial can follow.
     */
    public static double angleOf(final double dx, final double dy) {
        return Turn.angleOf(dx, dy);
    }

    /**
     * A number with two decimals and the language's decimal separator. A value that rounds to zero is written
     * without a sign, so cos 270, which is about -1.8e-16, reads 0.00.
     */
    public static String twoDecimals(final double value, final Locale locale) {
        // Rounded to whole hundredths first: a long 0 divides to a plain 0.0, never -0.0.
        return String.format(locale, "%.2f", Math.round(value * 100) / 100.0);
    }

    /** The number with its sign in front: "+40", "0", "\u221240". */
    public static String signed(final int value) {
        return value > 0 ? "+" + value : value < 0 ? "\u2212" + -value : "0";
    }
}
