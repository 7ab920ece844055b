package org.renriria.nogaos.experimental.app.radio.dsp;

import java.util.List;

/** The filters built once, and the numbers behind them. */
public final class Filters {
    /** Wide channel selection at 240 kS/s, 105 kHz cutoff. */
    public static final float[] WideChannel = LowPass.kaiser(31, 105_000, Demodulator.InputRate, 5.0);

    /** The decimation stages of a 2.4 MS/s capture down to the demodulator input rate. */
    public static final List<Stage> Capture = capture(Wideband.CaptureRate);

    /**
     * The filters of a capture at {@code rateHz}: a single stage, or two
     * stages when the factor is even and greater than two, the second
     * halving from twice the input rate.
     */
    public static List<Stage> capture(final int rateHz) {
        // Example: 2,400,000 / 240,000 gives a factor of ten, which is even and above two, so
        // there are two stages: by five, then by two.
        int factor = rateHz / Demodulator.InputRate;
        // The product check rejects rates that are not exact multiples; factor < 1 rejects rates
        // below 240,000.
        if (factor * Demodulator.InputRate != rateHz || factor < 1) {
            throw new IllegalArgumentException("not a multiple of " + Demodulator.InputRate + ": " + rateHz);
        }
        double depth = 62;
        var passed = Filters.StationPassHz;
        var stopping = Filters.StationStopHz;
        if (factor % 2 != 0 || factor <= 2) {
            return List.of(new Stage(LowPass.design(passed, stopping, rateHz, depth), factor));
        }
        // Example: middle is 480,000, so the first stage may stop as late as 480,000 - 140,000 =
        // 340,000 Hz.
        int middle = 2 * Demodulator.InputRate;
        // The first stage only has to keep what would fold onto the station band at the middle rate.
        return List.of(
                new Stage(LowPass.design(passed, middle - stopping, rateHz, depth),
                        factor / 2),
                new Stage(LowPass.design(passed, stopping, middle, depth), 2));
    }

    private Filters() {
    }

    /** A tap line and the decimation factor that goes with it. */
    public static final class Stage {
        private final float[] taps;
        private final int factor;

        public Stage(final float[] taps, final int factor) {
            // Taps are cloned on the way in and out, so no caller can change a stage.
            this.taps = taps.clone();
            this.factor = factor;
        }

        public float[] taps() {
            return taps.clone();
        }

        public int factor() {
            return factor;
        }
    }

    public static final double StationPassHz = 100_000;
    public static final double StationStopHz = 140_000;

    /** Wide audio at 48 kS/s, 17 kHz cutoff. */
    public static final float[] WideAudio = LowPass.kaiser(45, 17_000, Demodulator.InputRate / Demodulator.Decimation, 5.65);

    /** Decimation of the wide path from 240 kS/s to 48 kS/s, 17 kHz cutoff: mono audio passes, 24 kHz is stopped. */
    public static final float[] WideDecimation = LowPass.kaiser(97, 17_000, Demodulator.InputRate, 5.65);

    /** Decimation of the narrow path from 240 kS/s, 24 kHz cutoff. */
    public static final float[] NarrowDecimation = LowPass.kaiser(33, 24_000, Demodulator.InputRate, 5.65);

    /** The narrow channel at 48 kS/s, 7.5 kHz cutoff. */
    public static final float[] NarrowChannel = LowPass.kaiser(45, 7_500, Demodulator.InputRate / Demodulator.Decimation, 5.65);

    /** The voice band at 48 kS/s, 4.5 kHz cutoff. */
    public static final float[] VoiceAudio = LowPass.kaiser(49, 4500, Demodulator.InputRate / Demodulator.Decimation, 4.55);

    /** Halving for recording at 48 kS/s: 9.6 kHz pass, 12 kHz stop, 62 dB. */
    public static final float[] RecordingHalf = LowPass.design(9_600, 12_000, Demodulator.InputRate / Demodulator.Decimation, 62);
}
