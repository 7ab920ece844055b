package org.renriria.nogaos.experimental.app.radio.dsp;

import org.jspecify.annotations.Nullable;

/** The spectrum shown on the waterfall: one Hann-windowed FFT frame of I/Q, smoothed in dB. */
public final class Spectrum {

  /** The FFT size for the panorama. */
  public static final int PanoramaSize = 2048;

  /** The FFT size for the audio spectrum. */
  public static final int AudioSize = 1024;

  /** How strongly a new frame follows the one before (1 = no smoothing). */
  public static final float Smoothing = 0.35f;

  private final int size;
  private final float[] hann;
  private final boolean complex;
  private final int hop;
  private final Fft fft;
  private final float[] re;
  private final float[] im;
  private final float[] power;
  private final float scale;

  private int position;
  private boolean averaging;
  private int made;
  private volatile float @Nullable [] published; //bins
  private volatile int frames;

  /**
   * A spectrum calculator for {@code framesPerSecond} frames a second of {@code rateHz} samples.
   *
   * <p>{@code complex} keeps both sides of the sampled band — the captured I/Q has that, a
   * real stream's mirrored half is spare, so only the lower half of the bins is kept. The dB scale
   * is absolute (full scale 0 dB) and matches between the two.
   */
  public Spectrum(int rateHz, boolean complex, int framesPerSecond, int size) {
    this.size = size;
    this.hann = hann(size);
    this.complex = complex;
    // A hop is at least one FFT. Any extra samples are skipped before each window. For example,
    // 240000 Hz at 20 frames a second gives a hop of 12000, of which 9952 are skipped and 2048
    // transformed. A low rate with hop equal to size gives fewer frames than asked.
    this.hop = Math.max(size, rateHz / framesPerSecond);
    this.fft = new Fft(size);
    this.re = new float[size];
    this.im = new float[size];
    // A real stream keeps only bins 0 to size/2 - 1.
    this.power = new float[complex ? size : size / 2];
    var coherent = sum(hann);
    // A Hann window passes sum(hann), which is about size/2, to a complex tone of amplitude 1. A
    // real cosine splits that equally between its two mirrored bins.
    var amplitude = complex ? coherent : coherent / 2; // the real band keeps only one side
    this.scale = 1 / (amplitude * amplitude); // so a full-scale tone reads 0 dB in both
  }

  /** The FFT length. */
  public int size() {
    return size;
  }

  /** The dB frame's length. */
  public int bins() {
    return power.length;
  }

  /** Folds {@code count} samples from {@code i}/{@code q} (or only {@code i}) starting at {@code from}. */
  public void add(float[] i, float @Nullable [] q, int from, int count) {
    // The number of samples at the start of each hop that never reach the FFT.
    int advance = hop - size;
    int end = from + count;
    for (int sample = from; sample < end; ) {
      // position runs from 0 to hop - 1. The window fills from advance up to hop, so it always
      // holds the hop's last size samples.
      if (position < advance) { // before this window opens
        int skip = Math.min(advance - position, end - sample);
        position += skip;
        sample += skip;
        continue;
      }
      int offset = position - advance;
      int take = Math.min(size - offset, end - sample);
      for (int x = 0; x < take; x++) {
        int a = offset + x;
        re[a] = i[sample + x] * hann[a];
        // With no q, the imaginary part is zero, as for a real stream.
        im[a] = q != null ? q[sample + x] * hann[a] : 0f;
      }
      position += take;
      sample += take;
      // A frame is made only once the whole window is filled.
      if (position == hop) {
        position = 0;
        frame();
      }
    }
  }

  /** The newest frame in dB, or null until one is ready. Safe to call from another thread. */
  public float @Nullable [] latest() {
    return published;
  }

  /** Frames ready so far. */
  public int frames() {
    return frames;
  }

  /** Starts a new trace: the average restarts. */
  public void reset() {
    // Resetting position means the next window is fully overwritten, so no samples from before the
    // reset reach a frame. The frames count is kept.
    position = 0;
    averaging = false;
    published = null;
  }

  private void frame() {
    fft.transform(re, im);
    int bins = power.length;
    // Each frame gets a new array, so a reader that holds an older published frame never sees it
    // change.
    var picture = new float[bins];
    for (int bin = 0; bin < bins; bin++) {
      // For size 2048, bin 0 reads line 1024 (the most negative frequency) and bin 1024 reads line
      // 0 (DC).
      int line = complex ? (bin + size / 2) % size : bin; // negative frequencies first
      float value = (re[line] * re[line] + im[line] * im[line]) * scale;
      // An exponential average in linear power. The first frame after a reset is taken as is.
      power[bin] = averaging ? power[bin] + Smoothing * (value - power[bin]) : value;
      picture[bin] = (float) (10 * Math.log10(power[bin] + 1e-12));
    }
    averaging = true;
    // Published only after the array is filled, through the volatile field.
    published = picture;
    made++;
    frames = made;
  }

  private static float[] hann(int size) {
    var taper = new float[size];
    for (int x = 0; x < size; x++) {
      // Divides by size rather than size - 1, which gives the periodic form of the window.
      taper[x] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * x / size));
    }
    return taper;
  }

  private static float sum(float[] values) {
    float total = 0;
    for (var value : values) {
      total += value;
    }
    return total;
  }
}
