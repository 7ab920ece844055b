package org.renriria.nogaos.experimental.app.radio.tuning;

/** How the tuned frequency gets turned into sound. */
public enum Mode {
  /**
   * Keys are stored in the settings and station files; changing one makes saved entries fall back
   * to a default.
   */
  WideFm("wbfm", 200_000),
  NarrowFm("nfm", 12_500),
  Am("am", 12_500);

  private final String key;
  private final int channelHz;

  Mode(String key, int channelHz) {
    this.key = key;
    this.channelHz = channelHz;
  }

  /** Wide modes take more of the capture than narrow ones. */
  public int channelHz() {
    return channelHz;
  }

  public String key() {
    return key;
  }

  /**
   * The key must match exactly, case included.
   */
  public static Mode ofKey(String key, Mode fallback) {
    for (var mode : values()) {
      if (mode.key().equals(key)) {
        return mode;
      }
    }
    return fallback;
  }
}
