package org.renriria.nogaos.experimental.app.bricks;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

/**
 * A navigable 3D view over the {@link Build} model on a colour base-plate table, drawn by
 * {@link BrickPainter}.
 *
 * Shows the bricks placed so far, the brick in hand drawn semi-transparent where it would settle
 * under the pointer, and, while the build is still empty, an outline of the piece in hand.
 * Left-click places it; any other click turns it; drag turns the model (snapping to 15 degrees);
 * the wheel zooms.
 */
public final class ModelView extends JComponent {

    private static final Color TABLE = new Color(0xE6, 0xE4, 0xDA);
    private static final Color PLATE = new Color(75, 151, 74);
    private static final Color OUTLINE = new Color(0, 0, 0, 150);

    private final Build build;

    /** View camera. */
    private final Camera camera = new Camera();

    /** The brick in hand, and where it would settle under the pointer */
    private @Nullable Brick target, hover;

    /** Whether the piece in hand is turned */
    private boolean turned;

    /** Called with the target brick when it is placed */
    private @Nullable Consumer<Brick> onPlace;

    /**
     * Called with the settled brick under the pointer when its footprint doesn't match the target.
     */
    private @Nullable Consumer<Brick> onMiss;

    /** Constructs a view over the build and connects the mouse to it */
    public ModelView(Build build) {
        this.build = build;

        // This is valid because paintComponent fills the whole bounds with TABLE.
        setOpaque(true);

        camera.attach(this,
                e -> {
                    // The hover is refreshed from the click point so place() checks the cell
                    // actually clicked.
                    updateHover(e.getX(), e.getY());
                    place();
                },
                e -> {
                    if (target != null) {
                        turnPiece();
                        // The hover is recomputed because turnPiece cleared it.
                        updateHover(e.getX(), e.getY());
                    }
                },
                e -> updateHover(e.getX(), e.getY()));
    }

    /** Set the brick to be placed */
    public void setTarget(@Nullable Brick brick) {
        target = brick;
        turned = false;
        hover = null;
        repaint();
    }

    /** Sets the callback for successfully placing a piece with the mouse */
    public void setOnPlace(Consumer<Brick> listener) {
        onPlace = listener;
    }

    /** Sets the callback for a click where the hovered position does not match the target footprint */
    public void setOnMiss(Consumer<Brick> listener) {
        onMiss = listener;
    }

    /**
     * Turns the piece in hand and drops the current hover until the pointer is evaluated again.
     */
    public void turnPiece() {
        turned = !turned;
        hover = null;
        repaint();
    }

    //-- Camera --------------------------------------------------------------

    /** Turns the scene */
    public void turnBy(double radians) {
        camera.turnBy(radians);
        // Unlike a drag, this snaps at once, so a turn under half a step is undone: -30 + 10 = -20
        // degrees snaps to -15.
        camera.snap();
        repaint();
    }

    /** Sets the scene back to the default pose and recomputes the scale */
    public void resetCamera() {
        camera.reset();
        repaint();
    }

    /** Zooms in or out */
    public void zoomBy(int steps) {
        camera.zoomBy(steps);
        repaint();
    }

    /** Sets the scale of the camera if not previously set (that is on the first paint) */
    private BrickPainter painter() {
        // The fit waits for the first paint, because width and height are 0 before layout.
        if (camera.unset()) camera.fit(build.plate(), getWidth(), getHeight());
        return camera.painter(getWidth(), getHeight(), build.plate());
    }


    /** The brick in hand moved to the origin, turned if requested */
    private Brick piece() {
        Brick t = target;
        // Callers check target before calling this.
        if (t == null) throw new IllegalStateException("No brick in hand");
        // The target's position is reset to 0,0,0 so settle decides where it goes; the turn is
        // applied after that reset.
        return turned ? t.at(0, 0, 0).turned() : t.at(0, 0, 0);
    }


    //-- Placement -----------------------------------------------------------

    /**
     * Recomputes where the piece in hand would settle under the pointer, repainting on change.
     */
    private void updateHover(int mx, int my) {
        // A zero width means the view has no layout yet and cells cannot be hit-tested.
        if (target == null || getWidth() == 0) return;
        int[] cell = cellAt(mx, my);

        Brick before = hover;
        hover = cell == null ? null : build.settle(piece(), cell[0], cell[1]);

        // The view repaints only when the hover changes by equals, including to or from null.
        if (before == null ? hover != null : !before.equals(hover)) repaint();
    }

    /**
     * The cell under the screen point, preferring the top surface of the tallest stack.
     * Ties at the same height go to the cell nearer the camera.
     * Returns {@code null} over the table.
     */
    private int @Nullable [] cellAt(int mx, int my) {
        BrickPainter painter = painter();
        int[] best = null;
        // bestZ starts at -1 so the first hit at height 0 is taken.
        double bestZ = -1, bestDepth = Double.MAX_VALUE;
        for (int x = 0; x < build.plate(); x++) {
            for (int y = 0; y < build.plate(); y++) {
                // Each level from heightAt counts 1.2 in the painter's z.
                final double z = build.heightAt(x, y) * BrickPainter.LAYER;
                if (painter.cellTop(x, y, z).contains(mx, my)) {
                    final double depth = painter.depth(x + 0.5, y + 0.5);
                    // A higher top wins; at equal height the smaller depth wins.
                    if (z > bestZ || (z == bestZ && depth < bestDepth)) {
                        best = new int[] {x, y};
                        bestZ = z;
                        bestDepth = depth;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Adds the piece in hand if hovering a correct footprint, reports the miss otherwise.
     */
    private void place() {
        Brick t = target;
        Brick h = hover;
        if (t == null || h == null) return;
        // The hover only decides whether the click counts. The target brick itself is added and
        // reported.
        if (h.sameFootprint(t)) {
            build.add(t);
            Consumer<Brick> listener = onPlace;
            if (listener != null) listener.accept(t);
        } else {
            Consumer<Brick> listener = onMiss;
            if (listener != null) listener.accept(h);
        }
        repaint();
    }

    //-- Painting ------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g) {
        // A copy of the Graphics keeps the colour and hints from leaking out; it is disposed in
        // finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(TABLE);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            List<BrickPainter.Drawn> drawn = new ArrayList<>();
            for (Brick brick : build.bricks()) drawn.add(new BrickPainter.Drawn(brick, 1f, false));
            final Brick h = hover;
            if (h != null) drawn.add(new BrickPainter.Drawn(h, 0.55f, false));
            Brick t = target;
            // While the build is empty, outline the piece in hand where it belongs,
            // unless the hovered position already covers it.
            if (t != null && build.bricks().isEmpty() && (h == null || !h.sameFootprint(t))) {
                drawn.add(new BrickPainter.Drawn(t, 0.3f, true));
            }

            // On the first paint, painter() also fits the scale.
            painter().paintScene(g2, build.plate(), PLATE, drawn, OUTLINE);
        } finally {
            g2.dispose();
        }
    }
}
