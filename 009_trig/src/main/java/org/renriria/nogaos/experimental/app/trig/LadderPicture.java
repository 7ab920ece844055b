/*
 * Draws a ladder of fixed length leaning from the ground onto a brick wall, at the angle held in a
 * dial passed in by the caller, with its run along the ground and its rise up the wall dashed and
 * labelled, and the angle marked by an arc at its foot. The ladder's top rests on the wall's face
 * at WALL_X and its foot on GROUND_Y, so the angle alone places both ends. A drag that moves the
 * dial, or a key step, calls the board's changed(), and each paint reads the dial afresh.
 * paintBoard lays down the ground and wall first and the labels last, so each later piece covers
 * the earlier ones.
 */
package org.renriria.nogaos.experimental.app.trig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

public final class LadderPicture extends Board {
    private static final Messages messages = Messages.of(LadderPicture.class);

    /** The board's size. */
    public static final int BOARD_WIDTH = 470;
    public static final int BOARD_HEIGHT = 365;

    /** The ladder's length in the lesson's units. */
    public static final int LENGTH = 100;
    /** Pixels drawn per unit of ladder length. */
    private static final double SCALE = 2.6;

    /**
     * Left face of the wall; the ladder's top and the rise line both sit on this x.
     */
    private static final int WALL_X = 360;
    private static final int WALL_WIDTH = 26;
    private static final int WALL_TOP = 30;

    private static final int GROUND_Y = 318;
    private static final int WEDGE = 40;
    /**
     * Distance from the ladder's centre line to each rail, so the rails are twice this apart.
     */
    private static final int RAIL_GAP = 7;
    /** The rungs divide the ladder into this many equal parts. */
    private static final int RUNGS = 10;

    private static final Color WALL = new Color(200, 107, 78);
    private static final Color MORTAR = new Color(228, 181, 163);
    private static final Color WOOD = new Color(156, 101, 46);
    private static final Color EARTH = new Color(233, 223, 201);

