package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Undoes the pre-emphasis applied before FM modulation: a one-pole
 * low-pass with the given time constant.
 */
public final class Deemphasis {
    /** The European time constant, 50 us. */
    public static final double Europe = 50e-6;

    private final float alpha;
    private float y;

    /**
     * @param tauSeconds the time constant.
     * @param rateHz     sampling frequency.
     */
    public Deemphasis(final double tauSeconds, final double rateHz) {
        // Example: 50 us at 48 kHz gives rate times tau of 2.4, so alpha is 1 - exp(-1/2.4), about
        // 0.34.
        this.alpha = (float) (1 - Math.exp(-1 / (rateHz * tauSeconds)));
    }

    /** Filters in place. */
    public void process(final float[] samples, final int count) {
        float last = y;
        for (int n = 0; n < count; n++) {
            last += alpha * (samples[n] - last);
            samples[n] = last;
        }
        y = last;
    }
}
