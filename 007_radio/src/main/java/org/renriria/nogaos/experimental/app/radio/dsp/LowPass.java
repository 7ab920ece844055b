package org.renriria.nogaos.experimental.app.radio.dsp;

/** Windowed-sinc low-pass design with the Kaiser window. */
public final class LowPass {
    private LowPass() {
    }

    /**
     * Normalized to unit gain at DC.
     *
     * @param taps     the number of taps.
     * @param cutoffHz the half-gain frequency.
     * @param rateHz   sampling frequency.
     * @param beta     the Kaiser window parameter.
     */
    public static float[] kaiser(final int taps, final double cutoffHz,
                                  final double rateHz, final double beta) {
        // The cutoff must lie strictly between zero and half the rate.
        if (taps < 1 || cutoffHz <= 0 || cutoffHz >= rateHz / 2) {
            throw new IllegalArgumentException("no such low-pass: "
                    + taps + " taps, " + cutoffHz + " of " + rateHz);
        }
        double fc = cutoffHz / rateHz;
        double middle = (taps - 1) / 2.0;
        double norm = LowPass.bessel0(beta);
        double[] h = new double[taps];
        double sum = 0;
        for (int n = 0; n < taps; n++) {
            double t = n - middle;
            // At t = 0 the sinc's limit, 2 fc, replaces 0/0.
            double sinc = (t == 0) ? 2 * fc : Math.sin(2 * Math.PI * fc * t) / (Math.PI * t);
            // A single tap has middle 0; r is set to 0 there, so the window is one rather than
            // NaN.
            double r = (middle == 0) ? 0 : t / middle;
            double window = LowPass.bessel0(beta * Math.sqrt(Math.max(0.0, 1 - r * r))) / norm;
            h[n] = sinc * window;
            sum += h[n];
        }
        float[] out = new float[taps];
        for (int n = 0; n < taps; n++) {
            // Dividing by the sum makes the taps add to one, which gives unit gain at DC.
            out[n] = (float) (h[n] / sum);
        }
        return out;
    }

    /**
     * Builds a filter from transition band and stopband attenuation, the
     * form in which a requirement is usually stated.
     *
     * <p>The tap count is made odd; the cutoff sits in the middle of the
     * transition band.</p>
     *
     * @param passHz the end of the passband.
     * @param stopHz the start of the stopband.
     * @param stopDb the stopband attenuation wanted.
     */
    public static float[] design(final double passHz, final double stopHz,
                                  final double rateHz, final double stopDb) {
        double beta = (stopDb > 50)
                ? 0.1102 * (stopDb - 8.7)
                : (stopDb >= 21) ? 0.5842 * Math.pow(stopDb - 21, 0.4) + 0.07886 * (stopDb - 21) : 0;
        // Example: 62 dB over a 40 kHz transition at 2.4 MHz gives 54 / 0.2393, about 225.7,
        // rounded up to 226, plus one: 227 taps, already odd.
        int taps = (int) Math.ceil((stopDb - 8) / (2.285 * 2 * Math.PI * (stopHz - passHz) / rateHz)) + 1;
        if (taps % 2 == 0) {
            taps++;
        }
        return LowPass.kaiser(taps, (passHz + stopHz) / 2, rateHz, beta);
    }

    /** The transfer function's modulus at {@code hz}. */
    public static double gainAt(final float[] taps, final double hz, final double rateHz) {
        double w = 2 * Math.PI * hz / rateHz;
        double re = 0;
        double im = 0;
        for (int n = 0; n < taps.length; n++) {
            re += taps[n] * Math.cos(w * n);
            im -= taps[n] * Math.sin(w * n);
        }
        return Math.hypot(re, im);
    }

    private static double bessel0(final double x) {
        double sum = 1;
        double term = 1;
        double half = x / 2;
        // Stops once a term no longer changes the sum in double precision, after at most 49 terms.
        for (int k = 1; k < 50; k++) {
            term *= half / k;
            double squared = term * term;
            sum += squared;
            if (squared < sum * 1e-17) {
                break;
            }
        }
        return sum;
    }
}
