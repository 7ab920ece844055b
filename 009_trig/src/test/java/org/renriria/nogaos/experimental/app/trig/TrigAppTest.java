/*
 * Tests start the app through TrigAppInfo and turn its chapters with the buttons, the list and the
 * menu, then drive each of the four lessons on its own. Lessons are moved by mouse events sent
 * straight to a picture, by key actions looked up in its input and action maps, and by sliders and
 * check boxes. Results are read back from the lesson's text lines, and pictures are painted into
 * an off-screen image. The helpers at the end find components by walking the whole component tree.
 */
package org.renriria.nogaos.experimental.app.trig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.Apps;

class TrigAppTest {

    @Test
    void startsOnTheFirstOfFourChaptersAndTurnsByButtonsListAndMenu() {
        JInternalFrame window = new JInternalFrame();
        TrigAppInfo info = new TrigAppInfo();
        // TrigAppInfo.start hands only the window to TrigApp, so this Apps is built just to fill
        // the parameter.
        App app = info.start(window, new Apps("trig", window, null));
        assertEquals("trig", info.id());
        assertEquals(new Rectangle(12, 10, 1000, 660), window.getBounds());

        JList<?> chapters = all(window, JList.class).get(0);
        JButton previous = button(window, "Previous");
        JButton next = button(window, "Next");
        assertEquals(4, chapters.getModel().getSize());
        assertEquals("4. The wheel", chapters.getModel().getElementAt(3));
        // The constructor's setSelectedIndex(0) has already opened the first card through the
        // selection listener.
        assertShown(window, 0);
        assertFalse(previous.isEnabled());

        // Three steps take chapter 0 to 3, the last, where turn would hold any further click.
        next.doClick();
        next.doClick();
        next.doClick();
        assertShown(window, 3);
        assertFalse(next.isEnabled());
        JMenu menu = app.menus().get(0).toMenu();
        // Item 0 is Previous and item 1 is Next; at the last chapter only Previous is enabled.
        assertTrue(menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(1).isEnabled());
        // Previous turns to 2, and open also moves the list selection there.
        menu.getItem(0).doClick();
        assertShown(window, 2);
        assertEquals(2, chapters.getSelectedIndex());

        // A list selection alone reaches open through the listener, which also resets both
        // buttons.
        chapters.setSelectedIndex(0);
        assertShown(window, 0);
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());

