package org.renriria.nogaos.experimental.app.space;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The day's picture: the sun lighting the Earth, the house on its turning surface, and the night
 * side painted over the half facing away from the sun.
 *
 * <p>The Earth can be dragged round anywhere within reach of it, and the arrows turn it in steps.
 */
public final class DayPicture extends Board {

    private static final Messages messages = Messages.of(DayPicture.class);

    public static final int BOARD_WIDTH = 420;
    public static final int BOARD_HEIGHT = 360;

    private static final int EARTH_X = 290;
    private static final int EARTH_Y = 180;
    private static final int RADIUS = 105;
    private static final int SUN_X = 62;
    private static final int SUN_RADIUS = 56;

    /**
     * Grabbing reaches 40 units beyond the rim, 145 from the centre.
     */
    private static final int GRAB_REACH = RADIUS + 40;

    private static final int ICE_RADIUS = 16;
    private static final int[] RAY_Y = {150, 180, 210};

    /** Continents as patches of angle (degrees), radius fraction, and half-width and half-height. */
    private static final double[][] LAND = {
        {20, .55, 30, 18}, {75, .60, 22, 30}, {140, .50, 34, 20},
        {200, .62, 26, 16}, {255, .45, 30, 22}, {310, .60, 24, 28},
    };

    private static final BasicStroke RIM = new BasicStroke(2f);
    private static final BasicStroke RAY =
            new BasicStroke(
                    3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, new float[] {10, 8}, 0);

    private static final Color WALL_LIT = new Color(0xFFF3D6);
    private static final Color ROOF_LIT = new Color(0xE8544E);
    private static final Color WALL_DIM = new Color(0x8A867C);
    private static final Color ROOF_DIM = new Color(0x843A38);
    private static final Color WINDOW_DAY = new Color(0x6FA8DC);
    private static final Color WINDOW_NIGHT = new Color(0xFFD54F);

    private final Turn turn;
    private final Painter painter = new Painter();
    private final Font labelFont = Fonts.uiBold().deriveFont(18f);
    private final String sun = messages.t("common.sun");
    private final String day = messages.t("day.label.day");
    private final String night = messages.t("day.label.night");

    private final Ellipse2D.Double land = new Ellipse2D.Double();
    private final Line2D.Double ray = new Line2D.Double();
    private final Rectangle2D.Double wall = new Rectangle2D.Double(-13, -22, 26, 22);
    private final Rectangle2D.Double window = new Rectangle2D.Double(-5, -16, 10, 9);
    private final Path2D.Double roof = roof();

    private double grabPointer;
    private int grabAngle;

    public DayPicture(final Turn turn, final Runnable turned) {
        super(BOARD_WIDTH, BOARD_HEIGHT, turned);
        this.turn = turn;
    }

    @Override
    protected boolean canGrab(final double x, final double y) {
        return Math.hypot(x - EARTH_X, y - EARTH_Y) <= GRAB_REACH;
    }

    @Override
    protected boolean grab(final double x, final double y) {
        // A press exactly on the centre has no angle to measure from, so it grabs nothing.
        if (!canGrab(x, y) || (x == EARTH_X && y == EARTH_Y)) {
            return false;
        }
        // The drag turns the Earth by how far the pointer moves round from where it was pressed,
        // so a press never snaps the world to the cursor.
        grabPointer = Turn.angleOf(x - EARTH_X, y - EARTH_Y);
        // The angle at press time is the base that every later drag adds to.
        grabAngle = turn.angle();
        return true;
    }

    @Override
    protected void dragTo(final double x, final double y) {
        // The exact centre has no angle, so that drag event is skipped and the Earth stays put.
        if (x == EARTH_X && y == EARTH_Y) {
            return;
        }
        int before = turn.angle();
        // New angle = angle at press + how far the pointer has swept round. Pressed at angle 30
        // with the pointer at 100, a pointer now at 130 sets 60.
        turn.set(grabAngle + Turn.angleOf(x - EARTH_X, y - EARTH_Y) - grabPointer);
        // Reports only when the whole-degree angle actually moves.
        if (turn.angle() != before) {
            changed();
        }
    }

