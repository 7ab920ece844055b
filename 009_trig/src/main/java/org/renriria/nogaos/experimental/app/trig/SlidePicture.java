/*
 * Draws a playground slide whose foot is fixed at FOOT_X on the ground and whose top stands over a
 * column of steps, placed from the angle and length of two dials passed in by the caller. Painting
 * turns length times cosine and sine, scaled by SCALE, into the run back from the foot and the
 * rise above the ground, then draws ground, steps, angle arc, the dashed run and rise, the slide,
 * a mark a hundred along it when it is longer, and the labels, in that order so later pieces cover
 * earlier ones. A press or drag sets only the angle; this board never sets the length. The beside
 * helper keeps labels clear of the slide.
 */
package org.renriria.nogaos.experimental.app.trig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The slide: the ground, steps up to the top of the slide, the slide down to its foot, and the run
 * and rise drawn and labelled.
 */
public final class SlidePicture extends Board {
    private static final Messages messages = Messages.of(SlidePicture.class);

    /** The board's size. */
    public static final int BOARD_WIDTH = 500;
    public static final int BOARD_HEIGHT = 365;

    /** Pixels drawn per unit of slide length. */
    private static final double SCALE = 1.4;

    private static final int FOOT_X = 400; // where the slide meets the ground
    private static final int GROUND_Y = 318;

    /**
     * Radius in pixels of the angle arc at the foot.
     */
    private static final int WEDGE = 42;

    private static final Color SLIDE = new Color(31, 158, 137);
    private static final Color STEPS = new Color(140, 151, 163);
    private static final Color EARTH = new Color(233, 223, 201);

