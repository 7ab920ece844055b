package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Takes the mean out: a one-pole, one-zero high-pass with its zero at
 * DC, state kept across calls.
 */
public final class DcBlocker {
    /** The pole, derived from the corner frequency. */
    private final float pole;

    private float lastIn;
    private float lastOut;

    /** @param cornerHz the corner frequency of the high-pass. */
    public DcBlocker(final double cornerHz, final double rateHz) {
        // Example: 10 Hz at 48 kHz gives 1 - 2*pi*10/48000, about 0.99869. A lower corner brings
        // the pole closer to one.
        this.pole = (float) (1 - 2 * Math.PI * cornerHz / rateHz);
    }

    /** Filters in place. */
    public void process(final float[] samples, final int count) {
        float x = lastIn;
        float y = lastOut;
        for (int n = 0; n < count; n++) {
            float sample = samples[n];
            // y[n] = x[n] - x[n-1] + pole * y[n-1]; a constant input decays to zero.
            y = sample - x + pole * y;
            x = sample;
            samples[n] = y;
        }
        lastIn = x;
        lastOut = y;
    }
}
