package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Broadcast FM demodulation: channel filter, FM detection, decimation to 48 kHz, then de-emphasis
 * and an audio filter, giving a mono stream.
 */
public final class WideFmDemodulator implements Demodulator {

  public static final double DeviationHz = 75_000; // broadcast FM's peak deviation
  private final Monitor monitor;
  private final ComplexDecimator channel = new ComplexDecimator(Filters.WideChannel, 1);
  /**
   * At the 240 kHz channel rate, 4800 samples means a new level every 20 ms.
   */
  private final SignalLevel level = new SignalLevel(4800);

  private final FmDetector detector = new FmDetector(DeviationHz, Demodulator.InputRate);

  // Down by 5 to 48 kHz
  private final Decimator decimator = new Decimator(Filters.WideDecimation, Demodulator.Decimation);

  // At 48 kHz
  private final Deemphasis deemphasis = new Deemphasis(Deemphasis.Europe, Demodulator.OutputRate);
  private final Decimator audioFilter = new Decimator(Filters.WideAudio, 1);
  /**
   * Calls must pass at most 8192 samples. The channel stage has factor 1, so it writes as many as
   * it reads.
   */
  private final float[] channelI = new float[Demodulator.Block];
  private final float[] channelQ = new float[Demodulator.Block];
  private final float[] mpx = new float[Demodulator.Block];
  /**
   * 8192 / 5 + 1 = 1639, one more than the even share, to allow for rounding in the decimator.
   */
  private final float[] mono = new float[Demodulator.Block / Demodulator.Decimation + 1];

  /** A demodulator that asks {@code monitor} whether the audio filters are off. */
  public WideFmDemodulator(Monitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public int process(float[] i, float[] q, int samples, float[] out, int outAt) {
    channel.process(i, q, samples, channelI, channelQ);
    // The level is measured on the filtered channel, before FM detection.
    level.add(channelI, channelQ, samples);

    detector.process(channelI, channelQ, samples, mpx);
    int frames = decimator.process(mpx, samples, mono, 0); // mono at 48 kHz

    // With the filters off, the audio goes out as detected
    if (monitor.filtersOff()) {
      System.arraycopy(mono, 0, out, outAt, frames);
      return frames;
    }
    // De-emphasis works in place on mono, with 50 µs at 48 kHz.
    deemphasis.process(mono, frames);
    return audioFilter.process(mono, frames, out, outAt);
  }

  @Override
  public double levelDb() {
    return level.db();
  }
}
