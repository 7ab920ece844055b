package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Amplitude mode, built on the same narrow channel front end as narrow
 * FM: an envelope detector instead of a phase detector, followed by the
 * voice filter.
 */
public final class AmDemodulator implements Demodulator {
    private final NarrowChannel front;
    private final AmDetector detector = new AmDetector(Demodulator.OutputRate);
    private final Decimator audioFilter = new Decimator(Filters.VoiceAudio, 1);
    /**
     * Holds one full block decimated by five, plus one for the extra sample a decimator may emit.
     */
    private final float[] sound = new float[Demodulator.Block / Demodulator.Decimation + 1];

    public AmDemodulator() {
        front = new NarrowChannel();
    }

    @Override
    public int process(final float[] i, final float[] q, final int count,
                       final float[] audio, final int at) {
        int m = front.process(i, q, count);
        detector.process(front.channelI(), front.channelQ(), m, sound);
        // With a factor of one the filter only filters, so it always returns m.
        return audioFilter.process(sound, m, audio, at);
    }

    @Override
    public double levelDb() {
        return front.levelDb();
    }
}
