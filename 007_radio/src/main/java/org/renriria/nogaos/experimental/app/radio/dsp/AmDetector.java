package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Envelope detection with the carrier taken out.
 *
 * <p>The carrier level is followed by a one-pole smoother and the
 * envelope is divided by it, so the output is the relative deviation
 * from the carrier. The divisor is bounded from below so that a carrier
 * passing near zero does not blow up the scale.</p>
 */
public final class AmDetector {
    /** The time constant of the carrier follower. */
    public static final double CarrierSeconds = 0.05;

    /** Lower bound of the carrier estimate used as divisor. */
    private static final float Floor = 1e-6f;

    private final float alpha;
    private float carrier;

    public AmDetector(final double rateHz) {
        // Example: at 48 kHz, rate times 0.05 is 2400, so alpha is 1 - exp(-1/2400), about
        // 0.000417.
        this.alpha = (float) (1 - Math.exp(-1 / (rateHz * AmDetector.CarrierSeconds)));
    }

    /** The first sample starts the carrier where it is rather than ramping to it. */
    public void process(final float[] i, final float[] q, final int count, final float[] out) {
        float c = carrier;
        for (int n = 0; n < count; n++) {
            float envelope = (float) Math.sqrt(i[n] * i[n] + q[n] * q[n]);
            // A carrier of exactly zero, as at the start, counts as unset and jumps straight to
            // the envelope.
            c = (c == 0) ? envelope : c + alpha * (envelope - c);
            // A steady carrier reads as 0; an envelope 1.5 times the carrier reads as 0.5.
            out[n] = envelope / Math.max(c, Floor) - 1;
        }
        carrier = c;
    }
}
