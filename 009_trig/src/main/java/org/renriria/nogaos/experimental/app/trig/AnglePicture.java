package org.renriria.nogaos.experimental.app.trig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * The lesson picture: a fixed arm and an arm swinging from zero to 360 degrees around a pivot.
 */
public final class AnglePicture extends Board {

    private static final Messages messages = Messages.of(AnglePicture.class);

    /** Picture width in board units. */
    public static final int BOARD_WIDTH = 420;
    /** Picture height in board units. */
    public static final int BOARD_HEIGHT = 365;

    /** Where the pivot sits within the board. */
    private static final int CORNER_X = BOARD_WIDTH / 2;
    /** The pivot's height within the board. */
    private static final int CORNER_Y = BOARD_WIDTH / 2 - 25;

    /** Length of both arms, in board units. */
    private static final int ARM = BOARD_WIDTH / 3;
    /**
     * Radius of the wedge that fills the opening; at 55 it stays well inside the 140-unit arms.
     */
    private static final int WEDGE = 55;
    private static final int SQUARE = 26;
    /**
     * Distance from the pivot to the degree label: beyond the wedge's 55, short of the arm's 140,
     * so the label sits between the wedge's edge and the arm tip.
     */
    private static final int LABEL_DISTANCE = 94;
    /** How far from the pivot a press still catches the arm. */
    private static final int GRAB_REACH = 185;

    private static final Color MOVING_ARM = new Color(0xE6, 0x8A, 0x00);
    private static final Color HANDLE = new Color(0xFF, 0xC1, 0x07);
    private static final Color PATH = new Color(0xB8, 0xCB, 0xDA);

