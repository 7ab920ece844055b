package org.renriria.nogaos.experimental.app.radio;

import org.renriria.nogaos.experimental.app.radio.dsp.Demodulator;
import org.renriria.nogaos.experimental.app.radio.dsp.Monitor;
import org.renriria.nogaos.experimental.app.radio.dsp.Wideband;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;

/** Made-up captures for the tests: u8 I/Q at 2.4 MS/s, and the tone that comes back out. */
final class Signals {
    static final int Rate = 2_400_000;

    private Signals() { }

    /** A station at {@code offsetHz} from the centre carrying a tone: FM with this deviation, or AM when it is 0. */
    static byte[] iq(final double seconds, final long offsetHz, final double toneHz, final double deviationHz) {
        int n = (int) (Rate * seconds);
        byte[] bytes = new byte[2 * n];
        double phase = 0;
        for (int k = 0; k < n; k++) {
            double tone = Math.sin(2 * Math.PI * toneHz * k / Rate);
            double amplitude = deviationHz == 0 ? 0.3 * (1 + 0.6 * tone) : 0.5;
            phase += 2 * Math.PI * (offsetHz + deviationHz * tone) / Rate;
            bytes[2 * k] = (byte) Math.round(127.5 + 127.5 * amplitude * Math.cos(phase));
            bytes[2 * k + 1] = (byte) Math.round(127.5 + 127.5 * amplitude * Math.sin(phase));
        }
        return bytes;
    }

    /** Demodulates the capture as the listening loop does, read by read. */
    static float[] demodulate(final byte[] iq, final long offsetHz, final Mode mode) {
        Monitor monitor = new Monitor();
        Wideband stations = new Wideband(monitor);
        stations.tune(offsetHz);
        Demodulator demodulator = Demodulator.of(mode, monitor);
        float[] sound = new float[Wideband.maxAudio(65536)];
        float[] all = new float[iq.length / 100 + 1000];
        int have = 0;
        byte[] read = new byte[65536];
        for (int at = 0; at < iq.length; at += read.length) {
            int count = Math.min(read.length, iq.length - at);
            System.arraycopy(iq, at, read, 0, count);
            int samples = stations.process(read, count, demodulator, sound);
            System.arraycopy(sound, 0, all, have, samples);
            have += samples;
        }
        return java.util.Arrays.copyOf(all, have);
    }

    /** The frequency of the tone in the second half of 48 kHz audio, by its rising zero crossings. */
    static double toneHz(final float[] audio, final int rate) {
        int from = audio.length / 2;
        double mean = 0;
        for (int k = from; k < audio.length; k++) mean += audio[k];
        mean /= audio.length - from;
        int crossings = 0;
        for (int k = from + 1; k < audio.length; k++) {
            if (audio[k - 1] < mean && audio[k] >= mean) crossings++;
        }
        return crossings * (double) rate / (audio.length - from);
    }
}
