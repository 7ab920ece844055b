/*
 * Starts the bricks app as the host does and places bricks by sending mouse presses to its
 * ModelView. The screen points come from a test-side Camera and Build that mirror the app's. The
 * app's progress is read from its private step field by reflection, and follow adds or removes
 * house steps on the test's model until its brick count matches, so each target cell is worked out
 * at the right stack height. The view and the test camera must be turned together; otherwise the
 * worked-out point falls on a different cell.
 */
package org.renriria.nogaos.experimental.app.bricks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;

/** The bricks app as the host starts it: building, undo, restart and the views. */
class BricksAppTest {

    /**
     * The view and the test camera are both fitted to this one size, so their projections agree.
     */
    private static final int W = 700;
    private static final int H = 660;

    private final JInternalFrame window = new JInternalFrame();
    private BricksApp app;
    private ModelView view;
    /**
     * The camera and model belong to the test alone; they only mirror the app and never touch it.
     */
    private final Camera camera = new Camera();
    private final Build model = new Build(BuildSet.house().plate());

    @BeforeEach
    void start() {
        app = (BricksApp) new BricksAppInfo().start(window, new Apps("bricks", window, null));
        view = find(window, ModelView.class).getFirst();
        // The view is never shown in a window, so it gets its size here, before any click,
        // matching the size the camera was fitted to.
        view.setSize(W, H);
        camera.fit(model.plate(), W, H);
    }

    @Test
    void buildsTheWholeHouseStepByStepTurningTheViewWhereAPieceIsHidden() {
        for (Brick step : BuildSet.house().steps()) {
            int before = model.bricks().size();
            // Up to eight 45° turns cover a whole revolution. After each click that places
            // nothing, the view and the test camera turn and the camera snaps, so the next try
            // looks at the plate from the same new angle.
            for (int turn = 0; turn < 8 && model.bricks().size() == before; turn++) {
                clickCorner(step);
                if (model.bricks().size() == before) {
                    view.turnBy(Math.toRadians(45));
                    camera.turnBy(Math.toRadians(45));
                    camera.snap();
                }
            }
            assertEquals(before + 1, model.bricks().size(), "step " + before + " was not placed");
        }
        assertTrue(status().contains("The house"), status());
    }

    @Test
    void aClickBesideTheTargetIsAMissAndTurningThePieceChangesItsFootprint() {
        Brick first = BuildSet.house().steps().getFirst();
        // Turning the piece changes its footprint, so the click at the first step's corner misses
        // and the status begins " Not there". A further turn from the menu brings back a footprint
        // the step accepts.
        view.turnPiece();
        clickCorner(first);
        assertTrue(model.bricks().isEmpty());
        assertTrue(status().startsWith(" Not there"), status());
        action("Turn piece").doClick();
        clickCorner(first);
        assertEquals(1, model.bricks().size());
    }

    @Test
    void undoTakesBackTheLastBrickAndRestartClearsTheBuild() {
        List<Brick> steps = BuildSet.house().steps();
        clickCorner(steps.get(0));
        clickCorner(steps.get(1));
        assertEquals(2, step());
        action("Undo").doClick();
        assertEquals(1, step());
        clickCorner(steps.get(1));
        assertEquals(2, step());
        action("Restart").doClick();
        assertEquals(0, step());
        clickCorner(steps.get(0));
        assertEquals(1, step());
    }

    @Test
    void turningAndZoomingTheMainViewMovesTheCellsUnderThePointer() {
        Brick first = BuildSet.house().steps().getFirst();
        // Turn left moves only the app's view, so the point from the test camera's untouched pose
        // misses until Reset views.
        action("Turn left").doClick();
        clickCorner(first);
        assertTrue(model.bricks().isEmpty(), "the default pose no longer lies under the view");
        action("Reset views").doClick();
        clickCorner(first);
        assertEquals(1, model.bricks().size());
        // Zoom in is not mirrored on the test camera either, so the point for step 1 misses and
        // the count stays at 1.
        action("Zoom in").doClick();
        clickCorner(BuildSet.house().steps().get(1));
        assertEquals(1, model.bricks().size(), "the zoomed view moved the cells");
    }

    @Test
    void exitClosesTheWindow() {
        action("Exit").doClick();
        // Either a closed frame or one that is no longer displayable counts as exited.
        assertTrue(window.isClosed() || !window.isDisplayable());
        assertFalse(window.isVisible());
    }

    /** Presses and releases the left button over the centre of the brick's corner cell, as the camera shows it. */
    private void clickCorner(Brick brick) {
        // Follow runs before the cell is looked up, so the height is current. It runs again after
        // the click, so the model matches what the click did.
        follow();
        // The cell's top face sits at the stack height at (x, y) times LAYER; the click goes to
        // the centre of its bounding box.
        Rectangle2D cell = camera.painter(W, H, model.plate())
                .cellTop(brick.x(), brick.y(), model.heightAt(brick.x(), brick.y()) * BrickPainter.LAYER)
                .getBounds2D();
        int x = (int) cell.getCenterX();
        int y = (int) cell.getCenterY();
        // The press carries BUTTON1_DOWN_MASK and the release a zero mask, as in a real left click
        // at one spot.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
                false, MouseEvent.BUTTON1));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false,
                MouseEvent.BUTTON1));
        follow();
    }

    /** The test's own model follows the app's step, so the next corner is found on the right height. */
    private void follow() {
        // Bricks are added in house-step order, which relies on the app placing the steps in that
        // same order.
        while (model.bricks().size() < step()) {
            model.add(BuildSet.house().steps().get(model.bricks().size()));
        }
        while (model.bricks().size() > step()) {
            model.removeLast();
        }
    }

    private int step() {
        try {
            // Any reflection failure becomes an AssertionError, which fails the test instead of
            // returning a wrong step.
            var field = BricksApp.class.getDeclaredField("step");
            field.setAccessible(true);
            return field.getInt(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String status() {
        // The status label is recognised by its leading space; the first such label in tree order
        // is taken.
        return find(window, JLabel.class).stream().filter(l -> l.getText().startsWith(" ")).findFirst()
                .orElseThrow().getText();
    }

    /**
     * The first item with the label is returned, searching the menus in order.
     */
    private JMenuItem action(String label) {
        for (AppMenu menu : app.menus()) {
            JMenu swing = menu.toMenu();
            for (Component item : swing.getMenuComponents()) {
                if (item instanceof JMenuItem entry && entry.getText().equals(label)) {
                    return entry;
                }
            }
        }
        throw new AssertionError("No menu item " + label);
    }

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
