/*
 * Stores the station list as one line per station, holding frequency, mode key, name and gain
 * separated by tabs. The read method is lenient: it skips rows that do not parse and keeps at most
 * MaxStations. The write method emits each given station with all four fields.
 */
package org.renriria.nogaos.experimental.app.radio.stations;

import java.util.ArrayList;
import java.util.List;

import org.renriria.nogaos.experimental.app.radio.tuning.Band;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;
import org.renriria.nogaos.experimental.app.radio.tuning.Tuning;

/** Reads and writes [stations.txt]: one tab-separated station per line. */
public final class StationList {
  public static final int MaxStations = 200;

  private StationList() {
  }

  /** What could be read of the file. Blank and malformed rows are skipped, and at most MaxStations kept. */
  public static List<Station> read(String text) {
    var stations = new ArrayList<Station>();
    for (var line : text.split("\n", -1)) {
      // Dropping '\r' lets files with CRLF line endings parse.
      var fields = line.replace("\r", "").split("\t", -1);
      // Three fields form a row without gain, which gets the default. An empty line splits into
      // one field and is skipped. Once 200 stations are kept, every later row is skipped.
      if (fields.length < 3 || fields.length > 4 || stations.size() >= MaxStations) {
        continue;
      }
      long hz;
      try {
        hz = Long.parseLong(fields[0].strip());
      } catch (NumberFormatException ignored) {
        continue;
      }
      var name = Station.clean(fields[2]);
      if (hz < Band.LowestHz || hz > Band.HighestHz || name.isEmpty()) {
        continue;
      }
      // An unknown mode key falls back to NarrowFm.
      stations.add(new Station(name, hz, Mode.ofKey(fields[1].strip(), Mode.NarrowFm),
          fields.length == 4 ? gain(fields[3]) : Tuning.DefaultGainDb));
    }
    // The returned list cannot be modified.
    return List.copyOf(stations);
  }

  public static String write(List<Station> stations) {
    var out = new StringBuilder();
    for (var station : stations) {
      out.append(station.frequencyHz())
          .append('\t').append(station.mode().key())
          .append('\t').append(station.name())
          .append('\t').append(station.gainDb())
          .append('\n');
    }
    return out.toString();
  }

  /**
   * Returns the default gain when the gain field is not a whole number.
   */
  private static int gain(String text) {
    try {
      return Integer.parseInt(text.strip());
    } catch (NumberFormatException e) {
      return Tuning.DefaultGainDb;
    }
  }
}
