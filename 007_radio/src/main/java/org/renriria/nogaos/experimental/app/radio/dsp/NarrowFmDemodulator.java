/*
 * Demodulates narrow FM in four steps. NarrowChannel brings each block down to 48 kS/s, and
 * FmDetector turns the phase step between samples into audio, with 5 kHz deviation reading as one.
 * DcBlocker then removes the offset above a 10 Hz corner, and a factor-one Decimator applies the
 * voice filter into the caller's buffer.
 */
package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * +/-5 kHz FM: the narrow channel front end, a phase detector, DC
 * removal and the voice filter.
 */
public final class NarrowFmDemodulator implements Demodulator {
    /** The nominal deviation. */
    public static final double DeviationHz = 5000;

    private final NarrowChannel front;
    private final FmDetector detector = new FmDetector(NarrowFmDemodulator.DeviationHz, Demodulator.OutputRate);
    private final DcBlocker dc = new DcBlocker(10, Demodulator.OutputRate);
    private final Decimator audioFilter = new Decimator(Filters.VoiceAudio, 1);

    /**
     * Holds Block / Decimation + 1 = 1639 samples, which is the most the front end yields for a
     * block of up to Block inputs.
     */
    private final float[] sound = new float[Demodulator.Block / Demodulator.Decimation + 1];

    public NarrowFmDemodulator() {
        this.front = new NarrowChannel();
    }

    @Override
    public int process(final float[] i, final float[] q, final int count,
                       final float[] audio, final int at) {
        int m = front.process(i, q, count);
        detector.process(front.channelI(), front.channelQ(), m, sound);
        // Filters sound in place before the voice filter reads it.
        dc.process(sound, m);
        return audioFilter.process(sound, m, audio, at);
    }

    @Override
    public double levelDb() {
        return front.levelDb();
    }
}
