package org.renriria.nogaos.experimental.app.radio.dsp;

/** Two decimators with the same taps, so the samples stay paired. */
public final class ComplexDecimator {
    private final Decimator i;
    private final Decimator q;

    public ComplexDecimator(final float[] taps, final int factor) {
        this.i = new Decimator(taps, factor);
        this.q = new Decimator(taps, factor);
    }

    public int process(final float[] iIn, final float[] qIn, final int count,
                        final float[] iOut, final float[] qOut) {
        // Both halves get the same count, factor and starting countdown, so q writes as many
        // samples as i. Only i's count is returned, and both outputs fill from index zero.
        int written = i.process(iIn, count, iOut, 0);
        q.process(qIn, count, qOut, 0);
        return written;
    }
}