    private static final BasicStroke ARM_STROKE = new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke EDGE = new BasicStroke(2f);
    private static final BasicStroke DOTTED = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
            10f, new float[] { 2f, 6f }, 0f);

    private final Dial dial;
    private final Font degreesFont = Fonts.uiBold().deriveFont(32f);
    private final Font landmarkFont = Fonts.uiBold().deriveFont(22f);

    private final String square = messages.t("angles.landmark.square");
    private final String straight = messages.t("angles.landmark.straight");
    private final String threeQuarters = messages.t("angles.landmark.three_quarters");
    private final String whole = messages.t("angles.landmark.whole");

    /**
     * Shapes reused on every paint, so painting allocates none; each is reset or re-framed before
     * it is drawn.
     */
    private final Line2D.Double line = new Line2D.Double();
    private final Ellipse2D.Double circle = new Ellipse2D.Double();
    private final Arc2D.Double arc = new Arc2D.Double();
    private final Path2D.Double corner = new Path2D.Double();

    /**
     * @param dial the turn this picture draws.
     * @param turned called when the arm is turned.
     */
    public AnglePicture(final Dial dial, final Runnable turned) {
        super(BOARD_WIDTH, BOARD_HEIGHT, turned);
        this.dial = dial;
    }

    @Override
    protected boolean canGrab(final double x, final double y) {
        return Math.hypot(x - CORNER_X, y - CORNER_Y) <= GRAB_REACH;
    }

    @Override
    protected boolean grab(final double x, final double y) {
        if (!canGrab(x, y)) {
            return false;
        }
        // The press itself swings the arm to the pointer, not just the drags after it.
        dragTo(x, y);
        return true;
    }

    @Override
    protected void dragTo(final double x, final double y) {
        if (x == CORNER_X && y == CORNER_Y) {
            return; // the pivot itself has no direction to turn towards
        }
        // Words are refreshed only when the whole-degree value moved; a drag that rounds to the
        // same degree does nothing.
        int before = dial.value();
        dial.follow(Wheel.angleOf(x - CORNER_X, y - CORNER_Y));
        if (dial.value() != before) {
            changed();
        }
    }

    @Override
    protected void step(final boolean forward, final boolean big) {
        dial.step(forward, big);
        // Called even when the dial was already at its end and did not move.
        changed();
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        // Read once so every part of the picture shows the same turn.
        int angle = dial.value();

        // The path the arm can follow.
        circle.setFrame(CORNER_X - ARM, CORNER_Y - ARM, 2 * ARM, 2 * ARM);
        // A dash of 2 and a gap of 6 along the arm's circle.
        g.setStroke(DOTTED);
        g.setColor(PATH);
        g.draw(circle);

        // Painted before the arms, so the arms lie on top of the opening.
        paintOpening(g, angle);

        double radians = Math.toRadians(angle);
        double tipX = CORNER_X + ARM * Math.cos(radians);
        // Subtracted because screen y grows downwards: positive angles open upwards,
        // counter-clockwise from the fixed arm.
        double tipY = CORNER_Y - ARM * Math.sin(radians);

        // The fixed arm and the arm that moves.
        g.setStroke(ARM_STROKE);
        g.setColor(WheelPanel.INK);
        line.setLine(CORNER_X, CORNER_Y, CORNER_X + ARM, CORNER_Y);
        g.draw(line);
        g.setColor(MOVING_ARM);
        line.setLine(CORNER_X, CORNER_Y, tipX, tipY);
        g.draw(line);

        // The pivot, and the handle where the arm is caught.
        circle.setFrame(CORNER_X - 7, CORNER_Y - 7, 14, 14);
        g.setColor(WheelPanel.INK);
        g.fill(circle);
        // The handle, 22 units across, is centred on the moving arm's tip.
        circle.setFrame(tipX - 11, tipY - 11, 22, 22);
        g.setColor(HANDLE);
        g.fill(circle);
        g.setStroke(EDGE);
        g.setColor(WheelPanel.INK);
        g.draw(circle);

        paintDegrees(g, angle);

        // Only exact landmark angles have a word; every other angle shows none.
        @Nullable String landmark = landmark(angle);
        if (landmark != null) {
            g.setFont(landmarkFont);
            g.setColor(MOVING_ARM);
            // Centred across the board, with its baseline 8 units above the bottom edge.
            g.drawString(landmark, CORNER_X - g.getFontMetrics().stringWidth(landmark) / 2f, BOARD_HEIGHT - 8);
        }
    }

    private void paintOpening(final Graphics2D g, final int angle) {
        // At exactly 90 a square mark replaces the arc; 0 draws no opening at all.
        if (angle == 90) {
            // A square corner, drawn the way a book draws one.
            corner.reset();
            corner.moveTo(CORNER_X, CORNER_Y);
            corner.lineTo(CORNER_X + SQUARE, CORNER_Y);
            corner.lineTo(CORNER_X + SQUARE, CORNER_Y - SQUARE);
            corner.lineTo(CORNER_X, CORNER_Y - SQUARE);
            corner.closePath();
            g.setColor(WheelPanel.ARC_FILL);
            g.fill(corner);
            g.setStroke(EDGE);
            g.setColor(WheelPanel.ARC_EDGE);
            g.draw(corner);
        } else if (angle > 0) {
            // Arc2D measures degrees counter-clockwise from the fixed arm's direction, matching
            // the arm tip.
            arc.setArcByCenter(CORNER_X, CORNER_Y, WEDGE, 0, angle, Arc2D.PIE);
            g.setColor(WheelPanel.ARC_FILL);
            g.fill(arc);
            // OPEN draws only the curved edge, so the arms themselves give the wedge its straight
            // sides.
            arc.setArcByCenter(CORNER_X, CORNER_Y, WEDGE, 0, angle, Arc2D.OPEN);
            g.setStroke(EDGE);
            g.setColor(WheelPanel.ARC_EDGE);
            g.draw(arc);
        }
    }

    /** The amount of turn, written in its own opening; small openings push the label past the moving arm. */
    private void paintDegrees(final Graphics2D g, final int angle) {
        // From 50 up the label sits on the bisector (80 puts it at 40). Below 50 it goes 25
        // degrees past the moving arm (30 puts it at 55), so it jumps between 49 and 50.
        double bisector = Math.toRadians(angle >= 50 ? angle / 2.0 : angle + 25);
        String degrees = WheelPanel.degreeLabel(angle);

        g.setFont(degreesFont);
        g.setColor(WheelPanel.INK);
        FontMetrics metrics = g.getFontMetrics();
        double x = CORNER_X + LABEL_DISTANCE * Math.cos(bisector) - metrics.stringWidth(degrees) / 2.0;
        // Half the ascent, less 4, drops the baseline so the digits sit roughly centred on the
        // computed point.
        double y = CORNER_Y - LABEL_DISTANCE * Math.sin(bisector) + metrics.getAscent() / 2.0 - 4;
        g.drawString(degrees, (float) x, (float) y);
    }

    private @Nullable String landmark(final int angle) {
        return switch (angle) {
            case 90 -> square;
            case 180 -> straight;
            case 270 -> threeQuarters;
            case 360 -> whole;
            default -> null;
        };
    }
}
