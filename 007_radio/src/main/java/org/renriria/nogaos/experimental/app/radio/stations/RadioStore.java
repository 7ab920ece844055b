package org.renriria.nogaos.experimental.app.radio.stations;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.fs.FsPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persists the tuning settings and the station list to the app's storage. */
public final class RadioStore {
  private static final Logger log = LoggerFactory.getLogger(RadioStore.class);

  private static final FsPath SettingsFile = FsPath.Root.resolve("settings.ini");
  private static final FsPath StationsFile = FsPath.Root.resolve("stations.txt");

  private final AppStorage storage;

  public RadioStore(AppStorage storage) {
    this.storage = storage;
  }

  /** What is written there, or the defaults before anything has been saved. */
  public Settings settings() {
    var text = readText(SettingsFile);
    // A missing or unreadable file reaches here as an empty string, so it gets the defaults just
    // as an empty file does.
    return text.isEmpty() ? Settings.Default : Settings.read(text);
  }

  public void save(Settings settings) {
    writeText(SettingsFile, settings.write());
  }

  /** The stored stations; empty when the file is missing or unreadable. */
  public List<Station> stations() {
    return StationList.read(readText(StationsFile));
  }

  public void saveStations(List<Station> stations) {
    writeText(StationsFile, StationList.write(stations));
  }

  private String readText(FsPath path) {
    try {
      // A failed read is logged and answered with an empty string, never thrown, so a damaged
      // store falls back to defaults.
      if (!storage.exists(path)) return "";
      return new String(storage.read(path), StandardCharsets.UTF_8);
    } catch (RuntimeException e) {
      log.warn("Could not read {}: {}", path, e.toString());
      return "";
    }
  }

  private void writeText(FsPath path, String text) {
    // A failed write is only logged, so the caller cannot tell that it did not land.
    try {
      storage.write(path, text.getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      log.warn("Could not write {}: {}", path, e.toString());
    }
  }
}
