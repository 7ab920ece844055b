/*
 * Writes small GeoJSON family maps into a temporary shared storage and starts GeographyApp on
 * them, with a separate user storage for progress. Each game is then played through Swing buttons
 * and labels and through a MapView sized to 720 by 470. Mouse events reach the view at pixel
 * positions worked out from how each test map fits that size. Results are read from labels, from
 * Progress and from progress.ini. One test instead starts through GeographyAppInfo, to check the
 * bundled maps, the menus and Exit.
 */
package org.renriria.nogaos.experimental.app.geography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.fs.FsPath;

class GeographyAppTest {

    @TempDir
    Path home;

    private final JInternalFrame window = new JInternalFrame();
    private AppStorage shared;
    private AppStorage user;
    private GeographyApp app;

    /** A family map of 0.01° squares near (0, 0) given as {lon, lat, name}, plus cities. */
    private void familyMap(final String file, final String squares, final String cities) {
        final List<String> features = new ArrayList<>();
        for (final String square : squares.split(";")) {
            final String[] s = square.split(",");
            final double x = Double.parseDouble(s[0]);
            final double y = Double.parseDouble(s[1]);
            final double d = s.length > 3 ? Double.parseDouble(s[3]) : 0.01;
            features.add("{\"properties\":{\"name\":\"" + s[2] + "\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[["
                    + x + "," + y + "],[" + (x + d) + "," + y + "],[" + (x + d) + "," + (y + d) + "],[" + x + "," + (y + d) + "]]]}}");
        }
        // The empty case is checked first because "".split(";") yields one empty element, and c[2]
        // would then fail.
        for (final String city : cities.isEmpty() ? new String[0] : cities.split(";")) {
            final String[] c = city.split(",");
            features.add("{\"properties\":{\"name\":\"" + c[2] + "\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                    + c[0] + "," + c[1] + "]}}");
        }
        // The whole FeatureCollection goes under /Maps/ with the given name. The extension
        // matters: .json and .GeoJSON are read, and .txt is skipped.
        shared.write(FsPath.of("/Maps/" + file), ("{\"features\":[" + String.join(",", features) + "]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void start() {
        // The app is built directly, not through GeographyAppInfo, so that both the library and
        // the progress use the temporary storages.
        app = new GeographyApp(window, new Apps("geography", window, null), new MapLibrary(shared), new Progress(user));
    }

    @BeforeEach
    void setUpStorage() {
        // @TempDir provides a fresh directory for each test, so no test sees another test's maps
        // or stars.
        shared = new AppStorage(home.resolve("shared"));
        user = new AppStorage(home.resolve("user"));
    }

    /**
     * The walk is depth-first in tree order, keeping each component of the type that passes the
     * test.
     */
    private static <T extends Component> List<T> all(final Container root, final Class<T> type, final Predicate<T> test) {
        final List<T> found = new ArrayList<>();
        for (final Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof final Container inner) {
                found.addAll(all(inner, type, test));
            }
        }
        return found;
    }

    /** The game button of the given row (0 = first map) on the maps menu. */
    private void play(final int row, final String game) {
        // Rows count the matching buttons in tree order, so row 0 is the first map listed; a
        // missing row throws.
        all(window, JButton.class, b -> b.getText().equals(game)).get(row).doClick();
    }

    private String prompt() {
        // The prompt is the first centred bold label other than the maps menu's heading.
        return all(window, JLabel.class, l -> l.getHorizontalAlignment() == JLabel.CENTER && l.getFont().isBold()
                && !l.getText().equals("Choose a map and a game")).getFirst().getText();
    }

    private boolean hasLabel(final String text) {
        return !all(window, JLabel.class, l -> l.getText().equals(text)).isEmpty();
    }

    private MapView map() {
        final MapView view = all(window, MapView.class, v -> true).getFirst();
        // The view is never shown, so it is given its size on every lookup; all the pixel
        // positions in these tests assume 720 by 470.
        view.setSize(720, 470);
        return view;
    }

    private void click(final int x, final int y) {
        final MapView view = map();
        // A press and a release at the same point, with no drag between them, make one click.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private void move(final int id, final int x, final int y) {
        final MapView view = map();
        // A motion event with no button and a click count of zero.
        view.dispatchEvent(new MouseEvent(view, id, 0, 0, x, y, 0, false, MouseEvent.NOBUTTON));
    }

    private void menu(final String label) {
        menu(app.menus(), label);
    }

    private static void menu(final List<AppMenu> menus, final String label) {
        for (final AppMenu menu : menus) {
            for (final Component item : menu.toMenu().getMenuComponents()) {
                // Every item with the label is clicked, across all menus, not just the first.
                if (item instanceof final AbstractButton button && label.equals(button.getText())) {
                    button.doClick();
                }
            }
        }
    }

    @Test
    void startsOnTheMapsMenuOfTheBundledMapsAndExits() {
        final JInternalFrame frame = new JInternalFrame();
        final var started = new GeographyAppInfo().start(frame, new Apps("geography", frame, null));
        assertEquals(860, frame.getWidth());
        assertEquals(List.of("Game", "View"), started.menus().stream().map(AppMenu::title).toList());
        // Each of the four bundled maps gives a Cities button.
        assertTrue(all(frame, JButton.class, b -> b.getText().equals("Cities")).size() >= 4);
        menu(started.menus(), "Exit");
        assertTrue(frame.isClosed());
    }

    @Test
    void starsIconClampsHandEditedCounts() {
        // Stars are compared pixel by pixel: 7 draws like 3 and −2 like 0, while 0 and 1 differ,
        // which shows the comparison can tell counts apart.
        assertEquals(pixels(new StarsIcon(3)), pixels(new StarsIcon(7)));
        assertEquals(pixels(new StarsIcon(0)), pixels(new StarsIcon(-2)));
        assertFalse(pixels(new StarsIcon(0)).equals(pixels(new StarsIcon(1))));
    }

    private static List<Integer> pixels(final StarsIcon icon) {
        final BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        // The component is passed as null, which the icon's paint code never reads.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return Arrays.stream(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())).boxed().toList();
    }

    @Test
    void bundledMapsOfferEveryGame() {
        final List<MapData> maps = new MapLibrary(shared).maps();
        assertEquals(List.of("1-valles-oriental", "2-spain", "3-europe", "4-world"), maps.stream().map(MapData::id).toList());
        for (final MapData map : maps) {
            assertTrue(MapView.askable(map).size() >= 4, map.id());
            assertTrue(map.cities().size() >= 2, map.id());
            assertFalse(map.credit().isEmpty(), map.id());
        }
    }

    @Test
    void familyMapsComeFirstSortedAndBrokenOnesAreSkipped() {
        familyMap("zoo.json", "0,0,A;0.01,0,B", "");
        // Family maps in files ending in .json and .GeoJSON are both read.
        familyMap("Alps.GeoJSON", "0,0,C;0.01,0,D", "");
        // The broken, empty and text files are skipped, leaving 2 family maps and 4 bundled ones,
        // 6 in all.
        shared.write(FsPath.of("/Maps/broken.geojson"), "{\"features\":[".getBytes(StandardCharsets.UTF_8));
        shared.write(FsPath.of("/Maps/empty.json"), "{\"features\":[]}".getBytes(StandardCharsets.UTF_8));
        shared.write(FsPath.of("/Maps/notes.txt"), "x".getBytes(StandardCharsets.UTF_8));
        final List<String> ids = new MapLibrary(shared).maps().stream().map(MapData::id).toList();
        // Map ids are file names without the extension, and family maps come before the bundled
        // ones.
        assertEquals(List.of("Alps", "zoo", "1-valles-oriental"), ids.subList(0, 3));
        assertEquals(6, ids.size());
        final String readme = new String(shared.read(FsPath.of("/Maps/README.txt")), StandardCharsets.UTF_8);
        assertTrue(readme.contains("GeoJSON"));
        // A README is written when none exists, and one that is already there is left alone.
        shared.write(FsPath.of("/Maps/README.txt"), "mine".getBytes(StandardCharsets.UTF_8));
        new MapLibrary(shared).maps();
        assertEquals("mine", new String(shared.read(FsPath.of("/Maps/README.txt")), StandardCharsets.UTF_8));
    }

    @Test
    void findRoundGradesAnswersKeepsTheBestStarsAndPlaysAgain() {
        // Fitted into 720 x 470, the two squares span x 18..702; their centres are at x 189 and 531.
        familyMap("garden.geojson", "0,0,Left;0.01,0,Right", "");
        start();
        play(0, "Find");
        assertTrue(hasLabel("1 of 2"));
        // The first question: three wrong picks give it away.
        final boolean left = prompt().equals("Click on Left");
        // The wrong square is whichever one the first prompt does not name.
        final int wrong = left ? 531 : 189;
        click(wrong, 235);
        assertTrue(hasLabel("That is " + (left ? "Right" : "Left") + ". Tries left: 2"));
        click(wrong, 235);
        click(wrong, 235);
        assertTrue(hasLabel("This is " + (left ? "Left" : "Right")));
        assertTrue(hasLabel("2 of 2"));
        // The second question asks for the other square, so this same click is its right answer on
        // the first try: 1 of 2, one star.
        click(wrong, 235);
        assertEquals("1 of 2 right on the first try", prompt());
        assertTrue(hasLabel("One star!"));
        assertEquals(1, new Progress(user).stars("garden", Game.FIND));

        all(window, JButton.class, b -> b.getText().equals("Play again")).getFirst().doClick();
        assertTrue(hasLabel("1 of 2"));
        for (int i = 0; i < 2; i++) {
            // Both questions answered right the first time give three stars, stored as
            // garden.find=3 under [stars].
            click(prompt().equals("Click on Left") ? 189 : 531, 235);
        }
        assertTrue(hasLabel("Three stars, perfect!"));
        assertEquals(3, new Progress(user).stars("garden", Game.FIND));
        assertTrue(new String(user.read(FsPath.of("/progress.ini")), StandardCharsets.UTF_8)
                .contains("[stars]\ngarden.find=3\n"));

        // Restart (F2) starts the round over; a worse round keeps the best stars.
        menu("Restart");
        assertTrue(hasLabel("1 of 2"));
        for (int i = 0; i < 6; i++) {
            // Always clicking the other square uses all three tries on each question, 6 clicks in
            // all, and scores none. The stored best of 3 is kept.
            click(prompt().equals("Click on Left") ? 531 : 189, 235);
        }
        assertTrue(hasLabel("No stars this time. Try again!"));
        assertEquals(3, new Progress(user).stars("garden", Game.FIND));
    }

    @Test
    void nameQuizDisablesTriedNamesAndEndsTheRound() {
        familyMap("quad.json", "0,0,A;0.01,0,B;0,0.01,C;0.01,0.01,D", "");
        start();
        play(0, "Name");
        assertEquals("What is the name of this place?", prompt());
        // The guard caps the loop at 16 clicks, enough for four questions at up to three tries
        // each.
        for (int guard = 0; guard < 16 && prompt().startsWith("What"); guard++) {
            // An enabled button whose text is one of the four names is chosen. The isEmpty check
            // is needed because contains("") is always true. A wrong pick disables the button it
            // was made on.
            final JButton first = all(window, JButton.class, b -> b.isEnabled() && "ABCD".contains(b.getText()) && !b.getText().isEmpty()).getFirst();
            first.doClick();
            if (hasLabel("Not that one. Tries left: 2") || hasLabel("Not that one. Tries left: 1")) {
                assertFalse(first.isEnabled());
            }
        }
        assertTrue(prompt().endsWith("of 4 right on the first try"), prompt());
    }

    @Test
    void citiesQuizPicksTheDots() {
        // The 0.02° square fits as 434 px, from (143, 18); the dots sit in its top-left and bottom-right quarters.
        familyMap("towns.json", "0,0,Land,0.02", "0.005,0.015,North;0.015,0.005,South");
        start();
        play(0, "Cities");
        final boolean north = prompt().equals("Click on North");
        // The North dot lies at 25% and 75% of the 434-pixel square, from (143, 18): 143 + 108.5 ≈
        // 252 and 18 + 108.5 ≈ 127. The South dot lies at 75% on both axes, 469 and 344.
        click(north ? 252 : 469, north ? 127 : 344);
        assertTrue(hasLabel("Right: " + (north ? "North" : "South")));
        click(north ? 469 : 252, north ? 344 : 127);
        assertTrue(hasLabel("Three stars, perfect!"));
    }

    @Test
    void exploreNamesTheTopmostPlaceAndZoomsPansAndFits() {
        // "Inner" lies inside "Outer" and is listed after it, so it is painted on top.
        familyMap("enclave.json", "0,0,Outer,0.02;0.02,0,Side,0.02;0.005,0.005,Inner", "");
        start();
        play(0, "Explore");
        // The three squares span 0.04° by 0.02°, so they fit at 171 px per 0.01° across x 18..702.
        // (189, 235) is therefore at 0.01°, 0.01°, inside Inner.
        move(MouseEvent.MOUSE_MOVED, 189, 235);
        assertEquals("Inner", prompt());
        move(MouseEvent.MOUSE_EXITED, 189, 235);
        // Pixel 10 lies left of the fitted map; zooming in brings "Outer" under it.
        move(MouseEvent.MOUSE_MOVED, 10, 235);
        assertEquals("Point at a place to see its name", prompt());
        menu("Zoom in");
        move(MouseEvent.MOUSE_MOVED, 10, 235);
        assertEquals("Outer", prompt());
        menu("Show the whole map");
        move(MouseEvent.MOUSE_MOVED, 10, 235);
        assertEquals("Point at a place to see its name", prompt());
        // The wheel zooms around the pointer.
        final MapView view = map();
        // A wheel rotation of −1 zooms in around (189, 235), which brings Outer under pixel 10.
        view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 189, 235, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
        move(MouseEvent.MOUSE_MOVED, 10, 235);
        assertEquals("Outer", prompt());
        menu("Show the whole map");
        // A drag moves the map and picks nothing: pixel 715 is right of the fitted map, then on "Side".
        move(MouseEvent.MOUSE_MOVED, 715, 235);
        assertEquals("Point at a place to see its name", prompt());
        // The drag moves the map 100 pixels to the right, so Side, which ran from x 360 to 702,
        // now covers 460..802 and pixel 715 falls on it.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 360, 235, 1, false, MouseEvent.BUTTON1));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, 0, 460, 235, 1, false, MouseEvent.BUTTON1));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 460, 235, 1, false, MouseEvent.BUTTON1));
        assertFalse(hasLabel("Side"));
        move(MouseEvent.MOUSE_MOVED, 715, 235);
        assertEquals("Side", prompt());
    }
}
