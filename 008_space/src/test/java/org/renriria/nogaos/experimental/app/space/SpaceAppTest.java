/*
 * Starts the space app in a bare `JInternalFrame`, then opens each chapter by selecting it in the
 * chapter list and works its picture: drag, arrow keys, the slider and the checkbox. The shown
 * chapter page is found as the visible card of the `CardLayout` panel, and labels, slider,
 * checkbox and board are looked up inside it. `assertWords` is the shared check, passing when an
 * action changes the first two labels or the board's painted pixels. Keys are sent by running the
 * board's bound action straight from its input and action maps, so no focus or visible window is
 * needed. The `Spin` test flushes the event queue once so the timer's ticks are seen.
 */
package org.renriria.nogaos.experimental.app.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.Apps;

/** The space lessons as the host starts them: each picture's drag, keys, slider and checkbox, and the browsing. */
class SpaceAppTest {

    private final JInternalFrame window = new JInternalFrame();
    private App app;
    private JList<?> chapters;

    @BeforeEach
    void start() {
        // Started fresh before each test, so every test begins on the first chapter.
        app = new SpaceAppInfo().start(window, new Apps("space", window, null));
        // The first `JList` in the window is taken to be the chapter list.
        chapters = find(window, JList.class).getFirst();
    }

    @Test
    void previousNextAndTheLessonMenuTurnTheChaptersAndStopAtTheEnds() {
        JButton previous = button("Previous");
        JButton next = button("Next");
        // On the first chapter there is nothing before it, so `Previous` starts disabled.
        assertFalse(previous.isEnabled());
        next.doClick();
        assertEquals(1, chapters.getSelectedIndex());
        // The lesson menu's `Next` and `Previous` turn the same chapter list as the buttons.
        menuItem("Next").doClick();
        assertEquals(2, chapters.getSelectedIndex());
        menuItem("Previous").doClick();
        previous.doClick();
        assertEquals(0, chapters.getSelectedIndex());
        // Index 5 is the last chapter, so both `Next` controls are disabled there.
        chapters.setSelectedIndex(5);
        assertFalse(next.isEnabled());
        assertFalse(menuItem("Next").isEnabled());
        // `Exit` closes the host window itself.
        menuItem("Exit").doClick();
        assertTrue(window.isClosed());
    }

    @Test
    void dayTurnsByDragKeysAndSliderAndSpinsOnTheTimer() throws Exception {
        Board earth = open(0);
        String first = line(0);
        // The Earth chapter opens showing 14:00.
        assertTrue(first.contains("14:00"), first);
        // A drag up and left across the picture turns the day, so the time line changes.
        drag(earth, 390, 180, 290, 280);
        assertNotEquals(first, line(0));
        assertWords(earth, () -> key(earth, KeyEvent.VK_RIGHT, 0));
        // Shift with the left arrow is bound as well as the plain arrow.
        assertWords(earth, () -> key(earth, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK));
        assertWords(earth, () -> slider().setValue(200));
        button("Spin").doClick();
        String spinning = line(0);
        assertTrue(spinning.startsWith("The Earth is spinning"), spinning);
        // Gives the spin timer time to fire, then the empty `invokeAndWait` lets the queued ticks
        // run before the slider is read.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        // The timer moved the slider away from the 200 set above.
        assertNotEquals(200, slider().getValue(), "the timer turns the Earth");
        button("Stop").doClick();
        // Stopping replaces the spinning line.
        assertFalse(line(0).startsWith("The Earth is spinning"));
    }

    @Test
    void yearMovesAlongTheOrbitAndSnapsToMonthStarts() {
        Board orbit = open(1);
        // A drag along the orbit, with snapping on from the start, ends on a month start.
        assertWords(orbit, () -> drag(orbit, 570, 192, 320, 304));
        assertTrue(isMonthStart(slider().getValue()), "snapping lands on a month start");
        // The click turns snapping off, so the arrow key after it moves a single day.
        checkBox().doClick();
        assertWords(orbit, () -> key(orbit, KeyEvent.VK_RIGHT, 0));
        assertFalse(isMonthStart(slider().getValue()), "without snapping a key moves one day");
        assertWords(orbit, () -> slider().setValue(100));
    }

    @Test
    void moonMovesAlongItsPathAndNamesThePhase() {
        Board moon = open(2);
        // Dragging the Moon from x 398 to 142 at the same height takes it across its path to full
        // or new moon.
        assertWords(moon, () -> drag(moon, 398, 180, 142, 180));
        assertTrue(line(0).startsWith("Full moon") || line(0).startsWith("New moon"), line(0));
        assertWords(moon, () -> key(moon, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK));
        assertWords(moon, () -> slider().setValue(90));
    }

    @Test
    void sunCountsTheEarthsAcrossAndShowsGrownUpNumbers() {
        Board sun = open(3);
        assertWords(sun, () -> drag(sun, 250, 180, 530, 180));
        assertWords(sun, () -> key(sun, KeyEvent.VK_LEFT, 0));
        // At `EARTHS_ACROSS` the line shows 109.
        slider().setValue(SunPicture.EARTHS_ACROSS);
        assertTrue(line(0).contains("109"), line(0));
        int[] before = pixels(sun);
        // Ticking the checkbox draws the width labels, so the painted pixels differ.
        checkBox().doClick();
        assertFalse(Arrays.equals(before, pixels(sun)), "the width labels show");
    }

