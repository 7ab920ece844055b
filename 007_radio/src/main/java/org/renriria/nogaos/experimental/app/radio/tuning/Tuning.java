package org.renriria.nogaos.experimental.app.radio.tuning;

/** What one capture is asked for: the tuned frequency, the mode that plays it, the gain. */
public record Tuning(long frequencyHz, Mode mode, int gainDb) {
  public static final int MinGainDb = 1;
  public static final int MaxGainDb = 49;
  public static final int DefaultGainDb = 25;

  public Tuning {
    // Every Tuning holds a gain from 1 to 49, so equality compares clamped gains: gains 0 and 1
    // are equal.
    gainDb = clampGain(gainDb);
  }

  public static int clampGain(int gainDb) {
    return Math.max(MinGainDb, Math.min(MaxGainDb, gainDb));
  }
}