    private static final BasicStroke RAIL = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke RUNG = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke SIDE_STROKE = new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
            10, new float[]{7, 5}, 0);
    private static final BasicStroke THIN = new BasicStroke(1.5f);
    private static final BasicStroke EDGE = new BasicStroke(2f);

    private final Dial angle;

    private final Font numberFont = Fonts.uiBold().deriveFont(20f);
    private final Font degreesFont = Fonts.uiBold().deriveFont(26f);

    /**
     * Shapes reused for every draw and reset before each use, so painting builds no new ones;
     * helpers overwrite them, so none keeps a value across calls.
     */
    private final Line2D.Double line = new Line2D.Double();
    private final Arc2D.Double arc = new Arc2D.Double();
    private final Rectangle2D.Double rect = new Rectangle2D.Double();
    private final Path2D.Double square = new Path2D.Double();

    public LadderPicture(final Dial angle, final Runnable tipped) {
        super(BOARD_WIDTH, BOARD_HEIGHT, tipped);
        this.angle = angle;
    }

    @Override
    protected boolean canGrab(final double x, final double y) {
        // Only a press left of the wall and above the ground can set the angle.
        return x < WALL_X && y < GROUND_Y;
    }

    @Override
    protected boolean grab(final double x, final double y) {
        // Outside that area the press is refused; inside it the angle jumps to the pointer at
        // once, without waiting for a move.
        if (!canGrab(x, y)) {
            return false;
        }
        dragTo(x, y);
        return true;
    }

    @Override
    protected void dragTo(final double x, final double y) {
        final var before = angle.value();
        // The angle is that of the line from the wall's base to the pointer, against the ground: a
        // pointer at (260, 218) is 100 across and 100 up, so 45 degrees. The horizontal distance
        // is held at 1 or more, so a pointer at or past the wall gives a steep angle rather than
        // one beyond 90.
        angle.set(Math.toDegrees(Math.atan2(GROUND_Y - y, Math.max(1, WALL_X - x))));
        // Only a real change in the dial's value calls changed(), so moves that leave it where it
        // was cause no update.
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
        final var slope = new Slope(angle.value(), LENGTH);

        // The foot sits LENGTH times SCALE, 260 pixels, back along the ladder from the top: at 30
        // degrees footX is about 360 − 225.2 = 134.8 and topY is 318 − 130 = 188.
        final var footX = WALL_X - LENGTH * SCALE * slope.cosine();
        final var topY = GROUND_Y - LENGTH * SCALE * slope.sine();

        paintGroundAndWall(g);

        // Java arcs run anticlockwise from the positive x axis, so 0 to the angle sweeps from the
        // ground up to the ladder; the pie is filled, then the same sweep is redrawn open so the
        // edge stroke follows only the curve, not the two radii.
        arc.setArcByCenter(footX, GROUND_Y, WEDGE, 0, angle.value(), Arc2D.PIE);
        g.setColor(WheelPanel.ARC_FILL);
        g.fill(arc);
        arc.setArcByCenter(footX, GROUND_Y, WEDGE, 0, angle.value(), Arc2D.OPEN);
        g.setStroke(EDGE);
        g.setColor(WheelPanel.ARC_EDGE);
        g.draw(arc);

        g.setStroke(THIN);
        g.setColor(WheelPanel.INK);
        square.reset();
        square.moveTo(WALL_X - 14, GROUND_Y);
        square.lineTo(WALL_X - 14, GROUND_Y - 14);
        square.lineTo(WALL_X, GROUND_Y - 14);
        g.draw(square);

        g.setStroke(SIDE_STROKE);
        g.setColor(WheelPanel.WIDTH_COLOR);
        line.setLine(footX, GROUND_Y, WALL_X, GROUND_Y);
        g.draw(line);

        g.setColor(WheelPanel.HEIGHT_COLOR);
        line.setLine(WALL_X, GROUND_Y, WALL_X, topY);
        g.draw(line);

        // The ladder is clipped to the area left of the wall and above the ground, on a copy of the
        // graphics so the clip does not affect what is painted after it.
        final var ladder = (Graphics2D) g.create();
        try {
            rect.setRect(0, 0, WALL_X, GROUND_Y);
            ladder.clip(rect);
            paintLadder(ladder, footX, topY, slope);
        } finally {
            ladder.dispose();
        }

        g.setFont(numberFont);
        g.setColor(WheelPanel.HEIGHT_COLOR);
        // The height label sits right of the wall, halfway up the rise; the +7 drops the baseline
        // so the text roughly centres on that height.
        g.drawString(messages.t("ladder.high_label", slope.rise()),
                WALL_X + 34, (float) (topY + GROUND_Y) / 2 + 7);
        g.setColor(WheelPanel.WIDTH_COLOR);
        centred(g, messages.t("ladder.far_label", slope.run()),
                (footX + WALL_X) / 2, GROUND_Y + 30);

        g.setFont(degreesFont);
        g.setColor(WheelPanel.INK);
        // A shallow angle leaves no room inside the arc, so the label goes to the left of the foot.
        final var half = Math.toRadians(angle.value() / 2.0);
        final var degrees = WheelPanel.degreeLabel(angle.value());
        if (angle.value() < 30) {
            g.drawString(degrees, (float) footX - 10 - g.getFontMetrics().stringWidth(degrees), GROUND_Y - 10);
        } else {
            // The label is centred on the arc's bisector, 68 pixels across and 60 up scaled by its
            // cosine and sine: at 60 degrees it lands near (footX + 58.9, GROUND_Y − 30).
            centredOn(g, degrees, footX + 68 * Math.cos(half), GROUND_Y - 60 * Math.sin(half));
        }
    }

    private void paintGroundAndWall(final Graphics2D g) {
        rect.setRect(0, GROUND_Y, BOARD_WIDTH, BOARD_HEIGHT - GROUND_Y);
        g.setColor(EARTH);
        g.fill(rect);

        // rect keeps the wall's bounds after this fill, and the outline drawn below relies on
        // that, so nothing else may be set into rect in between.
        rect.setRect(WALL_X, WALL_TOP, WALL_WIDTH, GROUND_Y - WALL_TOP);
        g.setColor(WALL);
        g.fill(rect);
        g.setStroke(THIN);
        g.setColor(MORTAR);
        final var courseHeight = 13;
        // Mortar lines every 13 pixels from one course above the ground while still below the
        // wall's top: 305, 292, and so on down to 32, 22 lines in all.
        for (int course = GROUND_Y - courseHeight; course > WALL_TOP; course -= courseHeight) {
            line.setLine(WALL_X, course, WALL_X + WALL_WIDTH, course);
            g.draw(line);
        }
        g.setColor(WheelPanel.INK);
        g.draw(rect);

        line.setLine(0, GROUND_Y, BOARD_WIDTH, GROUND_Y);
        g.draw(line);
    }

    private void paintLadder(final Graphics2D g, final double footX, final double topY, final Slope slope) {
        // The ladder runs along (cos, −sin) on screen, so (sine, cosine) is its unit normal;
        // scaled by RAIL_GAP it gives each rail's offset from the centre line.
        final var acrossX = RAIL_GAP * slope.sine();
        final var acrossY = RAIL_GAP * slope.cosine();

        g.setStroke(RUNG);
        g.setColor(WOOD);
        // Rungs at each tenth for i from 1 to 9, nine in all, with none at the foot or the top.
        for (var i = 1; i < RUNGS; i++) {
            final var x = footX + (WALL_X - footX) * i / RUNGS;
            final var y = GROUND_Y + (topY - GROUND_Y) * i / RUNGS;
            line.setLine(x - acrossX, y - acrossY, x + acrossX, y + acrossY);
            g.draw(line);
        }

        // The rails last, drawn over the ends of the rungs.
        g.setStroke(RAIL);
        for (var side = -1; side <= 1; side += 2) {
            // Both rails run the full length, so the one offset by +1 reaches below the ground at
            // the foot and into the wall at the top; the clip set in paintBoard cuts those ends
            // off.
            line.setLine(footX + side * acrossX, GROUND_Y + side * acrossY,
                    WALL_X + side * acrossX, topY + side * acrossY);
            g.draw(line);
        }
    }
}
