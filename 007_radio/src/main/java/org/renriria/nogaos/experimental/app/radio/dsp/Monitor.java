package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * The RF and audio spectra and the clipping meter; only the spectrum of
 * the current view is fed.
 */
public final class Monitor {
    public static final int FramesPerSecond = 15;

    /** Which spectrum is shown. */
    public enum View {
        Rf,
        Audio
    }

    /**
     * RF samples arrive as I/Q pairs; audio is added with no quadrature part.
     */
    private final Spectrum rf = new Spectrum(Wideband.CaptureRate, true, Monitor.FramesPerSecond, Spectrum.PanoramaSize);
    private final Spectrum audio = new Spectrum(Demodulator.OutputRate, false,
            Monitor.FramesPerSecond, Spectrum.AudioSize);

    private final Clipping clipping = new Clipping(4_800_000);

    /**
     * view and filtersOff are volatile, so a change made on one thread is seen by another without
     * a lock.
     */
    private volatile View view = View.Rf;

    private volatile boolean filtersOff;

    public Spectrum rf() {
        return rf;
    }

    public Spectrum audio() {
        return audio;
    }

    public Clipping clipping() {
        return clipping;
    }

    public View view() {
        return view;
    }

    public void show(final View shown) {
        view = shown;
    }

    public boolean filtersOff() {
        return filtersOff;
    }

    public void setFiltersOff(final boolean off) {
        filtersOff = off;
    }

    /** The received baseband, fed to the RF spectrum when it is shown. */
    public void received(final float[] i, final float[] q, final int count) {
        // The hidden view's spectrum receives nothing and keeps its last state.
        if (view == View.Rf) {
            rf.add(i, q, 0, count);
        }
    }

    /** The decoded audio, fed to the audio spectrum when it is shown. */
    public void heard(final float[] sound, final int from, final int count) {
        if (view == View.Audio) {
            audio.add(sound, null, from, count);
        }
    }

    public void reset() {
        rf.reset();
        audio.reset();
        clipping.reset();
    }
}
