package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * The multiply-accumulate the low passes rest on.
 *
 * <p>It relies on the doubled line: the window starting at {@code from}
 * is contiguous, so the loop is one linear scan. Four accumulators
 * break the single dependency chain; they sum in a different order
 * from a plain loop, which only affects rounding.</p>
 */
public final class Dot {
    private Dot() {
    }

    /** The dot product of the taps with the line, window starting at {@code from}. */
    public static float product(final float[] taps, final float[] line, final int from) {
        float a0 = 0;
        float a1 = 0;
        float a2 = 0;
        float a3 = 0;
        int n = taps.length;
        int k = 0;
        // Runs while four taps remain. The second loop takes the up to three left over; 31 taps
        // give seven rounds and three single steps.
        for (; k + 3 < n; k += 4) {
            a0 += taps[k] * line[from + k];
            a1 += taps[k + 1] * line[from + k + 1];
            a2 += taps[k + 2] * line[from + k + 2];
            a3 += taps[k + 3] * line[from + k + 3];
        }
        for (; k < n; k++) {
            a0 += taps[k] * line[from + k];
        }
        return a0 + a1 + (a2 + a3);
    }
}