        // Item 3 follows the separator at 2 and is Exit, which disposes the window.
        app.menus().get(0).toMenu().getItem(3).doClick();
        assertTrue(window.isClosed());
    }

    @Test
    void anglesArmFollowsPressDragKeysAndSliderWithoutJumpingAtTheWholeTurn() {
        AnglesLesson lesson = new AnglesLesson();
        Board picture = all(lesson.component(), Board.class).get(0);
        // The pivot is at (210, 185); the arm follows the pointer round to just past the start.
        drag(picture, 210, 85, 110, 185, 210, 285, 310, 186, 310, 175);
        assertEquals("A whole turn: 360°, back where it started.", line(lesson, 0));
        // From 360, a small then a big step to the left land on 344, so the two steps add up to
        // 16.
        key(picture, KeyEvent.VK_LEFT, false);
        key(picture, KeyEvent.VK_LEFT, true);
        assertEquals("The arm has turned 344°.", line(lesson, 0));
        assertEquals(344, all(lesson.component(), JSlider.class).get(0).getValue());

        // A press about 270 away from the pivot at (210, 185) leaves the text at 344, so it turns
        // nothing.
        drag(picture, 5, 360);
        assertEquals("The arm has turned 344°.", line(lesson, 0));
        all(lesson.component(), JSlider.class).get(0).setValue(90);
        assertEquals("A quarter turn: 90°.", line(lesson, 0));
        assertEquals("The two arms make a square corner.", line(lesson, 1));
        paints(picture);
    }

    @Test
    void ladderTakesItsAngleFromTheWallBaseAndShowsTheFormulaForGrownUps() {
        LadderLesson lesson = new LadderLesson();
        Board picture = all(lesson.component(), Board.class).get(0);
        // The wall's base is at (360, 318).
        drag(picture, 260, 218);
        // The press is 100 left of and 100 above the base, which gives 45°, and 100 × sin 45° =
        // 70.7 rounds to 71.
        assertEquals("At 45° the ladder reaches 71 up and stands 71 out.", line(lesson, 0));
        drag(picture, 400, 100);
        key(picture, KeyEvent.VK_RIGHT, true);
        assertEquals(60, all(lesson.component(), JSlider.class).get(0).getValue());
        assertEquals(" ", line(lesson, 2));
        all(lesson.component(), JCheckBox.class).get(0).doClick();
        assertTrue(line(lesson, 2).contains("sin 60°"));
        paints(picture);
    }

    @Test
    void slideRiseFollowsLengthWhileTheRulePerHundredFollowsOnlyTheAngle() {
        SlideLesson lesson = new SlideLesson();
        Board picture = all(lesson.component(), Board.class).get(0);
        List<JSlider> sliders = all(lesson.component(), JSlider.class);
        // At the starting 30°, 100 × sin 30° = 50.
        assertEquals("At 30°, every 100 of slide rises 50: exactly half, so 200 rises 100.", line(lesson, 1));
        sliders.get(1).setValue(200);
        // The foot is at (400, 318).
        drag(picture, 300, 218);
        // 200 × 0.7071 = 141.4, which rounds to 141 for both the rise and the run.
        assertEquals("A slide 200 long rises 141 and runs 141.", line(lesson, 0));
        assertEquals("At 45°, every 100 of slide rises 71, so 200 rises 141.", line(lesson, 1));
        key(picture, KeyEvent.VK_LEFT, false);
        assertEquals(44, sliders.get(0).getValue());
        all(lesson.component(), JCheckBox.class).get(0).doClick();
        // sin 44° is about 0.6947, so 100 of slide rises 69.
        assertEquals("sin 44° = 69 ÷ 100 = 0.69", line(lesson, 2));
        paints(picture);
    }

    @Test
    void wheelBarsGoBelowZeroPastNinetyAndOneEighty() {
        WheelLesson lesson = new WheelLesson();
        List<Board> boards = all(lesson.component(), Board.class);
        Board wheel = boards.get(0);
        JSlider slider = all(lesson.component(), JSlider.class).get(0);
        slider.setValue(120);
        // sin 120° ≈ 0.866 gives +87 and cos 120° = −0.5 gives −50, which is why the hint is the
        // one for up and left.
        assertEquals("At 120° the point is +87 high and \u221250 across.", line(lesson, 0));
        assertEquals("Left of the middle, the width goes below zero.", line(lesson, 1));
        // The middle is at (210, 182): a press straight below it turns the point to 270.
        drag(wheel, 210, 300);
        // cos 270° is a tiny negative number that rounds to 0, so Wheel.signed writes a plain 0.
        assertEquals("At 270° the point is \u2212100 high and 0 across.", line(lesson, 0));
        assertEquals("Below the middle, the height goes below zero.", line(lesson, 1));
        // A big backward step takes 270 to 255, where the height is −97 and the width −26.
        key(wheel, KeyEvent.VK_LEFT, true);
        assertEquals("Below and left of the middle: both go below zero.", line(lesson, 1));
        assertEquals(255, slider.getValue());

        all(lesson.component(), JCheckBox.class).get(0).doClick();
        // Every whole degree is painted with the grown-up names on, so a throw at any angle fails
        // the test; at 0 the wedge is skipped.
        for (int angle = 0; angle <= 360; angle++) {
            slider.setValue(angle);
            paints(wheel);
            paints(boards.get(1));
        }
    }

    private static void assertShown(final Container window, final int index) {
        // A CardLayout shows a card by hiding all the others, so exactly one card should be
        // visible.
        JPanel pages = all(window, JPanel.class).stream()
                .filter(panel -> panel.getLayout() instanceof CardLayout).findFirst().orElseThrow();
        for (int i = 0; i < pages.getComponentCount(); i++) {
            assertEquals(i == index, pages.getComponent(i).isVisible(), "card " + i);
        }
    }

    private static JButton button(final Container window, final String text) {
        return all(window, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    private static String line(final Lesson lesson, final int index) {
        // Relies on the lesson's first child being a container of labels, one for each line the
        // lesson writes.
        return ((JLabel) ((Container) lesson.component().getComponent(0)).getComponent(index)).getText();
    }

    private static void drag(final Board board, final int... xy) {
        // An unsized component has a width and height of zero, so the board is sized before any
        // event reaches it.
        board.setSize(board.boardWidth(), board.boardHeight());
        mouse(board, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
        // The numbers come in x, y pairs: the first pair is the press, each later pair a drag, and
        // the release repeats the last pair.
        for (int i = 2; i < xy.length; i += 2) {
            mouse(board, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
        }
        mouse(board, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static void mouse(final Board board, final int id, final int x, final int y) {
        // Only drags carry the held button in their modifiers; the press and the release pass 0.
        int held = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        board.dispatchEvent(new MouseEvent(board, id, 0, held, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static void key(final Board board, final int code, final boolean shift) {
        // The bound action is run directly, so no focus or key event is needed; a stroke with no
        // binding leaves the name null and the call throws.
        Object name = board.getInputMap(JComponent.WHEN_FOCUSED)
                .get(KeyStroke.getKeyStroke(code, shift ? InputEvent.SHIFT_DOWN_MASK : 0));
        board.getActionMap().get(name).actionPerformed(null);
    }

    private static void paints(final Board board) {
        board.setSize(board.boardWidth(), board.boardHeight());
        // The image matches the board's size, and the test passes as long as painting throws
        // nothing.
        BufferedImage image = new BufferedImage(board.boardWidth(), board.boardHeight(), BufferedImage.TYPE_INT_ARGB);
        board.paint(image.createGraphics());
    }

    /**
     * Depth first, parents before their children, in component order; the root itself is never
     * included.
     */
    private static <T> List<T> all(final Container root, final Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(all(container, type));
            }
        }
        return found;
    }
}
