package org.renriria.nogaos.experimental.app.space;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

/**
 * Shared drawing helpers for boards that render with Java2D shapes. Colours are supplied per
 * call.
 */
public final class Painter {

    private static final BasicStroke SUN_EDGE = new BasicStroke(2f);

    // Reused between calls rather than allocated for every shape. Strokes vary per shape, so they
    // are passed in.
    private final Ellipse2D.Double circle = new Ellipse2D.Double();
    private final Arc2D.Double arc = new Arc2D.Double();

    /**
     * These helpers set the colour, and ring and path the stroke, on g and leave them so; draw
     * directly only after setting both again.
     */
    public void disc(final Graphics2D g, final double cx, final double cy, final double radius,
            final Color color) {
        // The frame is 2 * radius across, centred on (cx, cy).
        circle.setFrame(cx - radius, cy - radius, 2 * radius, 2 * radius);
        g.setColor(color);
        g.fill(circle);
    }

    public void ring(final Graphics2D g, final double cx, final double cy, final double radius,
            final Color color, final BasicStroke stroke) {
        circle.setFrame(cx - radius, cy - radius, 2 * radius, 2 * radius);
        g.setStroke(stroke);
        g.setColor(color);
        g.draw(circle);
    }

    /** The outline of an ellipse with the given radii. */
    public void path(final Graphics2D g, final double cx, final double cy, final double radiusX,
            final double radiusY, final Color color, final BasicStroke stroke) {
        circle.setFrame(cx - radiusX, cy - radiusY, 2 * radiusX, 2 * radiusY);
        g.setStroke(stroke);
        g.setColor(color);
        g.draw(circle);
    }

    /** The shared source of light. */
    public void sun(final Graphics2D g, final double cx, final double cy, final double radius) {
        disc(g, cx, cy, radius, SpaceColors.SUN);
        // The core is 70% of the radius, painted over the body; the edge ring comes last so it
        // stays on top.
        disc(g, cx, cy, radius * 0.7, SpaceColors.SUN_CORE);
        ring(g, cx, cy, radius, SpaceColors.SUN_EDGE, SUN_EDGE);
    }

    /**
     * Sunlight comes from our left, so our right is the night: cover the right half of this body.
     */
    public void nightSide(final Graphics2D g, final double cx, final double cy, final double radius) {
        // From -90 to +90 degrees, anticlockwise from the right, the pie covers exactly the right
        // half.
        arc.setArcByCenter(cx, cy, radius, -90, 180, Arc2D.PIE);
        g.setColor(SpaceColors.SHADOW);
        g.fill(arc);
    }

    /**
     * A half-disc starting at {@code start} degrees, measured anticlockwise from the right, and
     * running half a turn on.
     */
    public void half(final Graphics2D g, final double cx, final double cy, final double radius,
            final double start, final Color color) {
        arc.setArcByCenter(cx, cy, radius, start, 180, Arc2D.PIE);
        g.setColor(color);
        g.fill(arc);
    }
}
