package org.renriria.nogaos.experimental.app.radio.dsp;

import org.renriria.nogaos.experimental.app.radio.tuning.Mode;

/** The front ends behind the mode selector, and the shared constants. */
public interface Demodulator {
    /**
     * InputRate divided by Decimation gives OutputRate: 240,000 / 5 = 48,000.
     */
    int InputRate = 240_000;
    int OutputRate = 48_000;
    int Decimation = 5;
    /**
     * Work buffers are sized Block / Decimation + 1, so one call may pass at most Block input
     * samples.
     */
    int Block = 8_192;

    /**
     * @param i            the in-phase part of the tuned baseband.
     * @param q            the quadrature part of the tuned baseband.
     * @param count        the number of input samples.
     * @param audio        receives the samples from {@code at} on.
     * @return the number of samples written.
     */
    int process(float[] i, float[] q, int count, float[] audio, int at);

    /** The channel power. */
    double levelDb();

    /** The demodulator for {@code mode}. */
    static Demodulator of(final Mode mode, final Monitor monitor) {
        // Only wide FM is handed the monitor.
        return switch (mode) {
            case WideFm -> new WideFmDemodulator(monitor);
            case NarrowFm -> new NarrowFmDemodulator();
            case Am -> new AmDemodulator();
        };
    }
}
