package org.renriria.nogaos.experimental.app.navigation.coast;

import java.util.Locale;

/**
 * Chooses a graticule spacing for a zoom level and labels its lines. Spacings are counted in
 * tenths of an arc minute and run from 0.1' up to 20 degrees.
 *
 * <p>Grid lines are addressed by an integer <em>index</em>; the degrees of a line are derived
 * from its index and the spacing.
 */
public final class LatLonGrid {

    /** Candidate spacings, in tenths of a minute, ascending (0.1' ... 20 deg). */
    private static final int[] StepsTenths = {1, 2, 5, 10, 20, 50, 100, 150, 300, 600, 1200, 3000, 6000, 12000};

    /** Tenths of a minute per whole degree (60 minutes of 10 tenths each). */
    private static final int TenthsPerDegree = 600;

    private LatLonGrid() {
    }

    /**
     * Returns the smallest spacing (in tenths of a minute) whose screen pitch is at least
     * {@code minPixels}, given the current {@code pixelsPerDegree}; the largest spacing when none is.
     */
    public static int stepTenths(final double pixelsPerDegree, final double minPixels) {
        for (final int step : StepsTenths) {
            // Screen pitch of a step is step / 600 × pixelsPerDegree. At 10 px per degree and
            // minPixels 20, step 600 (1°) gives 10 px and step 1200 (2°) gives 20 px, so 1200 is
            // chosen.
            if (step * pixelsPerDegree / TenthsPerDegree >= minPixels) {
                return step;
            }
        }
        // If even 20° is narrower than minPixels, the coarsest step is returned anyway, so lines
        // may be closer than asked.
        return StepsTenths[StepsTenths.length - 1];
    }

    /** The smallest line index whose degrees are at or above {@code degrees}. */
    public static long firstLine(final double degrees, final int stepTenths) {
        // Rounding up keeps the first line at or past the given edge. At 10.05° and step 50 (5'):
        // 10.05 × 600 / 50 = 120.6, giving index 121, which is 10.0833°.
        return (long) Math.ceil(degrees * TenthsPerDegree / stepTenths);
    }

    /** The degrees value of a line {@code index} at the given spacing. */
    public static double degrees(final long index, final int stepTenths) {
        return index * stepTenths / (double) TenthsPerDegree;
    }

    /** Label for latitude line {@code index} — compact, hemisphere only on off-equator lines. */
    public static String latitudeLabel(final long index, final int stepTenths) {
        // The product is taken as a long so large indexes do not overflow int arithmetic.
        final long tenths = index * stepTenths;
        return label(Math.abs(tenths), stepTenths, 2, tenths < 0 ? 'S' : 'N');
    }

    /** Label for longitude line {@code index} — compact, hemisphere only off the prime meridian. */
    public static String longitudeLabel(final long index, final int stepTenths) {
        final long tenths = index * stepTenths;
        return label(Math.abs(tenths), stepTenths, 3, tenths < 0 ? 'W' : 'E');
    }

    private static String label(final long tenths, final int stepTenths,
                                final int degreeDigits, final char hemisphere) {
        // Example: 7535 tenths is 12° with 335 tenths, which is 33.5'.
        final long degrees = tenths / TenthsPerDegree;
        final long minuteTenths = tenths % TenthsPerDegree;
        final String whole = String.format(Locale.ROOT, "%0" + degreeDigits + "d°", degrees);
        // Only the 0° line has no hemisphere letter.
        final String side = (degrees == 0 && minuteTenths == 0) ? "" : String.valueOf(hemisphere);
        // Whole-degree steps show degrees only, whole-minute steps drop the tenth ("12°15'N"), and
        // finer steps keep it ("12°33.5'N").
        if (stepTenths % TenthsPerDegree == 0) {
            return whole + side;
        }
        if (stepTenths % 10 == 0) {
            return whole + String.format(Locale.ROOT, "%02d'", minuteTenths / 10) + side;
        }
        return whole + String.format(Locale.ROOT, "%02d.%d'", minuteTenths / 10, minuteTenths % 10) + side;
    }

}
