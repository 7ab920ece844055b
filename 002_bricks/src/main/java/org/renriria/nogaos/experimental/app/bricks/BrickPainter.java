package org.renriria.nogaos.experimental.app.bricks;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Paints a build into any Graphics2D target at an arbitrary rotation.
 * The model is an integer grid cell x,y over a plate of {@code plate} cells a side, with z measured from
 * the plate surface; one z step is {@value #LAYER} plate units. The projection turns the model about the
 * origin point by {@code yaw} and tips it by a fixed pitch so plate, bricks and studs all read as the same
 * scene.
 */
public final class BrickPainter {

    /** Height of one brick layer in plate units. */
    public static final double LAYER = 1.2;

    /** Thickness of the base plate in plate units. */
    public static final double PLATE_THICKNESS = 0.32;

    /** Tilt of the view above the plate. */
    private static final double PITCH = Math.toRadians(32);

    /**
     * The pitch is fixed, so its sine and cosine are worked out once for every projection.
     */
    private static final double SIN_PITCH = Math.sin(PITCH);

    private static final double COS_PITCH = Math.cos(PITCH);

    /** Stud radius in plate units. */
    private static final double STUD_RADIUS = 0.3;

    /** Stud height in plate units. */
    private static final double STUD_HEIGHT = 0.17;

    private final double yaw;

    /** Pixels per plate unit. */
    private final double scale;

    private final double centerX;

    private final double centerY;

    /** Model x,y of the point kept at the screen centre. */
    private final double originX;

    private final double originY;

    /**
     * The one origin value serves as both x and y, so the point kept at the screen centre lies on
     * the plate diagonal. For example, 4 centres an 8-cell plate.
     */
    public BrickPainter(final double yaw, final double scale, final double centerX, final double centerY,
                        final double origin) {
        this.yaw = yaw;
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
        this.originX = origin;
        this.originY = origin;
    }

    /** Screen position of model point x,y at height z (plate units). */
    public Point2D.Double project(final double x, final double y, final double z) {
        double cx = x - originX;
        double cy = y - originY;
        // Turn the plan about the origin by yaw. The y1 result is also the value that depth()
        // returns for the same point.
        double x1 = cx * Math.cos(yaw) - cy * Math.sin(yaw);
        double y1 = cx * Math.sin(yaw) + cy * Math.cos(yaw);
        // Screen y grows downward, so plan depth and height are both subtracted. y1 is
        // foreshortened by SIN_PITCH. With yaw 0 and scale 40, model point (origin, origin+1, 0)
        // lands about 21 pixels above the centre.
        return new Point2D.Double(
                centerX + x1 * scale,
                centerY - (y1 * SIN_PITCH + z * COS_PITCH) * scale);
    }

    /** Depth of a point under this rotation: larger is farther from the viewer. */
    public double depth(final double x, final double y) {
        // Same formula as the rotated y1 in project(), so it ranks points the way they spread
        // vertically on screen.
        return (x - originX) * Math.sin(yaw) + (y - originY) * Math.cos(yaw);
    }

    /** The outline of one grid cell at height {@code z}. */
    public Path2D.Double cellTop(final int gx, final int gy, final double z) {
        return quad(
                project(gx, gy, z),
                project(gx + 1, gy, z),
                project(gx + 1, gy + 1, z),
                project(gx, gy + 1, z));
    }

    /**
     * One brick handed to {@link #paintScene}: where it sits, how visible it is, and whether it gets a
     * dashed outline.
     */
    public record Drawn(Brick brick, float alpha, boolean outlined) {

    }

    /**
     * Paint a whole scene: plate, then bricks layer by layer, each layer back to front, with outlines where
     * asked for.
     */
    public void paintScene(final Graphics2D g, final int plate, final Color plateColor, final List<Drawn> bricks,
                           final Color outline) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        paintPlate(g, plate, plateColor);
        List<Drawn> byLayer = new ArrayList<>(bricks);
        // List.sort is stable, so bricks in one layer keep their given order before backToFront
        // reorders them. Lower layers paint first so upper layers cover them.
        byLayer.sort(Comparator.comparingInt(d -> d.brick().z()));
        // from..to is the run of bricks sharing one z. The loop always advances, because to moves
        // past at least the brick at from.
        for (int from = 0; from < byLayer.size(); ) {
            int to = from;
            while (to < byLayer.size() && byLayer.get(to).brick().z() == byLayer.get(from).brick().z()) {
                to++;
            }
            for (Drawn d : backToFront(byLayer.subList(from, to))) {
                paintBrick(g, d.brick(), d.alpha());
                if (d.outlined()) {
                    paintOutline(g, d.brick(), outline);
                }
            }
            from = to;
        }
    }

    /**
     * Order one layer of boxes back to front by their plan-view position, falling back to the centre depth
     * when no box is clearly behind all others.
     */
    private List<Drawn> backToFront(final List<Drawn> layer) {
        List<Drawn> remaining = new ArrayList<>(layer);
        List<Drawn> ordered = new ArrayList<>(layer.size());
        while (!remaining.isEmpty()) {
            Drawn next = null;
            for (int i = 0; i < remaining.size() && next == null; i++) {
                boolean clear = true;
                for (int j = 0; j < remaining.size(); j++) {
                    // behind(j, i) means j has to be painted before i, so i can go next only when
                    // no remaining brick needs to come first.
                    if (i != j && behind(remaining.get(j).brick(), remaining.get(i).brick())) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    next = remaining.get(i);
                }
            }
            // No brick is clear when the behind relation forms a cycle. In that case the one with
            // the largest centre depth goes first, so every pass removes exactly one brick and the
            // loop ends.
            if (next == null) {
                next = remaining.get(0);
                for (Drawn candidate : remaining) {
                    if (centreDepth(candidate.brick()) > centreDepth(next.brick())) {
                        next = candidate;
                    }
                }
            }
            ordered.add(next);
            remaining.remove(next);
        }
        return ordered;
    }

    /** Whether {@code a} must be drawn before {@code b} for the overlap to resolve correctly. */
    private boolean behind(final Brick a, final Brick b) {
        // Screen-depth change per unit step along model x and y, as in depth().
        double alongX = Math.sin(yaw);
        double alongY = Math.cos(yaw);
        // If the boxes are apart along x, only x decides, even when sin(yaw) is 0 and the result
        // is false both ways. y is used only for boxes whose x ranges meet.
        if (a.x() + a.w() <= b.x()) {
            return alongX < 0;
        }
        if (b.x() + b.w() <= a.x()) {
            return alongX > 0;
        }
        if (a.y() + a.d() <= b.y()) {
            return alongY < 0;
        }
        if (b.y() + b.d() <= a.y()) {
            return alongY > 0;
        }
        // Footprints that intersect in plan have no order here.
        return false;
    }

    private double centreDepth(final Brick brick) {
        return depth(brick.x() + brick.w() / 2.0, brick.y() + brick.d() / 2.0);
    }

    /** Draw the base plate: a shallow slab under the whole grid. */
    public void paintPlate(final Graphics2D g, final int plate, final Color color) {
        // The plate spans from -PLATE_THICKNESS up to 0, so layer 0 bricks sit on its top at z 0.
        // Its top gets a stud on every cell.
        box(g, 0, plate, 0, plate, -PLATE_THICKNESS, 0, color, 1f, true);
    }

    /** Draw one brick with the given opacity. */
    public void paintBrick(final Graphics2D g, final Brick brick, final float alpha) {
        // Layer z fills the heights z*LAYER to (z+1)*LAYER. Layer 2, for example, runs from 2.4 to
        // 3.6.
        box(g, brick.x(), brick.x() + brick.w(), brick.y(), brick.y() + brick.d(),
                brick.z() * LAYER, (brick.z() + 1) * LAYER, brick.color().color(), alpha, true);
    }

    /** Outline a brick: all edges of its box in dashes. */
    public void paintOutline(final Graphics2D g, final Brick brick, final Color color) {
        double z0 = brick.z() * LAYER;
        double z1 = (brick.z() + 1) * LAYER;
        double x0 = brick.x();
        double x1 = brick.x() + brick.w();
        double y0 = brick.y();
        double y1 = brick.y() + brick.d();
        g.setColor(color);
        // Dashes are 6 pixels on and 5 off. The colour and stroke stay set on g afterwards.
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                1f, new float[] {6, 5}, 0f));
        // All twelve edges are drawn, including hidden ones, so the outline shows the whole box.
        g.draw(quad(project(x0, y0, z1), project(x1, y0, z1), project(x1, y1, z1), project(x0, y1, z1)));
        g.draw(quad(project(x0, y0, z0), project(x1, y0, z0), project(x1, y1, z0), project(x0, y1, z0)));
        for (double[] c : new double[][] {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}}) {
            Point2D.Double a = project(c[0], c[1], z0);
            Point2D.Double b = project(c[0], c[1], z1);
            g.draw(new Line2D.Double(a, b));
        }
    }

    /**
     * A solid box of the given colour, drawn only for the faces that show under this rotation.
     * {@code alpha} below 1 draws it see-through.
     */
    private void box(final Graphics2D g, final double x0, final double x1, final double y0, final double y1,
                     final double z0, final double z1, final Color color, final float alpha, final boolean topStuds) {
        Composite old = g.getComposite();
        // Only see-through boxes change the composite. The old composite is put back at the end,
        // so later boxes are not affected.
        if (alpha < 1f) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        }
        // Each side: outward normal x,y in the model, then the two corners of its bottom edge.
        double[][] sides = {
                {0, -1, x0, y0, x1, y0},
                {+1, 0, x1, y0, x1, y1},
                {0, +1, x1, y1, x0, y1},
                {-1, 0, x0, y1, x0, y0}};
        for (double[] side : sides) {
            // That direction's screen-depth component under this rotation: negative faces the viewer.
            double facing = side[0] * Math.sin(yaw) + side[1] * Math.cos(yaw);
            // At most two sides face the viewer. Sides edge-on or turned away are skipped.
            if (facing < 0) {
                Path2D.Double face = quad(
                        project(side[2], side[3], z0),
                        project(side[4], side[5], z0),
                        project(side[4], side[5], z1),
                        project(side[2], side[3], z1));
                // Sides turned more squarely toward the viewer (facing below -0.7) get the lighter
                // shade.
                g.setColor(shade(color, facing < -0.7 ? 0.82 : 0.66));
                g.fill(face);
                g.setColor(shade(color, 0.45));
                g.setStroke(new BasicStroke(1f));
                g.draw(face);
            }
        }
        // The top is painted after the sides, so its fill and edge cover the upper edges of the
        // sides.
        Path2D.Double top = quad(
                project(x0, y0, z1), project(x1, y0, z1), project(x1, y1, z1), project(x0, y1, z1));
        g.setColor(color);
        g.fill(top);
        g.setColor(shade(color, 0.45));
        g.draw(top);
        if (topStuds) {
            // One stud per whole cell of the footprint. A brick from x 1 to 7 gets studs at 1.5
            // through 6.5.
            for (int sx = (int) Math.round(x0); sx < Math.round(x1); sx++) {
                for (int sy = (int) Math.round(y0); sy < Math.round(y1); sy++) {
                    stud(g, sx + 0.5, sy + 0.5, z1, color);
                }
            }
        }
        g.setComposite(old);
    }

    /** One stud: a foreshortened cylinder centred on a grid cell. */
    private void stud(final Graphics2D g, final double cx, final double cy, final double z, final Color color) {
        Point2D.Double base = project(cx, cy, z);
        Point2D.Double top = project(cx, cy, z + STUD_HEIGHT);
        double rw = STUD_RADIUS * scale;
        // The stud ellipse is squashed by SIN_PITCH, matching how project() foreshortens the plan.
        double rh = STUD_RADIUS * scale * SIN_PITCH;
        g.setColor(shade(color, 0.7));
        g.fill(new Ellipse2D.Double(base.x - rw, base.y - rh, 2 * rw, 2 * rh));
        // The body runs from the top ellipse centre down to the base ellipse centre. Together with
        // the base ellipse it forms the cylinder side.
        g.fill(new Rectangle2D.Double(base.x - rw, top.y, 2 * rw, base.y - top.y));
        // Factors above 1 lighten the colour. clamp caps each channel at 255.
        g.setColor(shade(color, 1.08));
        g.fill(new Ellipse2D.Double(top.x - rw, top.y - rh, 2 * rw, 2 * rh));
        g.setColor(shade(color, 0.6));
        g.setStroke(new BasicStroke(0.8f));
        g.draw(new Ellipse2D.Double(top.x - rw, top.y - rh, 2 * rw, 2 * rh));
    }

    private static Color shade(final Color color, final double factor) {
        // The result is always opaque. Any alpha in the input colour is dropped, so see-through
        // drawing comes only from the composite.
        return new Color(clamp(color.getRed() * factor), clamp(color.getGreen() * factor), clamp(color.getBlue() * factor));
    }

    private static int clamp(final double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static Path2D.Double quad(final Point2D.Double a, final Point2D.Double b, final Point2D.Double c,
                                      final Point2D.Double d) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(a.x, a.y);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(d.x, d.y);
        path.closePath();
        return path;
    }
}
