package org.renriria.nogaos.experimental.app.geography;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.fs.FsPath;

/// The best score on each map in each game: the most stars achieved on it.
///
/// Kept in an INI file in the app's storage.
public final class Progress {

    private static final FsPath FILE = FsPath.of("/progress.ini");
    private static final String SECTION = "[stars]";

    private final AppStorage store;
    private final Map<String, Integer> best = new LinkedHashMap<>();

    public Progress(final AppStorage store) {
        this.store = store;
        if (store.exists(FILE)) {
            // The -1 limit keeps trailing empty lines; they have no '=' and are skipped like any
            // other.
            for (final var rawLine : new String(store.read(FILE), StandardCharsets.UTF_8).split("\n", -1)) {
                final var line = rawLine.strip();
                final var equals = line.indexOf('=');
                // Section headers are skipped and any key from any section is read; a line
                // starting with '=' has no key and is dropped.
                if (equals > 0 && !line.startsWith("[")) {
                    try {
                        // If a key repeats, the later line wins.
                        best.put(line.substring(0, equals).strip(), Integer.parseInt(line.substring(equals + 1).strip()));
                    } catch (final NumberFormatException ignored) {
                        // A malformed line is skipped.
                    }
                }
            }
        }
    }

    /// The most stars achieved on this map in this game, 0 if none.
    public int stars(final String mapId, final Game game) {
        return best.getOrDefault(key(mapId, game), 0);
    }

    /// Keeps the score if it beats the best so far, and then writes the whole file again.
    public void record(final String mapId, final Game game, final int stars) {
        // Equal or lower scores change nothing and leave the file untouched.
        if (stars <= stars(mapId, game)) {
            return;
        }
        best.put(key(mapId, game), stars);
        // The file is rewritten with a single section; insertion order keeps the keys in a stable
        // order.
        final var out = new StringBuilder(SECTION).append('\n');
        for (final var entry : best.entrySet()) {
            out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        store.write(FILE, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /// One map has several games, and thus several own records
    private static String key(final String mapId, final Game game) {
        // Locale.ROOT keeps the lower-casing the same in every locale, so a key written under one
        // locale is found under another.
        return mapId + "." + game.name().toLowerCase(Locale.ROOT);
    }
}
