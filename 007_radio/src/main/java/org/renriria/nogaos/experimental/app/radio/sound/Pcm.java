package org.renriria.nogaos.experimental.app.radio.sound;

/**
 * Turning demodulated audio into the bytes the PCM sink eats.
 *
 * <p>Pure, so the conversion is testable to the integer.
 */
public final class Pcm {
  /** Full modulation maps to this fraction of the positive 16-bit range. */
  public static final float FullModulation = 0.5f * 32768;

  private Pcm() {
  }

  /** s16le needs two bytes to the sample. */
  public static int bytesFor(int samples) {
    return samples * 2;
  }

  /**
   * Fill [out] with the demodulated block, least significant byte first, and
   * return how many bytes were written.
   */
  public static int convert(float[] in, int count, double gain, byte[] out) {
    // Negative gain plays as silence. At gain 1 a sample of 1.0 becomes 16384; at gain 2 it
    // reaches 32768, which clip holds at 32767.
    var scale = (float) (Math.max(0, gain) * FullModulation);
    var at = 0;
    for (var n = 0; n < count; n++) {
      var sample = clip(Math.round(in[n] * scale));
      // Low byte first, then high; out needs room for count × 2 bytes.
      out[at] = (byte) sample;
      out[at + 1] = (byte) (sample >> 8);
      at += 2;
    }
    return at;
  }

  /** Volume 0 to 100 as a gain, where 50 leaves the signal as it is. */
  public static double gainOf(int volume) {
    // Volume 100 gives 2.0 and 0 gives silence; out-of-range volumes are clamped first.
    return Math.max(0, Math.min(100, volume)) / 50.0;
  }

  private static int clip(int value) {
    return Math.max(-32768, Math.min(32767, value));
  }
}
