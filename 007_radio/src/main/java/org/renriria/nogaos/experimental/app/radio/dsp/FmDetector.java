package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * FM discrimination by the rotation between consecutive samples, taken
 * from their conjugate product:
 * {@code atan2(Q_cur I_prev - I_cur Q_prev, I_cur I_prev + Q_cur Q_prev)},
 * scaled so the nominal deviation reads as one. The last sample is kept
 * across calls.
 */
public final class FmDetector {
    private final float scale;
    private float lastI;
    private float lastQ;

    /**
     * @param deviationHz the deviation that maps to an output of one.
     * @param rateHz      sampling frequency.
     */
    public FmDetector(final double deviationHz, final double rateHz) {
        // Example: 5 kHz at 48 kHz gives 48000 / (2*pi*5000), about 1.528, so a rotation of
        // 2*pi*5000/48000 per sample reads as one.
        this.scale = (float) (rateHz / (2 * Math.PI * deviationHz));
    }

    /** Writes the demodulated samples to {@code out}. */
    public void process(final float[] i, final float[] q, final int count, final float[] out) {
        // A fresh detector's previous sample is zero, so its first output is 0.
        float li = lastI;
        float lq = lastQ;
        for (int n = 0; n < count; n++) {
            float si = i[n];
            float sq = q[n];
            out[n] = FastAtan.atan2(sq * li - si * lq, si * li + sq * lq) * scale;
            li = si;
            lq = sq;
        }
        lastI = li;
        lastQ = lq;
    }
}
