/*
 * Runs one build of the house set: the model view takes placements, and each accepted placement
 * moves a step counter that picks the next target piece, the booklet page and the status text. The
 * goal preview is filled once with every step, while the page preview shows the steps up to and
 * including the current one with that piece outlined. Restart, undo and placement all end in
 * showStep, which keeps the view's target, the page and the status line in step with the counter.
 */
package org.renriria.nogaos.experimental.app.bricks;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Sounds;
import org.renriria.nogaos.api.gui.StatusBar;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * The brick building game: place the pieces of a set step by step, following the goal and the booklet page.
 */
public final class BricksApp implements App {

    private static final Messages messages = Messages.of(BricksApp.class);

    private final JInternalFrame window;

    private final BuildSet set = BuildSet.house();

    private final Build build = new Build(set.plate());

    private final ModelView view = new ModelView(build);

    private final BuildPreview goal = new BuildPreview();

    private final BuildPreview page = new BuildPreview();

    private final JLabel statusLabel = new JLabel(" ");

    /**
     * Index into set.steps() of the piece to place next; it equals steps().size() once the set is
     * finished.
     */
    private int step;

    /**
     * The layout is built first, then the view's callbacks are wired, then restart clears the
     * build, sets step 0 and shows the first target.
     */
    public BricksApp(JInternalFrame window) {
        this.window = window;
        buildUi();
        view.setOnPlace(this::onPlaced);
        view.setOnMiss(this::onMiss);
        restart();
    }

    private void buildUi() {
        window.setBounds(60, 30, 960, 690);
        statusLabel.setFont(Fonts.ui());
        JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, goal, page);
        side.setResizeWeight(0.5);
        side.setBorder(null);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, view, side);
        split.setResizeWeight(0.72);
        split.setBorder(null);
        window.add(split, BorderLayout.CENTER);
        window.add(StatusBar.withSizeGrip(statusLabel), BorderLayout.SOUTH);
        // The goal always shows the finished model.
        goal.show(set.plate(), set.steps(), null);
        goal.caption(messages.t("booklet.goal"), messages.t(set.key()));
    }

    @Override
    public List<AppMenu> menus() {
        return List.of(
                AppMenu.of(messages.t("menu.game"),
                        AppMenu.item(messages.t("menu.restart"), "F2", this::restart),
                        AppMenu.item(messages.t("menu.reset_views"), "control 0", this::resetViews),
                        AppMenu.item(messages.t("menu.undo"), "control Z", this::takeBack),
                        AppMenu.separator(),
                        AppMenu.item(messages.t("menu.exit"), window::dispose)),
                AppMenu.of(messages.t("menu.view"),
                        AppMenu.item(messages.t("booklet.turn_piece"), "R", view::turnPiece),
                        AppMenu.separator(),
                        AppMenu.item(messages.t("menu.turn_left"), "LEFT", () -> view.turnBy(Math.toRadians(-45))),
                        AppMenu.item(messages.t("menu.turn_right"), "RIGHT", () -> view.turnBy(Math.toRadians(45))),
                        AppMenu.item(messages.t("menu.zoom_in"), "control EQUALS", () -> view.zoomBy(1)),
                        AppMenu.item(messages.t("menu.zoom_out"), "control MINUS", () -> view.zoomBy(-1))));
    }

    /**
     * Resets all three cameras: the model view, the goal and the booklet page.
     */
    private void resetViews() {
        view.resetCamera();
        goal.resetCamera();
        page.resetCamera();
    }

    private void restart() {
        build.clear();
        step = 0;
        showStep();
    }

    private void takeBack() {
        // At step 0 there is nothing to take back; after the last piece, step equals the size,
        // which still passes, so the final brick can be undone.
        if (step <= 0 || step > set.steps().size()) {
            return;
        }
        // Undo pairs removing the build's last brick with stepping the counter back by one.
        build.removeLast();
        step--;
        showStep();
    }

    /** Put the target piece in the view and bring the booklet to the page that shows it. */
    private void showStep() {
        List<Brick> steps = set.steps();
        // Once step reaches the number of steps the set is complete: the view gets no target, the
        // page shows the whole model with nothing outlined, and the status names the set.
        if (step >= steps.size()) {
            view.setTarget(null);
            page.show(set.plate(), steps, null);
            page.caption(messages.t("booklet.done"), messages.t("booklet.again"));
            statusLabel.setText(" " + messages.t("status.done", messages.t(set.key())));
            return;
        }
        Brick next = steps.get(step);
        view.setTarget(next);
        // subList(0, step + 1) includes the target itself, so the page shows the model as it will
        // look after this step, with that piece outlined; at step 0 it holds only the first red
        // wall.
        page.show(set.plate(), steps.subList(0, step + 1), next);
        page.caption(messages.t("booklet.step", step + 1, steps.size()), pieceName(next));
        statusLabel.setText(" " + messages.t("status.place"));
    }

    private void onPlaced(final Brick brick) {
        step++;
        // step is raised before the check, so the placement that brings the house to 21 of its 21
        // steps plays the finishing sound and every other one plays a click.
        Sounds.play(step >= set.steps().size() ? "tada" : "click");
        showStep();
    }

    /**
     * Only the status line changes; the missed position is not used.
     */
    private void onMiss(final @Nullable Brick where) {
        statusLabel.setText(" " + messages.t("status.miss"));
    }

    private static String pieceName(final Brick brick) {
        // Names the piece by size and colour, e.g. a 6 by 1 in red.
        return messages.t("piece.name", messages.t(brick.color().key()), brick.w(), brick.d());
    }
}
