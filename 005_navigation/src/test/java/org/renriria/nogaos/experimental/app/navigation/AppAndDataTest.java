/*
 * Starts the navigation app as the host does, with a trip file to open, and checks that a View
 * toggle is written at once to settings.ini. The other tests check the data behind the chart and
 * call sheets. Own waypoints must round-trip through places.gpx, and the simulator must derive
 * speed and course from two placements. The bundled coastline and Catalan places must cover the
 * coast, and the call sheets in each CallLanguage must be fully filled.
 */
package org.renriria.nogaos.experimental.app.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.i18n.Language;
import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.experimental.app.navigation.call.CallLanguage;
import org.renriria.nogaos.experimental.app.navigation.call.CallSheets;
import org.renriria.nogaos.experimental.app.navigation.coast.Land;
import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.fix.FixQuality;
import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.simulator.Simulator;
import org.renriria.nogaos.experimental.app.navigation.store.NavigationStore;
import org.renriria.nogaos.experimental.app.navigation.waypoints.BundledPlacesReader;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointBook;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointKind;

/** The app started as the host starts it, and the data its chart and sheets rest on. */
class AppAndDataTest {

    /**
     * Builds each menu whose title matches and returns its first item with that label. Null
     * entries are skipped, and an AssertionError names "menu > label" when nothing matches.
     */
    private static JMenuItem item(List<AppMenu> menus, String menu, String label) {
        for (AppMenu m : menus) {
            if (m.title().equals(menu)) {
                JMenu built = m.toMenu();
                for (int i = 0; i < built.getItemCount(); i++) {
                    // JMenu.getItem gives null for entries that are not menu items, such as
                    // separators.
                    if (built.getItem(i) != null && built.getItem(i).getText().equals(label)) {
                        return built.getItem(i);
                    }
                }
            }
        }
        throw new AssertionError(menu + " > " + label);
    }

