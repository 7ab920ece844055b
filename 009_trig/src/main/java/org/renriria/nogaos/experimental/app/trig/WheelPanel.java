package org.renriria.nogaos.experimental.app.trig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import org.renriria.nogaos.api.gui.Fonts;

/**
 * The wheel picture: a spoke turning on a wheel of radius 100, with the point's height and width drawn as the two
 * legs under the spoke. It also holds the colours every trig picture shares.
 */
public final class WheelPanel extends Board {

    /** Dark text and lines. */
    public static final Color INK = new Color(0x26, 0x32, 0x38);
    /** Light outlines, such as the edge of a white bar track. */
    public static final Color FAINT = new Color(0xB0, 0xBE, 0xC5);
    /** The pale fill of an angle's wedge. */
    public static final Color ARC_FILL = new Color(0xE1, 0xD8, 0xF2);
    /** The stronger edge of an angle's wedge. */
    public static final Color ARC_EDGE = new Color(0x7E, 0x57, 0xC2);
    /** Heights, and the sine. */
    public static final Color HEIGHT_COLOR = new Color(0xC2, 0x18, 0x5B);
    /** Widths, and the cosine. */
    public static final Color WIDTH_COLOR = new Color(0x15, 0x65, 0xC0);

    /** Picture width in board units; with the bars beside it the page is 680 wide. */
    public static final int BOARD_WIDTH = 420;
    /** Picture height in board units. */
    public static final int BOARD_HEIGHT = 365;

    private static final int CENTRE_X = BOARD_WIDTH / 2;
    private static final int CENTRE_Y = 182;

    /** Board units drawn per unit of the wheel's radius, so the radius of 100 is 140 units across. */
    private static final double SCALE = 1.4;
    private static final double RIM = Wheel.RADIUS * SCALE;
    private static final int WEDGE = 40;
    /**
     * Distance from the middle to the degree label, just outside the rim: inside it the height leg of an acute turn
     * would cross the label.
     */
    private static final double LABEL_DISTANCE = RIM + 28;
    /** How far from the middle a press still catches the spoke. */
    private static final double GRAB_REACH = RIM + 45;

    private static final BasicStroke THIN = new BasicStroke(1.5f);
    private static final BasicStroke EDGE = new BasicStroke(2f);
    private static final BasicStroke SPOKE = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke LEG = new BasicStroke(6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);

    private final Dial dial;
    private final Wheel wheel;
    private final Font degreesFont = Fonts.uiBold().deriveFont(26f);

    private final Line2D.Double line = new Line2D.Double();
    private final Ellipse2D.Double circle = new Ellipse2D.Double();
    private final Arc2D.Double arc = new Arc2D.Double();

    /**
     * @param dial the turn the spoke follows and the keys and drags set.
     * @param wheel the point on the wheel, read over the same dial.
     * @param turned called when the spoke is turned.
     */
    public WheelPanel(final Dial dial, final Wheel wheel, final Runnable turned) {
        super(BOARD_WIDTH, BOARD_HEIGHT, turned);
        this.dial = dial;
        this.wheel = wheel;
    }

    /** The turn as it is written on the pictures: the number and a degree sign. */
    public static String degreeLabel(final int degrees) {
        return degrees + "\u00B0";
    }

    @Override
    protected boolean canGrab(final double x, final double y) {
        return Math.hypot(x - CENTRE_X, y - CENTRE_Y) <= GRAB_REACH;
    }

    @Override
    protected boolean grab(final double x, final double y) {
        if (!canGrab(x, y)) {
            return false;
        }
        // The press itself swings the spoke to the pointer.
        dragTo(x, y);
        return true;
    }

    @Override
    protected void dragTo(final double x, final double y) {
        if (x == CENTRE_X && y == CENTRE_Y) {
            return; // the middle has no direction to turn towards
        }
        int before = dial.value();
        dial.follow(Wheel.angleOf(x - CENTRE_X, y - CENTRE_Y));
        if (dial.value() != before) {
            changed();
        }
    }

    @Override
    protected void step(final boolean forward, final boolean big) {
        dial.step(forward, big);
        changed();
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        int angle = wheel.angle();
        // Screen y grows downwards, so the height is subtracted.
        double tipX = CENTRE_X + RIM * wheel.cosine();
        double tipY = CENTRE_Y - RIM * wheel.sine();

        // The level and upright lines through the middle, where the lengths are zero.
        g.setStroke(THIN);
        g.setColor(FAINT);
        line.setLine(CENTRE_X - RIM - 20, CENTRE_Y, CENTRE_X + RIM + 20, CENTRE_Y);
        g.draw(line);
        line.setLine(CENTRE_X, CENTRE_Y - RIM - 20, CENTRE_X, CENTRE_Y + RIM + 20);
        g.draw(line);

        g.setStroke(EDGE);
        g.setColor(INK);
        circle.setFrame(CENTRE_X - RIM, CENTRE_Y - RIM, 2 * RIM, 2 * RIM);
        g.draw(circle);

        if (angle > 0) {
            arc.setArcByCenter(CENTRE_X, CENTRE_Y, WEDGE, 0, angle, Arc2D.PIE);
            g.setColor(ARC_FILL);
            g.fill(arc);
            arc.setArcByCenter(CENTRE_X, CENTRE_Y, WEDGE, 0, angle, Arc2D.OPEN);
            g.setColor(ARC_EDGE);
            g.draw(arc);
        }

        // The width along the level line, then the height up or down from its end to the point.
        g.setStroke(LEG);
        g.setColor(WIDTH_COLOR);
        line.setLine(CENTRE_X, CENTRE_Y, tipX, CENTRE_Y);
        g.draw(line);
        g.setColor(HEIGHT_COLOR);
        line.setLine(tipX, CENTRE_Y, tipX, tipY);
        g.draw(line);

        g.setStroke(SPOKE);
        g.setColor(INK);
        line.setLine(CENTRE_X, CENTRE_Y, tipX, tipY);
        g.draw(line);
        circle.setFrame(CENTRE_X - 6, CENTRE_Y - 6, 12, 12);
        g.fill(circle);

        // The point on the rim, where the spoke is caught.
        circle.setFrame(tipX - 10, tipY - 10, 20, 20);
        g.setColor(Color.WHITE);
        g.fill(circle);
        g.setStroke(EDGE);
        g.setColor(INK);
        g.draw(circle);

        // The label sits on the wedge's bisector, beyond the rim; it stays in the upper half.
        double bisector = Math.toRadians(angle / 2.0);
        g.setFont(degreesFont);
        centredOn(g, degreeLabel(angle), CENTRE_X + LABEL_DISTANCE * Math.cos(bisector),
                CENTRE_Y - LABEL_DISTANCE * Math.sin(bisector));
    }
}
