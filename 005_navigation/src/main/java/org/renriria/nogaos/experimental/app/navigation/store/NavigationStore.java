/*
 * Keeps the navigation settings and the user's own places as two UTF-8 text files at the root of
 * the app's storage. readText returns an empty string when a file is absent. That lets settings()
 * fall back to Settings.Default and places() to an empty list. Each save writes the whole text of
 * its file.
 */
package org.renriria.nogaos.experimental.app.navigation.store;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.fs.FsPath;
import org.renriria.nogaos.experimental.app.navigation.gpx.GpxReader;
import org.renriria.nogaos.experimental.app.navigation.gpx.GpxWriter;
import org.renriria.nogaos.experimental.app.navigation.settings.Settings;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;

/**
 * Where the app's two little files live — settings and own places — over the
 * sandboxed {@link AppStorage}.
 */
public final class NavigationStore {

    private static final FsPath SettingsFile = FsPath.Root.resolve("settings.ini");
    private static final FsPath PlacesFile = FsPath.Root.resolve("places.gpx");

    private final AppStorage storage;

    public NavigationStore(final AppStorage storage) {
        this.storage = storage;
    }

    public Settings settings() {
        String text = readText(SettingsFile);
        // A file that exists but holds no text gets the same defaults as a missing one, since only
        // emptiness is checked.
        return text.isEmpty() ? Settings.Default : Settings.read(text);
    }

    public void save(final Settings settings) {
        writeText(SettingsFile, settings.write());
    }

    public List<Waypoint> places() {
        String text = readText(PlacesFile);
        // The empty case returns List.of(), which is unmodifiable, so a caller that wants to add
        // places must copy it first.
        return text.isEmpty() ? List.of() : GpxReader.read(text);
    }

    public void savePlaces(final List<Waypoint> own) {
        writeText(PlacesFile, GpxWriter.write(own));
    }

    private String readText(final FsPath path) {
        if (!storage.exists(path)) {
            return "";
        }
        return new String(storage.read(path), StandardCharsets.UTF_8);
    }

    private void writeText(final FsPath path, final String text) {
        storage.write(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