    @Test
    void launchedTripOpensForViewingAndViewTogglesAreKept(@TempDir Path dir) throws Exception {
        // Apps.home() is the real home folder, not the temp dir; its cache folder is removed so
        // the run starts without cached data.
        Path home = Apps.home();
        deleteTree(home.resolve("cache"));
        // A trip with a name and two timed positions 60 seconds apart (1780308060 − 1780308000).
        Path trip = Files.writeString(dir.resolve("coast.trip"), """
                navigation-trip 1
                name Coast
                created 2026-06-01T10:00:00Z
                source simulated Simulator
                1780308000 41.300000 2.200000 6.0 90.0
                1780308060 41.300000 2.202000 6.0 90.0
                """);
        var frame = new JInternalFrame();
        // The trip path is handed to Apps as the file to open, the way a launch does it.
        var menus = new NavigationAppInfo().start(frame, new Apps("navigation", frame, trip)).menus();
        // An empty invokeAndWait returns only after work already queued on the event thread has
        // run.
        SwingUtilities.invokeAndWait(() -> { });
        // The trip's name comes first in the frame title.
        assertEquals("Coast - Coastal Navigation", frame.getTitle());

        // The first click turns the grid off, so it starts on, and grid = false is already in the
        // file after that one click.
        SwingUtilities.invokeAndWait(() -> item(menus, "View", "Grid").doClick());
        String ini = Files.readString(home.resolve("user/navigation/settings.ini"));
        assertTrue(ini.contains("grid = false"), ini);
        SwingUtilities.invokeAndWait(() -> item(menus, "View", "Grid").doClick());
        assertTrue(Files.readString(home.resolve("user/navigation/settings.ini")).contains("grid = true"));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void ownWaypointsAreKeptInPlacesGpx(@TempDir Path dir) {
        var store = new NavigationStore(new AppStorage(dir));
        var book = new WaypointBook();
        var kept = Waypoint.entered("Cala", new Position(41.85, 3.13), WaypointKind.Anchorage);
        book.add(kept);
        book.add(Waypoint.entered("Gone", new Position(41.2, 1.8), WaypointKind.Waypoint));
        // own() index 1 is "Gone", the second one added, and it is removed by its id.
        book.remove(book.own().get(1).id());
        store.savePlaces(book.own());
        assertTrue(Files.exists(dir.resolve("places.gpx")));
        assertEquals(List.of(kept), store.places());
    }

    @Test
    void simulatedBoatSailsFromPlacementToPlacement() {
        var start = Instant.parse("2026-06-01T10:00:00Z");
        var sim = new Simulator(start);
        // The boat sits for six minutes and is then placed one minute of latitude, one nautical
        // mile, due north. A one-second step reports 1 NM over 0.1 h, so 10 knots at course 0.
        sim.setPosition(new Position(41.3, 2.2));
        sim.step(Duration.ofMinutes(6));
        sim.setPosition(new Position(41.3 + 1 / 60.0, 2.2));
        Fix fix = sim.step(Duration.ofSeconds(1));
        assertEquals(10.0, fix.speedKnots(), 0.02, "one mile in six minutes");
        assertEquals(0.0, fix.courseTrue(), 1e-9);
        assertEquals(FixSource.Simulator, fix.source());
        assertEquals(FixQuality.Autonomous, fix.quality());
    }

    @Test
    void chartDataCoversTheCatalanCoastWithItsTownsAndPorts() throws Exception {
        // Sample points on either side of the coastline: two inland and two at sea.
        var land = Land.westernMediterranean();
        assertTrue(land.isLand(new Position(41.60, 2.00)), "inland Catalonia");
        assertTrue(land.isLand(new Position(41.98, 2.82)), "Girona");
        assertFalse(land.isLand(new Position(41.30, 2.40)), "off Barcelona");
        assertFalse(land.isLand(new Position(40.60, 1.00)), "off the Ebro delta");
        // The bounds start inverted so the first ring sets all four.
        double west = 180, south = 90, east = -180, north = -90;
        for (var ring : land.rings()) {
            west = Math.min(west, ring.west());
            south = Math.min(south, ring.south());
            east = Math.max(east, ring.east());
            north = Math.max(north, ring.north());
        }
        // The rings together must reach at least 0.30°E to 3.30°E and 40.45°N to 42.50°N.
        assertTrue(west <= 0.30 && south <= 40.45 && east >= 3.30 && north >= 42.50);

        var places = BundledPlacesReader.catalonia(Language.English);
        assertTrue(places.ports().size() >= 20 && places.towns().size() >= 20);
        for (var port : places.ports()) {
            assertTrue(port.position().latitude() > 40.45 && port.position().latitude() < 42.5, port.name());
        }
        // comarcaOf looks a place up by its id.
        assertEquals("Barcelonès", places.comarcaOf("barcelona"));
    }

    @Test
    void callSheetsSpeakInThreeLanguagesWithEveryLineFilled() {
        var fix = new Fix(Instant.parse("2026-06-01T10:00:00Z"), new Position(41.3875, 2.2), 5.0, 45.0,
                null, FixQuality.Autonomous, 8, 0.9, FixSource.Simulator);
        for (var language : CallLanguage.values()) {
            var sheets = new CallSheets(language);
            var all = new ArrayList<String>();
            // Four kinds of sheet, some given null arguments, so missing data must still leave
            // every line filled.
            for (var sheet : List.of(sheets.mayday(fix), sheets.panPan(null), sheets.positionReport(fix, null),
                    sheets.berthRequest(null, fix, fix.time(), java.time.ZoneOffset.UTC))) {
                all.addAll(sheet.before());
                sheet.turns().forEach(t -> all.add(t.text()));
            }
            // Any "!" or "{" across the joined lines of every sheet counts as a line left
            // unfilled.
            assertFalse(String.join("\n", all).contains("!"), language + ": " + all);
            assertFalse(String.join("\n", all).contains("{"), language + ": " + all);
        }
        // 0.3875° is 23.25 minutes, spoken as 23.3 with the degree and minute digits said one by
        // one.
        assertTrue(new CallSheets(CallLanguage.Catalan).spokenPosition(new Position(41.3875, 2.2))
                .startsWith("quatre u graus dos tres coma tres minuts nord"));
        // Digits are spoken singly, and the leading zero is kept.
        assertTrue(new CallSheets(CallLanguage.Spanish).spokenDigits("09").equals("cero nueve"));
    }

    /**
     * Paths are deleted in reverse sorted order so each folder's contents go before the folder
     * itself; failed deletes are ignored.
     */
    private static void deleteTree(Path root) throws Exception {
        if (Files.exists(root)) {
            try (var walk = Files.walk(root)) {
                walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
