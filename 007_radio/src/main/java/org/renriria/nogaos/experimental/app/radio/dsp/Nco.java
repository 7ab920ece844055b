package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Mixes with a numerically controlled oscillator driven by a 32-bit
 * phase accumulator.
 */
public final class Nco {
    /** [0, 2^32) mapped over one turn: [0, 2 pi). */
    private static final double Turn = 4294967296.0;

    private final int rateHz;
    private long phase;
    private long step;

    // The per-sample rotation as a unit complex number: within a block
    // the oscillator advances by recurrence, and each block restarts
    // from the exact integer phase.
    private float stepRe = 1;
    private float stepIm;

    /** @param rateHz sampling frequency. */
    public Nco(final int rateHz) {
        this.rateHz = rateHz;
    }

    /** Sets the frequency offset to shift down by, keeping the current phase. */
    public void tune(final long offsetHz) {
        // The step is negated to shift down. Example: 100 kHz at 2.4 MS/s gives 2^32/24 =
        // 178,956,970.67, rounded to a step of -178,956,971.
        step = Math.round(-offsetHz * Nco.Turn / rateHz);
        double w = 2 * Math.PI * step / Nco.Turn;
        stepRe = (float) Math.cos(w);
        stepIm = (float) Math.sin(w);
    }

    /** Mixes {@code count} samples in place. */
    public void mix(final float[] i, final float[] q, final int count) {
        // Only the low 32 bits count, which is one turn.
        double start = 2 * Math.PI * (phase & 0xFFFFFFFFL) / Nco.Turn;
        float or = (float) Math.cos(start);
        float oi = (float) Math.sin(start);
        float sr = stepRe;
        float si = stepIm;
        for (int n = 0; n < count; n++) {
            float a = i[n];
            float b = q[n];
            i[n] = a * or - b * oi;
            q[n] = a * oi + b * or;
            // The float recurrence drifts in amplitude and phase; restarting from the integer
            // phase each block keeps the drift bounded.
            float r = or * sr - oi * si;
            oi = or * si + oi * sr;
            or = r;
        }
        // The exact phase advances by step times count, wrapped to 32 bits, independent of the
        // float recurrence.
        phase = (phase + step * count) & 0xFFFFFFFFL;
    }
}
