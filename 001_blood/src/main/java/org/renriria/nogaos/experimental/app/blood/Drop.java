package org.renriria.nogaos.experimental.app.blood;

import java.awt.geom.Point2D;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A drop of blood: its cells, laid out by hand around the centre of the
 * drop, each drifting gently on its own phase.
 */
public final class Drop {

    public static final double CENTRE_X = 380;
    public static final double CENTRE_Y = 176;
    public static final double RADIUS = 165;

    /**
     * Drift moves each coordinate at most 4 px either way from the cell's set place.
     */
    private static final double DRIFT = 4;

    /**
     * Small cells get a larger touch area. Platelets (radius 12) are touched within 16, while red
     * (24) and white (34) cells use their own radius.
     */
    private static final double MIN_TOUCH_RADIUS = 16;

    /** One member of the drop: a part, a place, a size and a turn on its own time. */
    public record Cell(Part part, double dx, double dy, double radius,
                       boolean tilted, double angle, double phase) {
    }

    /**
     * Order matters: partAt treats later entries as on top, so platelets win over the cells
     * beneath them.
     */
    public static final List<Cell> CELLS = List.of(
            // Red cells.
            red(-95, -95, false, 0, 0.3),
            red(-25, -125, true, 0.6, 1.1),
            red(45, -110, false, 0, 2.0),
            red(110, -70, false, 0, 2.9),
            red(-135, -25, true, -0.4, 3.7),
            red(-65, -45, false, 0, 4.4),
            red(5, -55, false, 0, 5.2),
            red(75, -20, true, 1.2, 0.8),
            red(-120, 55, false, 0, 1.6),
            red(-50, 95, false, 0, 2.4),
            red(20, 120, true, -0.9, 3.3),
            red(105, 105, false, 0, 4.1),

            // More red cells, nearer the edge.
            red(140, 20, false, 0, 5.0),
            red(-150, -80, false, 0, 0.5),
            red(125, -120, false, 0, 1.9),
            red(-30, 170, false, 0, 2.7),

            // The white cells, embedded between the red cells.
            new Cell(Part.WHITE_CELL, -40, 30, 34, false, 0, 0.9),
            new Cell(Part.WHITE_CELL, 60, 45, 34, false, 0, 3.0),

            // Platelets, the smallest members.
            platelet(-5, -5, 1.4),
            platelet(150, -20, 2.2),
            platelet(-5, 70, 3.6),
            platelet(-150, 20, 4.8),
            platelet(0, -150, 5.9));

    private Drop() {
    }

    /** Where a cell is at the time given, in drawing coordinates. */
    public static Point2D position(final Cell cell, final double time) {
        // The two axes use different rates (0.8 and 0.6) and shifted phases, so each cell wanders
        // instead of circling. With time 0 and phase 0 the cell sits 4 px below its place.
        return new Point2D.Double(
                CENTRE_X + cell.dx() + DRIFT * Math.sin(time * 0.8 + cell.phase()),
                CENTRE_Y + cell.dy() + DRIFT * Math.cos(time * 0.6 + cell.phase() * 1.3));
    }

    /**
     * The part the point touches, topmost cell winning, plasma if no cell
     * is touched, and where the drop is not, nothing.
     */
    public static @Nullable Part partAt(final double x, final double y, final double time) {
        // A point outside the drop gives null even where a cell pokes past the edge. The red cell
        // at (-30, 170) lies about 172.6 from the centre, beyond the radius of 165.
        if (Math.hypot(x - CENTRE_X, y - CENTRE_Y) > RADIUS) {
            return null;
        }
        // Searching from the end finds the topmost cell first.
        for (int i = CELLS.size() - 1; i >= 0; i--) {
            final Cell cell = CELLS.get(i);
            final Point2D at = position(cell, time);
            if (at.distance(x, y) <= Math.max(MIN_TOUCH_RADIUS, cell.radius())) {
                return cell.part();
            }
        }
        return Part.PLASMA;
    }

    private static Cell red(final double dx, final double dy, final boolean tilted, final double angle,
            final double phase) {
        return new Cell(Part.RED_CELL, dx, dy, 24, tilted, angle, phase);
    }

    private static Cell platelet(final double dx, final double dy, final double phase) {
        return new Cell(Part.PLATELET, dx, dy, 12, false, 0, phase);
    }

}
