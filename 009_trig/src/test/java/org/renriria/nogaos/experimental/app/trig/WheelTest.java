/*
 * Checks Wheel's static formatting and angle helpers, and the integer readings it gives for a Dial
 * built at each angle. The expected readings match 100 times the sine and the cosine, rounded, so
 * 45 degrees gives 71 for both. Each test builds its own inputs and shares no state.
 */
package org.renriria.nogaos.experimental.app.trig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class WheelTest {

    /**
     * A fresh Wheel for each angle keeps readings independent. The array order (angle, height,
     * width) matches the expected arrays.
     */
    private static int[] read(final int angle) {
        Wheel wheel = new Wheel(new Dial(0, 360, angle, 15));
        return new int[] { wheel.angle(), wheel.height(), wheel.width() };
    }

    @Test
    void signsFollowTheQuarterAndTheBordersAreZero() {
        assertArrayEquals(new int[] { 45, 71, 71 }, read(45));
        assertArrayEquals(new int[] { 135, 71, -71 }, read(135));
        assertArrayEquals(new int[] { 225, -71, -71 }, read(225));
        assertArrayEquals(new int[] { 315, -71, 71 }, read(315));
        // On the axes, the reading that should vanish must come out exactly 0 while the other is
        // 100 or -100.
        assertArrayEquals(new int[] { 90, 100, 0 }, read(90));
        assertArrayEquals(new int[] { 180, 0, -100 }, read(180));
        assertArrayEquals(new int[] { 270, -100, 0 }, read(270));
        assertArrayEquals(new int[] { 360, 0, 100 }, read(360));
    }

    @Test
    void twoDecimalsNeverWritesMinusZero() {
        // In doubles, cos 270° is a tiny negative value, about -1.8e-16, which plain %.2f
        // formatting shows as -0.00.
        assertEquals("0.00", Wheel.twoDecimals(Math.cos(Math.toRadians(270)), Locale.ENGLISH));
        assertEquals("0.00", Wheel.twoDecimals(-0.004, Locale.ENGLISH));
        // -0.006 rounds to -0.01, so the sign stays once a non-zero digit shows.
        assertEquals("-0.01", Wheel.twoDecimals(-0.006, Locale.ENGLISH));
        assertEquals("-0.50", Wheel.twoDecimals(-0.5, Locale.ENGLISH));
        assertEquals("0,87", Wheel.twoDecimals(Math.sin(Math.toRadians(60)), Locale.of("es")));
    }

    @Test
    void signedWritesTheSignOfNonZeroNumbers() {
        assertEquals("+40", Wheel.signed(40));
        assertEquals("0", Wheel.signed(0));
        // The minus sign expected here is U+2212, not the ASCII hyphen.
        assertEquals("\u221240", Wheel.signed(-40));
    }

    @Test
    void angleOfCountsCounterClockwiseFromTheRightWithYDown() {
        assertEquals(0, Wheel.angleOf(5, 0), 1e-9);
        // Screen y grows downward, so (0, -5) lies above the centre at 90°, and (5, 5) lies below
        // and to the right at 315°.
        assertEquals(90, Wheel.angleOf(0, -5), 1e-9);
        assertEquals(180, Wheel.angleOf(-5, 0), 1e-9);
        assertEquals(270, Wheel.angleOf(0, 5), 1e-9);
        assertEquals(315, Wheel.angleOf(5, 5), 1e-9);
    }
}
