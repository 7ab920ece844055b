/*
 * Drives the blood app through the same start call the host uses, inside a bare internal frame,
 * and checks the Swing components it adds: the chapter list, the Previous and Next buttons, the
 * first app menu and the Listen button. Each UI test starts a fresh app in the frame that its own
 * test instance owns. Components are found by walking the container tree, so the tests depend on
 * labels and order rather than on fields. A separate test wraps every text in messages.properties
 * at the card's font and width to check that each one fits.
 */
package org.renriria.nogaos.experimental.app.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.font.FontRenderContext;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Fonts;

/** The app as the host starts it: chapters, turning, the menu, speech and exit. */
class BloodAppTest {

    private final JInternalFrame window = new JInternalFrame();

    /**
     * start(false) puts SPEECH in host.withhold, which the tests below show removes both Listen
     * and Read aloud. The finally block clears the property even if start throws, so it never
     * leaks into another test.
     */
    private App start(boolean speech) {
        System.setProperty("host.withhold", speech ? "" : "SPEECH");
        try {
            return new BloodAppInfo().start(window, new Apps("blood", window, null));
        } finally {
            System.clearProperty("host.withhold");
        }
    }

    @Test
    void chapterListButtonsAndMenuTurnTheChapters() {
        // With speech withheld, the menu holds Previous at item 0, Next at item 1 and Exit last,
        // as withoutSpeechNoListenNorReadAloud asserts.
        JMenu menu = start(false).menus().get(0).toMenu();
        JList<?> chapters = find(window, JList.class).get(0);
        AbstractButton previous = button("Previous");
        AbstractButton next = button("Next");
        // There are five chapters and the app opens on the first, so Previous starts disabled.
        assertEquals(5, chapters.getModel().getSize());
        assertEquals("1. A drop of blood", chapters.getModel().getElementAt(0));
        assertEquals(0, chapters.getSelectedIndex());
        assertFalse(previous.isEnabled());

        next.doClick();
        assertEquals(1, chapters.getSelectedIndex());
        // Selecting index 4 directly in the list, with no click, must still update the buttons, so
        // Next turns off.
        chapters.setSelectedIndex(4);
        assertFalse(next.isEnabled());
        // The menu is selected, as when it is opened, before its items' enabled states are read.
        menu.setSelected(true);
        assertFalse(menu.getItem(1).isEnabled());
        // Previous from index 4 lands on index 3, where both buttons are enabled again.
        menu.getItem(0).doClick();
        assertEquals(3, chapters.getSelectedIndex());
        assertTrue(previous.isEnabled() && next.isEnabled());
    }

    @Test
    void withoutSpeechNoListenNorReadAloud() {
        JMenu menu = start(false).menus().get(0).toMenu();
        assertTrue(find(window, AbstractButton.class).stream().noneMatch(b -> "Listen".equals(b.getText())));
        assertEquals(List.of("Previous", "Next", "Exit"), labels(menu));
    }

    @Test
    void listenAndReadAloudWithSpeech() {
        JMenu menu = start(true).menus().get(0).toMenu();
        assertEquals(List.of("Previous", "Next", "Read aloud", "Exit"), labels(menu));
        // getItem counts every menu component, but labels keeps only menu items. Read aloud is the
        // third label yet sits at index 3, so one component that is not a menu item comes before
        // it.
        JCheckBoxMenuItem readAloud = (JCheckBoxMenuItem) menu.getItem(3);
        // Listen speaks the open board, or loads the voice first; the window has no desktop here.
        button("Listen").doClick();
        // The starting state is read rather than assumed. Two clicks must flip it and then flip it
        // back.
        boolean on = readAloud.isSelected();
        readAloud.doClick();
        assertEquals(!on, readAloud.isSelected());
        readAloud.doClick();
        assertEquals(on, readAloud.isSelected());
    }

    @Test
    void exitClosesTheWindow() {
        JMenu menu = start(false).menus().get(0).toMenu();
        // Exit is taken as the last item, so this works with or without the speech items.
        menu.getItem(menu.getItemCount() - 1).doClick();
        assertTrue(window.isClosed());
    }

    /** Each card text, spoken or drawn, fits the card's three body lines. */
    @Test
    void cardTextsFitTheCard() throws Exception {
        Properties texts = new Properties();
        try (var in = BloodApp.class.getResourceAsStream("messages.properties")) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Pinning the count makes an added or removed text fail here rather than go unchecked.
        assertEquals(92, texts.size());
        // Each width is rounded up with ceil, so a line that is a fraction of a pixel over 712
        // counts as too wide.
        var font = Fonts.ui().deriveFont(23f);
        var context = new FontRenderContext(null, true, true);
        List<String> bodies = new ArrayList<>();
        texts.forEach((key, text) -> bodies.add((String) text));
        // The right answer to the water question and the done text are also checked as one joined
        // body.
        bodies.add(texts.getProperty("quiz.water.right") + " " + texts.getProperty("quiz.done.text"));
        for (String body : bodies) {
            int lines = Wrap.lines(body, s -> (int) Math.ceil(font.getStringBounds(s, context).getWidth()), 712).size();
            assertTrue(lines <= 3, body);
        }
    }

    /** The last button with the text: the quiz's own Next comes before the one under the boards. */
    private AbstractButton button(String text) {
        // reduce keeps the last match. orElseThrow fails the test when no button carries the text.
        return find(window, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
                .reduce((_, last) -> last).orElseThrow();
    }

    private static List<String> labels(JMenu menu) {
        List<String> labels = new ArrayList<>();
        for (Component item : menu.getMenuComponents()) {
            if (item instanceof JMenuItem entry) {
                labels.add(entry.getText());
            }
        }
        return labels;
    }

    /**
     * The walk is depth-first and adds each component before its descendants; a container that
     * matches is both added and searched.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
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
