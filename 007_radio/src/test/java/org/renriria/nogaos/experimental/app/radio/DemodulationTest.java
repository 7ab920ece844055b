package org.renriria.nogaos.experimental.app.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.renriria.nogaos.experimental.app.radio.dsp.SquelchMark;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;

/** A made-up station in the capture, shifted, decimated and demodulated, gives its tone back. */
class DemodulationTest {

    @Test
    void eachModeGivesItsToneBack() {
        assertEquals(1000, tone(Mode.WideFm, 300_000, 1000, 75_000), 20);
        assertEquals(700, tone(Mode.NarrowFm, -200_000, 700, 2_500), 15);
        assertEquals(500, tone(Mode.Am, 100_000, 500, 0), 10);
    }

    @Test
    void squelchLineUsesTheBinsOfTheCapture() {
        // 2048 bins over 2.4 MHz: a narrow FM channel spans 10.67 bins.
        assertEquals(10 * Math.log10(12_500 / 1171.875), SquelchMark.spreadDb(Mode.NarrowFm), 1e-9);
    }

    private static double tone(final Mode mode, final long offsetHz, final double toneHz, final double deviationHz) {
        byte[] iq = Signals.iq(0.4, offsetHz, toneHz, deviationHz);
        return Signals.toneHz(Signals.demodulate(iq, offsetHz, mode), 48_000);
    }
}
