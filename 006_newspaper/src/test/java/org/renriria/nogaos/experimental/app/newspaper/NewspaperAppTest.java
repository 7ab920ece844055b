/*
 * Exercises the newspaper app end to end through its Swing window. Each test writes a two-page
 * paper file into a temporary directory and starts the app on it inside a JInternalFrame. It then
 * drives the app with synthetic mouse presses, the editor's named actions and clicks on menu items
 * found by their translated labels. The checks are on the window title, which gains a leading *
 * while edits are unsaved, and on what is saved back to the file. start must run first in each
 * test, because it fills the window, app and view fields that the other helpers use.
 */
package org.renriria.nogaos.experimental.app.newspaper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.i18n.Messages;

/** The jobs, through the app as the host starts it, with a paper file to open. */
class NewspaperAppTest {

    /**
     * Uses the app's own message bundle, so menu items are found by the same translated text the
     * app shows.
     */
    private static final Messages messages = Messages.of(NewspaperApp.class);

    @TempDir
    Path dir;

    /**
     * JUnit creates a new instance for each test method, so these fields never carry over between
     * tests.
     */
    private JInternalFrame window;
    private App app;
    private PageView view;

    /** Starts the app on "Gazette.diari": a FRONT page with a headline, then an untouched CORNERS page. */
    private Path start() throws IOException {
        // Slot 2 of a FRONT page is the headline that the edit test later presses at.
        Page front = LayoutChooser.page(Layout.FRONT);
        front.setText(2, "Snow");
        Path file = dir.resolve("Gazette.diari");
        Files.write(file, NewspaperFile.write(
                new Newspaper("Gazette", "Monday", List.of(front, LayoutChooser.page(Layout.CORNERS)))));
        window = new JInternalFrame();
        // The app id, the window and the launch file are handed over as the host would hand them.
        app = new NewspaperAppInfo().start(window, new Apps("newspaper", window, file));
        view = find(window.getContentPane(), PageView.class);
        // Height 2000 holds both pages stacked: 16 + 2 * (842 + 16) is 1732; width 627 is the
        // width that scaleFor maps to 1.0 below.
        view.setSize(627, 2000); // zoom 1: page points plus 16
        return file;
    }

    /**
     * Depth-first search in component order; returns the first match, or null if none exists at
     * any depth.
     */
    private static <T> T find(Container in, Class<T> type) {
        for (Component child : in.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container inner) {
                T found = find(inner, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void run(String key) {
        for (AppMenu menu : app.menus()) {
            for (Component entry : menu.toMenu().getMenuComponents()) {
                // Labels are matched by translated text, so renaming a message key breaks the
                // lookup.
                if (entry instanceof JMenuItem item && item.getText().equals(messages.t(key))) {
                    item.doClick();
                    return;
                }
            }
        }
        // Fails the test rather than silently doing nothing when the label is absent.
        throw new AssertionError("No menu item " + key);
    }

    /** A left press at page points (x, y) of a page. */
    private void press(int page, int x, int y) {
        // Page points to view pixels at zoom 1: a 16 px margin, then 842 + 16 per page, so page 1
        // at y 480 lands at 16 + 858 + 480 = 1354.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                16 + x, 16 + page * (842 + 16) + y, 1, false, MouseEvent.BUTTON1));
    }

    private void type(String text, String finish) {
        // The press before each call opens the editor; it is the first JTextArea under the view.
        JTextArea field = find(view, JTextArea.class);
        field.setText(text);
        if (finish != null) {
            // finish commits and cancel drops, by their names in the area's action map; null
            // leaves the edit open for a later press to commit.
            field.getActionMap().get(finish).actionPerformed(null);
        }
    }

    @Test
    void theLaunchFileIsShownUnmodifiedAndExitCloses() throws IOException {
        start();
        assertEquals(messages.t("window.title", "Gazette"), window.getTitle());
        run("menu.file.exit");
        assertTrue(window.isClosed());
    }

    @Test
    void editsCommitOnEnterAndClickAwayAreDroppedOnEscapeAndSaveReadsBackEqual() throws IOException {
        Path file = start();
        // The headline edit is committed by finish, the masthead edit dropped by cancel.
        press(0, 200, 150);          // headline
        type("Thaw", "finish");
        press(0, 200, 60);           // masthead
        type("Other", "cancel");
        press(1, 100, 480);          // a caption of the second page
        type("Under the\nsnow", null);
        // Pressing the margin commits the open caption edit.
        press(1, 5, 5);              // the margin: commits
        assertEquals(messages.t("window.title", "*Gazette"), window.getTitle());

        run("menu.file.save");
        // Saving clears the unsaved marker.
        assertEquals(messages.t("window.title", "Gazette"), window.getTitle());
        Newspaper read = NewspaperFile.read(Files.readAllBytes(file));
        // The cancelled masthead edit left the name as it was.
        assertEquals("Gazette", read.name());
        assertEquals("Thaw", read.page(0).text(2));
        // The caption lands in slot 8 of the second page with its line break kept.
        assertEquals("Under the\nsnow", read.page(1).text(8));
    }

    @Test
    void anUntouchedPageIsRemovedWithoutAsking() throws IOException {
        Path file = start();
        // A press in the margin of the second page makes it the current page.
        press(1, 5, 5);
        assertEquals(1, view.current());
        run("menu.page.remove");
        // Removing the last page moves the current page back to 0, and the page goes without a
        // question because it is untouched.
        assertEquals(0, view.current());
        assertEquals(messages.t("window.title", "*Gazette"), window.getTitle());
        run("menu.file.save");
        assertEquals(1, NewspaperFile.read(Files.readAllBytes(file)).pageCount());
    }

    @Test
    void printWritesOnePngPerPageAtA4And150Dpi() throws IOException {
        start();
        // Prints go to a printed folder under Apps.home(), one file per page named with the paper
        // name and a page number from 1.
        Path printed = Apps.home().resolve("printed");
        run("menu.file.print");
        for (int page = 1; page <= 2; page++) {
            BufferedImage image = ImageIO.read(printed.resolve("Gazette-" + page + ".png").toFile());
            assertEquals(1240, image.getWidth());
            assertEquals(1755, image.getHeight());
        }
    }

    @Test
    void zoomFollowsTheWidthWithinItsBounds() {
        // Zoom is 1.0 at the start width and clamped to MIN_SCALE and MAX_SCALE outside.
        assertEquals(1.0, PageView.scaleFor(627), 1e-9);
        assertEquals(PageView.MIN_SCALE, PageView.scaleFor(200), 1e-9);
        assertEquals(PageView.MAX_SCALE, PageView.scaleFor(2000), 1e-9);
    }
}