    private static final BasicStroke SLIDE_STROKE = new BasicStroke(9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke SIDE_STROKE = new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
            10, new float[]{7, 5}, 0);
    private static final BasicStroke DROP_STROKE = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
            10, new float[]{3, 4}, 0);
    private static final BasicStroke THIN = new BasicStroke(1.5f);
    private static final BasicStroke EDGE = new BasicStroke(2f);

    /** Spacing between the step lines. */
    private static final int RUNG_GAP = 14;

    private final Dial angle;
    private final Dial length;

    private final Font numberFont = Fonts.uiBold().deriveFont(20f);
    private final Font markFont = Fonts.uiBold().deriveFont(16f);
    private final Font degreesFont = Fonts.uiBold().deriveFont(26f);

    private final Line2D.Double line = new Line2D.Double();
    private final Arc2D.Double arc = new Arc2D.Double();
    private final Ellipse2D.Double dot = new Ellipse2D.Double();
    private final Rectangle2D.Double earth = new Rectangle2D.Double(0, GROUND_Y, BOARD_WIDTH,
            BOARD_HEIGHT - GROUND_Y);
    private final Path2D.Double square = new Path2D.Double();

    public SlidePicture(final Dial angle, final Dial length, final Runnable turned) {
        super(BOARD_WIDTH, BOARD_HEIGHT, turned);
        this.angle = angle;
        this.length = length;
    }

    @Override
    protected boolean canGrab(final double x, final double y) {
        // Only a press above the ground and left of the foot grabs, matching a slide that leans up
        // to the left.
        return y < GROUND_Y && x < FOOT_X;
    }

    @Override
    protected boolean grab(final double x, final double y) {
        if (!canGrab(x, y)) {
            return false;
        }
        dragTo(x, y);
        return true;
    }

    @Override
    protected void dragTo(final double x, final double y) {
        final var before = angle.value();
        // The angle is that of the line from the foot up to the pointer: at (300, 218) the pointer
        // is 100 across and 100 up, so 45 degrees. The horizontal distance is held at 1 or more,
        // so a pointer at or past the foot cannot give more than 90.
        angle.set(Math.toDegrees(Math.atan2(GROUND_Y - y, Math.max(1, FOOT_X - x))));
        // changed() runs only when the dial's value actually moves.
        if (angle.value() != before) {
            changed();
        }
    }

    @Override
    protected void step(final boolean forward, final boolean big) {
        angle.step(forward, big);
        changed();
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        final var slope = new Slope(angle.value(), length.value());
        // At 30 degrees and length 100 the run is 1.4 × 100 × 0.866, about 121.2, and the rise is
        // 70, so the top sits near (278.8, 248).
        final var run = SCALE * length.value() * slope.cosine();
        final var rise = SCALE * length.value() * slope.sine();
        final var stepsX = FOOT_X - run;
        final var topY = GROUND_Y - rise;

        g.setColor(EARTH);
        g.fill(earth);
        g.setStroke(THIN);
        g.setColor(WheelPanel.INK);
        line.setLine(0, GROUND_Y, BOARD_WIDTH, GROUND_Y);
        g.draw(line);

        // The step lines, from just above the ground up to just under the top of the slide.
        g.setColor(STEPS);
        // Treads every 14 pixels up from 304, stopping once within half a gap of the top; a rise
        // of 21 pixels or less gets none.
        for (var tread = GROUND_Y - RUNG_GAP; tread > topY + RUNG_GAP / 2.0; tread -= RUNG_GAP) {
            line.setLine(stepsX - 9, tread, stepsX + 9, tread);
            g.draw(line);
        }
        square.reset();
        // A right-angle mark inside the triangle, in the corner at the foot of the steps.
        square.moveTo(stepsX, GROUND_Y - RUNG_GAP);
        square.lineTo(stepsX + RUNG_GAP, GROUND_Y - RUNG_GAP);
        square.lineTo(stepsX + RUNG_GAP, GROUND_Y);
        g.setColor(WheelPanel.INK);
        g.draw(square);

        // Java arcs run anticlockwise from the positive x axis, so starting at 180 − A and
        // sweeping A ends on the ground left of the foot, filling the wedge between ground and
        // slide; the open redraw strokes only the curve.
        arc.setArcByCenter(FOOT_X, GROUND_Y, WEDGE, 180 - angle.value(), angle.value(), Arc2D.PIE);
        g.setColor(WheelPanel.ARC_FILL);
        g.fill(arc);
        arc.setArcByCenter(FOOT_X, GROUND_Y, WEDGE, 180 - angle.value(), angle.value(), Arc2D.OPEN);
        g.setStroke(EDGE);
        g.setColor(WheelPanel.ARC_EDGE);
        g.draw(arc);

        // The run along the ground and the rise up the steps, dashed.
        g.setStroke(SIDE_STROKE);
        g.setColor(WheelPanel.WIDTH_COLOR);
        line.setLine(stepsX, GROUND_Y, FOOT_X, GROUND_Y);
        g.draw(line);

        g.setColor(WheelPanel.HEIGHT_COLOR);
        line.setLine(stepsX, GROUND_Y, stepsX, topY);
        g.draw(line);

        g.setStroke(SLIDE_STROKE);
        g.setColor(SLIDE);
        line.setLine(stepsX, topY, FOOT_X, GROUND_Y);
        g.draw(line);

        // Only a slide longer than a hundred has a hundred point to mark along it.
        if (length.value() > Slope.HUNDRED) {
            paintHundredMark(g, slope);
        }
        paintNumbers(g, slope, stepsX, topY);
    }

    /** Marks the point a hundred along the slide, with its drop to the ground and its rise per hundred. */
    private void paintHundredMark(final Graphics2D g, final Slope slope) {
        // Found like the top but with Slope.HUNDRED in place of the length, so the dotted drop
        // from here to the ground is the rise per hundred at the same scale.
        final var markX = FOOT_X - Slope.HUNDRED * SCALE * slope.cosine();
        final var markY = GROUND_Y - Slope.HUNDRED * SCALE * slope.sine();
        final var radius = 6;
        g.setStroke(DROP_STROKE);
        g.setColor(WheelPanel.HEIGHT_COLOR);
        line.setLine(markX, markY, markX, GROUND_Y);
        g.draw(line);

        // A white dot of radius 6, outlined in ink, centred on the mark.
        dot.setFrame(markX - radius, markY - radius, 2 * radius, 2 * radius);
        g.setColor(Color.WHITE);
        g.fill(dot);
        g.setStroke(EDGE);
        g.setColor(WheelPanel.INK);
        g.draw(dot);

        g.setFont(markFont);
        g.setColor(WheelPanel.HEIGHT_COLOR);
        beside(g, Wheel.signed(slope.perHundred()), markX, markY, slope);
    }

    private void paintNumbers(final Graphics2D g, final Slope slope, final double stepsX, final double topY) {
        g.setFont(numberFont);
        g.setColor(WheelPanel.HEIGHT_COLOR);
        final var rise = messages.t("slide.rise_label", slope.rise());
        // Right-aligned 16 pixels left of the steps, halfway up the rise.
        g.drawString(rise, (float) (stepsX - 16 - g.getFontMetrics().stringWidth(rise)),
                (float) (topY + GROUND_Y) / 2 + 7);

        g.setColor(WheelPanel.WIDTH_COLOR);
        centred(g, messages.t("slide.run_label", slope.run()), (stepsX + FOOT_X) / 2, GROUND_Y + 30);

        // The slide's own length, beside the slide a quarter of the way up from its foot.
        g.setColor(SLIDE.darker());
        // A quarter of the way from foot to top: for 30 degrees and length 100 that is about
        // (369.7, 300.5).
        beside(g, messages.t("common.length_label", length.value()),
                FOOT_X - (FOOT_X - stepsX) / 4.0, GROUND_Y - (GROUND_Y - topY) / 4.0, slope);

        g.setFont(degreesFont);
        g.setColor(WheelPanel.INK);
        // The degree label sits just right of the foot, outside the arc, whatever the angle.
        g.drawString(WheelPanel.degreeLabel(angle.value()), FOOT_X + 10, GROUND_Y - 10);
    }

    /** Centres text off the slide at the given point, on the side away from the steps, clear of its size. */
    private static void beside(final Graphics2D g, final String text, final double alongX, final double alongY,
                               final Slope slope) {
        final var metrics = g.getFontMetrics();
        // (sine, −cosine) is the slide's normal, pointing up and right, away from the steps; out
        // adds the text's half width and half ascent, projected onto that normal, to a 12-pixel
        // gap so the text stays clear of the slide. At 30 degrees with text 40 wide and ascent 16,
        // out is 12 + 10 + 6.9, about 28.9, moving the centre by about (14.5, −25).
        final var out = 12 + metrics.stringWidth(text) / 2.0 * slope.sine()
                + metrics.getAscent() / 2.0 * slope.cosine();
        centredOn(g, text, alongX + out * slope.sine(), alongY - out * slope.cosine());
    }
}
