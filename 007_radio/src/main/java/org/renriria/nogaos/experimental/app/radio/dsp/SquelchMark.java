package org.renriria.nogaos.experimental.app.radio.dsp;

import org.renriria.nogaos.experimental.app.radio.tuning.Mode;
import org.jspecify.annotations.Nullable;

/**
 * Translates the squelch dB {@link #thresholdDb(int) threshold} into the waterfall dB.
 */
public final class SquelchMark {

  /** A frequency bin's width at the panorama's 2048 over 2.4 MHz. */
  public static final double BinHz = 1171.875;

  private SquelchMark() {}

  /** Where to draw the squelch line in the waterfall dB, or null when there is none. */
  public static @Nullable Double panoramaDb(int setting, Mode mode) {
    if (setting <= 0) {
      return null;
    }
    // The line is drawn lower by the channel spread, so it meets a signal's peak on the panorama.
    return thresholdDb(setting) - spreadDb(mode);
  }

  /** The squelch threshold in dB: the setting in dB above the meter's floor, capped at {@link Squelch#Max}. */
  public static double thresholdDb(int setting) {
    // For example, setting 30 gives -40 dB. Settings of 70 and above give 0 dB.
    return SignalLevel.FloorDb + Math.min(Squelch.Max, setting);
  }

  /**
   * How many dB a signal's panorama bin sits below the mode's gate level. For AM the two match.
   * Other modes measure their whole channel, so the channel's width in bins counts, as 10 log10.
   */
  public static double spreadDb(Mode mode) {
    if (mode == Mode.Am) {
      return 0;
    }
    // For example, an 11718.75 Hz channel is 10 bins wide and reads 10 dB lower. A channel
    // narrower than one bin gives a negative spread, which raises the line.
    return 10 * Math.log10(mode.channelHz() / BinHz);
  }
}