    @Test
    void planetsArePickedByClickAndByArrows() {
        Board planets = open(4);
        // The planets chapter starts on Jupiter.
        assertTrue(line(0).startsWith("Jupiter"), line(0));
        // A drag that starts and ends on the same point acts as a click at (60, 92).
        assertWords(planets, () -> drag(planets, 60, 92, 60, 92));
        assertWords(planets, () -> key(planets, KeyEvent.VK_RIGHT, 0));
    }

    @Test
    void milkyWayZoomsOutByKeysAndSlider() {
        Board galaxy = open(5);
        // The right arrow zooms out one step, as the slider does.
        assertWords(galaxy, () -> key(galaxy, KeyEvent.VK_RIGHT, 0));
        assertWords(galaxy, () -> slider().setValue(4));
        assertTrue(line(0).contains("Milky Way"), line(0));
    }

    private static boolean isMonthStart(int day) {
        // Day of the year, counted from 0, on which each month begins in a 365-day year; for
        // example 59 = 31 + 28 is the first of March.
        int[] starts = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        return Arrays.stream(starts).anyMatch(s -> s == day);
    }

    private Container page() {
        // The first component laid out by a `CardLayout` holds one card per chapter, and only the
        // shown card is visible.
        return (Container) Arrays.stream(((Container) find(window, JComponent.class).stream()
                        .filter(c -> c.getLayout() instanceof java.awt.CardLayout).findFirst().orElseThrow())
                        .getComponents())
                .filter(Component::isVisible).findFirst().orElseThrow();
    }

    /** Opens the chapter and gives its picture its board size, so pixels are board units. */
    private Board open(int chapter) {
        // Selecting in the list is what switches the card that `page` returns next.
        chapters.setSelectedIndex(chapter);
        // Only the focusable board is taken, the one that carries the key bindings.
        Board board = find(page(), Board.class).stream().filter(Component::isFocusable).findFirst().orElseThrow();
        // The window is never shown, so without this size the board would have no area to paint or
        // hit-test.
        board.setSize(board.boardWidth(), board.boardHeight());
        return board;
    }

    private String line(int index) {
        // Labels are counted in depth-first order on the shown page, so index 0 is the first label
        // there.
        return find(page(), JLabel.class).get(index).getText();
    }

    private void assertWords(Board board, Runnable change) {
        // Text and pixels are taken before the change so either kind of change counts.
        String before = line(0) + line(1);
        int[] pixels = pixels(board);
        change.run();
        // Fails only when both the two label texts and every pixel are unchanged.
        assertTrue(!before.equals(line(0) + line(1)) || !Arrays.equals(pixels, pixels(board)), "nothing changed");
    }

    private static int[] pixels(Board board) {
        // Paints into an off-screen ARGB image of the board's current size and returns its pixels
        // for `Arrays.equals`.
        BufferedImage image = new BufferedImage(board.getWidth(), board.getHeight(), BufferedImage.TYPE_INT_ARGB);
        board.paint(image.createGraphics());
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static void drag(Board board, int fromX, int fromY, int toX, int toY) {
        // Press, a drag to the midpoint, a drag to the end and release, so the handler sees motion
        // in between as well as the end point.
        board.dispatchEvent(mouse(board, MouseEvent.MOUSE_PRESSED, fromX, fromY));
        board.dispatchEvent(mouse(board, MouseEvent.MOUSE_DRAGGED, (fromX + toX) / 2, (fromY + toY) / 2));
        board.dispatchEvent(mouse(board, MouseEvent.MOUSE_DRAGGED, toX, toY));
        board.dispatchEvent(mouse(board, MouseEvent.MOUSE_RELEASED, toX, toY));
    }

    private static MouseEvent mouse(Board board, int id, int x, int y) {
        // Every event is sent as a left-button press with a click count of 1.
        return new MouseEvent(board, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
    }

    private static void key(Board board, int key, int modifiers) {
        // Reads the binding the board has for this key while focused and runs that action at once.
        Object name = board.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(key, modifiers));
        board.getActionMap().get(name).actionPerformed(new ActionEvent(board, ActionEvent.ACTION_PERFORMED, ""));
    }

    private JSlider slider() {
        return find(page(), JSlider.class).getFirst();
    }

    private JCheckBox checkBox() {
        return find(page(), JCheckBox.class).getFirst();
    }

    private JButton button(String text) {
        // The same button text can exist on other chapter pages, so only a button on the shown
        // page is taken.
        return find(window, JButton.class).stream().filter(b -> b.getText().equals(text))
                .filter(this::isOnShownPage).findFirst().orElseThrow();
    }

    private boolean isOnShownPage(AbstractButton button) {
        // Climbs from the button to the window; any hidden ancestor means its page is not shown.
        for (Component c = button; c != window; c = c.getParent()) {
            if (!c.isVisible()) {
                return false;
            }
        }
        return true;
    }

    private JMenuItem menuItem(String text) {
        JMenu menu = app.menus().getFirst().toMenu();
        // Runs the menu's selection listener as opening the menu would, so the items and their
        // enabled state match the current chapter before they are read.
        menu.getMenuListeners()[0].menuSelected(null);
        return Arrays.stream(menu.getMenuComponents()).filter(JMenuItem.class::isInstance).map(JMenuItem.class::cast)
                .filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
    }

    private static <T> List<T> find(Container root, Class<T> type) {
        // Each child is checked before its own children, so results come out in depth-first order,
        // parent first.
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container inner) {
                found.addAll(find(inner, type));
            }
        }
        return found;
    }
}