    @Override
    protected void step(final boolean forward, final boolean big) {
        turn.step(forward, big);
        changed();
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        // Rays from the sun towards the Earth.
        g.setStroke(RAY);
        g.setColor(SpaceColors.SUNLIGHT);
        for (int y : RAY_Y) {
            // Each ray stops 14 short of both bodies, from x 132 to 171.
            ray.setLine(SUN_X + SUN_RADIUS + 14, y, EARTH_X - RADIUS - 14, y);
            g.draw(ray);
        }
        painter.sun(g, SUN_X, EARTH_Y, SUN_RADIUS);

        // The Earth in its own turned frame: sea, land, ice and the house.
        painter.disc(g, EARTH_X, EARTH_Y, RADIUS, SpaceColors.SEA);
        // Negative because Graphics2D turns clockwise on screen when y points down; this turns the
        // Earth's frame counter-clockwise.
        double rotation = -Math.toRadians(turn.angle());
        g.rotate(rotation, EARTH_X, EARTH_Y);

        g.setColor(SpaceColors.LAND);
        for (double[] patch : LAND) {
            double radians = Math.toRadians(patch[0]);
            // Patch angles run counter-clockwise from the right, hence y is subtracted.
            double x = EARTH_X + patch[1] * RADIUS * Math.cos(radians);
            double y = EARTH_Y - patch[1] * RADIUS * Math.sin(radians);
            land.setFrame(x - patch[2], y - patch[3], 2 * patch[2], 2 * patch[3]);
            g.fill(land);
        }
        painter.disc(g, EARTH_X, EARTH_Y, ICE_RADIUS, SpaceColors.ICE);
        // The house is lit from the same angle as the clock, so the two pictures agree.
        paintHouse(g, Earth.light(turn.angle()));

        // Undoes the turn exactly, so the night side, rim and labels stay fixed.
        g.rotate(-rotation, EARTH_X, EARTH_Y);

        // The night side stays fixed against the sun, so it is painted after turning back.
        painter.nightSide(g, EARTH_X, EARTH_Y, RADIUS);
        painter.ring(g, EARTH_X, EARTH_Y, RADIUS, SpaceColors.FAINT, RIM);

        g.setFont(labelFont);
        g.setColor(SpaceColors.TEXT);
        centred(g, sun, SUN_X, 110);
        // The labels sit 55 either side of the Earth's centre, under the lit and the dark half.
        centred(g, day, 235, 348);
        centred(g, night, 345, 348);
    }

    /** The house on the Earth's surface; dimmed whenever it is night there. */
    private void paintHouse(final Graphics2D g, final Earth.Light light) {
        boolean night = light == Earth.Light.NIGHT;
        // The house stands at the Earth's left edge, facing the sun, which is midday at angle 0.
        g.translate(EARTH_X - RADIUS + 1, EARTH_Y);
        // With local -y pointing left, away from the centre, the house's up points out of the
        // Earth.
        g.rotate(-Math.PI / 2); // roof now points radially outward

        g.setColor(night ? WALL_DIM : WALL_LIT);
        g.fill(wall);
        g.setColor(night ? ROOF_DIM : ROOF_LIT);
        g.fill(roof);
        g.setColor(night ? WINDOW_NIGHT : WINDOW_DAY);
        g.fill(window);

        // Undone in reverse order so the following code sees the turned Earth frame again.
        g.rotate(Math.PI / 2);
        g.translate(-(EARTH_X - RADIUS + 1), -EARTH_Y);
    }

    private static Path2D.Double roof() {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(-19, -21);
        path.lineTo(0, -39);
        path.lineTo(19, -21);
        path.closePath();
        return path;
    }
}
