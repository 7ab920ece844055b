package org.renriria.nogaos.experimental.app.radio.dsp;

/** The noise gate: opens above the set threshold, holds a few dB into the drop. */
public final class Squelch {

  /** The top setting; higher settings act as this one. */
  public static final int Max = 70;

  /** How far the level may drop below the threshold before an open squelch closes. */
  public static final double HysteresisDb = 3;

  private boolean open;

  /**
   * Is the speaker live at {@code levelDb} on setting 0-{@link #Max}? The setting is the
   * threshold in dB above {@link SignalLevel#FloorDb}; 0 or less turns the squelch off.
   */
  public boolean update(double levelDb, int setting) {
    if (setting <= 0) {
      // Also stores open, so after the squelch is switched back on, the level must drop below
      // threshold minus the hysteresis before it shuts.
      return open = true; // squelch off: always open
    }
    double position = SquelchMark.thresholdDb(setting);
    // For example, setting 20 gives -50 dB. The squelch opens at -50 dB or above, and once open
    // stays so until the level falls below -53 dB.
    open = levelDb >= (open ? position - HysteresisDb : position);
    return open;
  }

  /** Starts closed. */
  public void reset() {
    open = false;
  }
}
