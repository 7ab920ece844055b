package org.renriria.nogaos.experimental.app.geography;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.fs.FsPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the maps come from: every GeoJSON file dropped into {@code /Maps} of the shared storage
 * shows up in the menu, followed by the maps bundled in the jar.
 */
public final class MapLibrary {

    private static final Logger log = LoggerFactory.getLogger(MapLibrary.class);

    private static final Messages messages = Messages.of(MapLibrary.class);

    private static final FsPath FOLDER = FsPath.of("/Maps");
    private static final FsPath README = FOLDER.resolve("README.txt");

    /** The bundled maps, as resources under {@code maps/}, in menu order. */
    private static final List<String> BUNDLED =
            List.of("1-valles-oriental", "2-spain", "3-europe", "4-world");

    private final AppStorage shared;

    public MapLibrary(final AppStorage shared) {
        this.shared = shared;
    }

    /** The shared folder's maps sorted by id, then the bundled maps. */
    public List<MapData> maps() {
        // Maps from the shared folder come first, then the bundled ones.
        final List<MapData> maps = new ArrayList<>(familyMaps());
        for (final String name : BUNDLED) {
            try (final InputStream in =
                         MapLibrary.class.getResourceAsStream("maps/" + name + ".geojson")) {
                if (in == null) {
                    // A missing or unparseable bundled map fails the whole list. Only
                    // shared-folder maps are skipped one by one.
                    throw new IllegalStateException("Bundled map not found: " + name);
                }
                maps.add(MapData.parse(name, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (final IOException e) {
                throw new IllegalStateException("Failed to read bundled map: " + name, e);
            }
        }
        return maps;
    }

    private List<MapData> familyMaps() {
        final List<MapData> maps = new ArrayList<>();
        try {
            // The readme is written once into the folder, when it is missing, and never
            // overwritten.
            if (!this.shared.exists(README)) {
                this.shared.write(README, messages.t("library.readme").getBytes(StandardCharsets.UTF_8));
            }
            for (final AppStorage.Entry entry : this.shared.list(FOLDER)) {
                final String name = entry.name();
                final String lower = name.toLowerCase(Locale.ROOT);
                // The extension match ignores case, so "Alps.GeoJSON" is read too.
                if (entry.folder() || !(lower.endsWith(".geojson") || lower.endsWith(".json"))) {
                    continue;
                }
                try {
                    final String text =
                            new String(this.shared.read(entry.path()), StandardCharsets.UTF_8);
                    // The id drops only the last extension, e.g. "alps.v2.json" gives "alps.v2".
                    // Progress is stored by id, so a shared map named like a bundled one shares
                    // its stars.
                    maps.add(MapData.parse(name.substring(0, name.lastIndexOf('.')), text));
                } catch (final RuntimeException e) {
                    // One broken map must not hide the rest of the library.
                    log.warn("Skipping map {}: {}", name, e.toString());
                }
            }
        } catch (final RuntimeException e) {
            // No shared storage or a broken folder: the bundled maps remain available.
            log.warn("Family maps folder unavailable: {}", e.toString());
        }
        // Plain string order is case-sensitive, so "Zoo" sorts before "alps".
        maps.sort(Comparator.comparing(MapData::id));
        return maps;
    }
}
