package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Stateful low-pass plus decimate: the tap line lives across calls, so
 * blocks of any size go in and decimate exactly as one long stream
 * would.
 *
 * <p>Only the samples that are kept are computed.</p>
 *
 * <p>The line is doubled rather than ring-indexed: every sample is
 * written twice, {@code length} apart, so the window behind the write
 * head is always contiguous and the dot product runs as one linear scan
 * with no wrap inside it.</p>
 */
public final class Decimator {
    private final float[] taps;
    private final int factor;
    private final float[] line;
    private int pos;
    private int countdown;

    public Decimator(final float[] taps, final int factor) {
        if (factor < 1) {
            throw new IllegalArgumentException("decimation by " + factor);
        }
        // The taps are copied, so later changes to the caller's array leave this filter unchanged.
        this.taps = taps.clone();
        this.factor = factor;
        this.line = new float[2 * taps.length];
        // The first output comes only after factor inputs, and each later one factor inputs after
        // that.
        this.countdown = factor;
    }

    public int factor() {
        return factor;
    }

    /** A conservative bound on one block's output. */
    public int maxOutput(final int count) {
        // The plus one covers a countdown carried over from the previous call.
        return count / factor + 1;
    }

    /**
     * @param out receives the decimated output from {@code at} on.
     * @return the number of samples written.
     */
    public int process(final float[] in, final int count, final float[] out, final int at) {
        int length = taps.length;
        int o = at;
        for (int n = 0; n < count; n++) {
            // pos moves backwards, so line[pos] is the newest sample and line[pos + k] is k
            // samples older, lining up with taps[k].
            pos = (pos == 0) ? length - 1 : pos - 1;
            line[pos] = in[n];
            line[pos + length] = in[n];         // the mirror that keeps the window linear
            countdown--;
            if (countdown == 0) {               // only here is anything computed
                countdown = factor;
                out[o++] = Dot.product(taps, line, pos);
            }
        }
        return o - at;
    }
}
