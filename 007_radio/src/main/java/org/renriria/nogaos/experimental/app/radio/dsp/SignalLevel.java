package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * A level detector: the mean power of each block of {@code window} I/Q samples, in dB.
 */
public final class SignalLevel {

  /** The bottom of the meter's scale, in dB. */
  public static final double FloorDb = -70;

  private final int window;

  private double sum;
  private int count;
  private double lastDb = -120;

  /** A detector that updates every {@code window} samples. */
  public SignalLevel(int window) {
    this.window = window;
  }

  /** Folds {@code samples} into the running average. */
  public void add(float[] i, float[] q, int samples) {
    // Works on locals and stores them back at the end, so a partial block carries over into the
    // next call. For example, with window 4800, a call of 3000 samples leaves count at 3000 for
    // the next call.
    double total = sum;
    int filled = count;
    for (int sample = 0; sample < samples; sample++) {
      total += i[sample] * i[sample] + q[sample] * q[sample];
      filled++;
      if (filled == window) {
        // The 1e-12 keeps log10 finite on an all-zero block, which then reads -120 dB. That
        // matches the starting value of lastDb.
        lastDb = 10 * Math.log10(total / window + 1e-12);
        total = 0;
        filled = 0;
      }
    }
    sum = total;
    count = filled;
  }

  /** The level of the latest full block, in dB. */
  public double db() {
    return lastDb;
  }

  /** A dB reading as a 0-1 meter position, clamped. */
  public static double fraction(double db) {
    // For example, -35 dB maps to 0.5, -70 dB to 0 and 0 dB to 1.
    double normalized = (db - FloorDb) / -FloorDb; // fraction of 0 to 1
    // Readings below the floor or above 0 dB are clamped to the ends of the scale
    return Math.max(0, Math.min(1, normalized));
  }
}
