package org.renriria.nogaos.experimental.app.radio.stations;

import org.renriria.nogaos.experimental.app.radio.tuning.Mode;

/** A saved station: its name, where it is, the mode that plays it and the gain it wants. */
public record Station(String name, long frequencyHz, Mode mode, int gainDb) {

  /**
   * The name as it may be stored: control characters (tabs, line ends and the rest) removed,
   * then stripped. An empty result means no name.
   */
  public static String clean(String name) {
    return name.replaceAll("\\p{Cntrl}", "").strip();
  }
}
