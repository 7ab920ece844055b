package org.renriria.nogaos.experimental.app.radio.tuning;

import java.util.Map;

/** The rtl_sdr program that captures for the radio, and the values it is started with. */
public final class RtlSdr {
  public static final String Program = "rtl_sdr";
  public static final String Package = "rtl-sdr";
  public static final String ProgramId = "iq";

  private RtlSdr() {
  }

  /** The values a capture is started with: the centre frequency and the tuning's gain. */
  public static Map<String, String> values(long centreHz, Tuning tuning) {
    // Sends the centre rather than the tuned frequency, and only the gain of the tuning.
    return Map.of(
        "frequency", Long.toString(centreHz),
        "gain", Integer.toString(tuning.gainDb()));
  }
}
