/*
 * Converts the tuning and sound settings to and from INI-style text. The read method gathers key =
 * value lines into a map and builds the record from it, falling back to Default and clamping each
 * value. The write method emits the same keys, so its own output reads back. Section headers are
 * skipped, so a key is matched whatever section it sits under.
 */
package org.renriria.nogaos.experimental.app.radio.stations;

import java.util.LinkedHashMap;

import org.renriria.nogaos.experimental.app.radio.tuning.Band;
import org.renriria.nogaos.experimental.app.radio.tuning.Dial;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;
import org.renriria.nogaos.experimental.app.radio.tuning.Tuning;
import org.jspecify.annotations.Nullable;

public record Settings(Band band, long frequencyHz, Mode mode, int squelch, int gainDb,
    int volume) {

  public static final Settings Default =
      new Settings(Band.FmBroadcast, Band.FmBroadcast.startHz(), Mode.WideFm, 0, Tuning.DefaultGainDb, 50);

  /** Reads [settings.ini]; missing values fall back to the defaults, out-of-range ones are clamped. */
  public static Settings read(String text) {
    // A later duplicate key overwrites an earlier one.
    var values = new LinkedHashMap<String, String>();
    for (var raw : text.split("\n", -1)) {
      var line = raw.strip();
      int equals = line.indexOf('=');
      // An equals index of zero or below skips lines with no '=' or with an empty key, such as
      // "=5".
      if (line.startsWith("[")
          || line.startsWith(";")
          || line.startsWith("#")
          || equals <= 0) {
        continue;
      }
      // An empty value is kept here. The number method then fails to parse it and returns the
      // fallback.
      values.put(line.substring(0, equals).strip(), line.substring(equals + 1).strip());
    }

    var band = Band.ofKey(values.getOrDefault("band", ""), Default.band);
    var frequency = number(values.get("frequency"), Default.frequencyHz);
    // A frequency outside the tunable range falls back to the band's start, not Default's:
    // frequency=10 with band=air gives 118_000_000. Squelch and gain are first bounded to 0..1000
    // as longs so the int cast cannot overflow, then clamped again: gain=99999 becomes 1000, then
    // 49.
    return new Settings(
        band,
        frequency >= Band.LowestHz && frequency <= Band.HighestHz ? frequency : band.startHz(),
        Mode.ofKey(values.getOrDefault("mode", ""), Default.mode),
        Dial.clampSquelch((int) Math.max(0, Math.min(1000, number(values.get("squelch_level"), 0)))),
        Tuning.clampGain((int) Math.max(0, Math.min(1000, number(values.get("gain"), Default.gainDb)))),
        (int) Math.max(0, Math.min(100, number(values.get("volume"), Default.volume))));
  }

  public String write() {
    return "[tuning]\nband = " + band.key()
        + "\nfrequency = " + frequencyHz
        + "\nmode = " + mode.key()
        + "\nsquelch_level = " + squelch
        + "\ngain = " + gainDb
        + "\n\n[sound]\nvolume = " + volume + "\n";
  }

  /**
   * Returns the fallback both for a missing key and for text that is not a whole number, such as
   * "1.5".
   */
  private static long number(@Nullable String text, long fallback) {
    if (text == null) {
      return fallback;
    }
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
