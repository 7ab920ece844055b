package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * The capture chain: converts the receiver's I/Q bytes, shifts the station to the centre,
 * decimates it through the capture stages and hands it to a demodulator.
 */
public final class Wideband {

  public static final int CaptureRate = 2_400_000;
  public static final int Decimation = 10;

  /** The most audio samples {@code bytes} of I/Q can give, with room for rounding in each block. */
  public static int maxAudio(int bytes) {
    // bytes / 2 is the number of I/Q pairs, and / 50 goes from 2.4 MHz to 48 kHz. Each block may
    // add 2 samples of rounding. For example, 65536 bytes gives 655 + 2 × 6 = 667.
    return bytes / 2 / 50 + 2 * (bytes / 16384 + 2);
  }

  private final Monitor monitor;

  private final Iq iq = new Iq();

  private final Nco nco = new Nco(CaptureRate);

  private final ComplexDecimator[] steps;
  private final float[][] stepI;
  private final float[][] stepQ;
  private final float[] inPhase = new float[Demodulator.Block];

  private final float[] quadrature = new float[Demodulator.Block];

  public Wideband(Monitor monitor) {
    this.monitor = monitor;
    steps = new ComplexDecimator[Filters.Capture.size()];
    stepI = new float[Filters.Capture.size()][];
    stepQ = new float[Filters.Capture.size()][];
    var size = Demodulator.Block;
    for (int step = 0; step < Filters.Capture.size(); step++) {
      steps[step] = new ComplexDecimator(Filters.Capture.get(step).taps(), Filters.Capture.get(step).factor());
      // Each stage's buffer holds its input divided by its factor, plus one for rounding, chained
      // from the 8192-sample input.
      size = size / Filters.Capture.get(step).factor() + 1;
      stepI[step] = new float[size];
      stepQ[step] = new float[size];
    }
  }

  /** Sets the offset the NCO shifts the station by. */

  public void tune(long shiftHz) {
    nco.tune(shiftHz);
  }

  /**
   * Converts {@code count} bytes of I/Q in blocks, runs each block through {@link #station} and
   * returns the number of audio samples written to {@code out}.
   */
  public int process(byte[] bytes, int count, Demodulator demodulator, float[] out) {
    int produced = 0;
    // Blocks are 16382 bytes, an even count. At two bytes per I/Q pair, that is 8191 pairs, so a
    // pair is never split and a block fits the 8192 buffers.
    for (int at = 0; at < count; at += 16382) {
      int end = Math.min(count, at + 16384 - 2);
      int frames = iq.convert(bytes, at, end, inPhase, quadrature);
      monitor.received(inPhase, quadrature, frames);
      // Audio from each block is appended after the previous block's. out must hold
      // maxAudio(count).
      produced += station(inPhase, quadrature, frames, demodulator, out, produced);
    }
    return produced;
  }

  /**
   * Shifts the station to the centre with the NCO, decimates it through the capture stages and
   * demodulates it into {@code out} from {@code outAt}, returning the samples written.
   */
  public int station(
      float[] iIn,
      float[] qIn,
      int frames,
      Demodulator demodulator,
      float[] out,
      int outAt) {
    nco.mix(iIn, qIn, frames);
    float[] i = iIn;
    float[] q = qIn;
    int length = frames;
    // Each stage reads the previous stage's output. The stage buffers are reused on every call.
    for (int step = 0; step < steps.length; step++) {
      length = steps[step].process(i, q, length, stepI[step], stepQ[step]);
      i = stepI[step];
      q = stepQ[step];
    }

    return demodulator.process(i, q, length, out, outAt);
  }
}
