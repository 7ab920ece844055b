package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Brings the baseband to where the narrow detectors start reading:
 * 240 kS/s in, a decimation by five, then the channel filter at
 * 48 kS/s, with the channel level measured on the result.
 */
public final class NarrowChannel {
    /**
     * 240 kS/s in, 48 kS/s out; the factor of five matches Demodulator.Decimation.
     */
    private final ComplexDecimator decimator = new ComplexDecimator(Filters.NarrowDecimation, Demodulator.Decimation);
    private final ComplexDecimator channel = new ComplexDecimator(Filters.NarrowChannel, 1);
    private final SignalLevel level = new SignalLevel(960);

    /**
     * Holds a full Block decimated by five, plus the one extra sample a decimator may emit.
     */
    private final float[] di = new float[Demodulator.Block / Demodulator.Decimation + 1];
    private final float[] dq = new float[di.length];

    private final float[] channelI = new float[di.length];

    private final float[] channelQ = new float[di.length];

    /** @return the number of channel samples left in {@link #channelI}/{@link #channelQ}. */
    public int process(final float[] i, final float[] q, final int count) {
        int m = decimator.process(i, q, count, di, dq);
        // With a factor of one, the channel filter writes m samples, the same count as the
        // decimator.
        channel.process(di, dq, m, channelI, channelQ);
        level.add(channelI, channelQ, m);
        return m;
    }

    /** The channel samples of the last block. */
    public float[] channelI() {
        return channelI;
    }

    public float[] channelQ() {
        return channelQ;
    }

    /** The channel power. */
    public double levelDb() {
        return level.db();
    }
}
