/*
 * Draws the Sun at the left, a dashed circular path around the Earth, and the Moon placed on that
 * path from the Turn's angle, with each body's right half shaded as night. Pointer input goes
 * through canGrab, then grab, then dragTo, which turns a pointer position into a new angle and
 * calls changed() only when the angle really moved. Keyboard steps go straight to the Turn.
 * paintBoard reads the same angle back and adds 180 degrees, so angle zero puts the Moon between
 * the Earth and the Sun.
 */
package org.renriria.nogaos.experimental.app.space;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The Moon's path around the Earth, lit by the Sun from the left. Dragging near the path turns
 * the Moon around the Earth.
 */
public final class MoonPicture extends Board {

    /**
     * The three labels below are looked up from these messages once, when the board is built.
     */
    private static final Messages messages = Messages.of(MoonPicture.class);

    public static final int BOARD_WIDTH = 420;
    public static final int BOARD_HEIGHT = 360;

    /**
     * The Earth sits at (270, 180). The Moon's path is a circle of radius 128 around it, and
     * GRAB_SLACK widens that circle into a band that can be grabbed.
     */
    private static final int EARTH_X = 270;
    private static final int EARTH_Y = 180;
    private static final int EARTH_RADIUS = 30;
    private static final int PATH_RADIUS = 128;
    private static final int MOON_RADIUS = 15;
    private static final int GRAB_SLACK = 45;

    /**
     * The Sun is drawn at the Earth's y, so the Sun, its rays and the Earth lie on one level.
     */
    private static final int SUN_X = 46;
    private static final int SUN_RADIUS = 36;
    /**
     * The rays sit 20 px apart, centred on the Earth's y of 180.
     */
    private static final int[] RAY_Y = { 160, 180, 200 };

    private static final BasicStroke THIN = new BasicStroke(1.5f);
    private static final BasicStroke PATH = new BasicStroke(2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 10f, new float[] { 3, 7 }, 0f);
    private static final BasicStroke RAY = new BasicStroke(2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 10f, new float[] { 10, 10 }, 0f);
    private static final BasicStroke SIGHT = new BasicStroke(2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 10f, new float[] { 5, 5 }, 0f);

    /**
     * Holds the Moon's angle; this board only reads, sets or steps it.
     */
    private final Turn moon;
    private final Painter painter = new Painter();
    private final Font labelFont = Fonts.uiBold().deriveFont(18f);
    private final Font smallFont = Fonts.uiBold().deriveFont(15f);
    private final String sun = messages.t("common.sun");
    private final String earth = messages.t("common.earth");
    private final String moonName = messages.t("common.moon");
    /**
     * One line object serves every ray and the sight line, so each draw must set it first.
     */
    private final Line2D.Double line = new Line2D.Double();

    public MoonPicture(final Turn moon, final Runnable moved) {
        super(BOARD_WIDTH, BOARD_HEIGHT, moved);
        this.moon = moon;
    }

    // ----- Dragging ---------------------------------------------------------------------------

    @Override
    protected boolean canGrab(final double x, final double y) {
        // The band is between 128 - 45 = 83 and 128 + 45 = 173 px from the Earth's centre. For
        // example, (270, 40) is 140 px away, 12 px off the path, and counts, while the Earth
        // itself does not.
        return abs(hypot(x - EARTH_X, y - EARTH_Y) - PATH_RADIUS) <= GRAB_SLACK;
    }

    @Override
    protected boolean grab(final double x, final double y) {
        if (!canGrab(x, y)) {
            return false;
        }
        // A successful grab also moves the Moon at once to the pointer's direction.
        dragTo(x, y);
        return true;
    }

    @Override
    protected void dragTo(final double x, final double y) {
        // At the Earth's exact centre both offsets are zero and give no direction, so the Moon
        // stays put.
        if (x == EARTH_X && y == EARTH_Y) {
            return;
        }
        // Kept so that changed() fires only on a real move, not on every pointer event.
        final var before = moon.angle();
        // Angle zero puts the Moon on the Sun's side of the Earth.
        moon.set(Turn.angleOf(x - EARTH_X, y - EARTH_Y) - 180);
        if (moon.angle() != before) {
            changed();
        }
    }

    @Override
    protected void step(final boolean forward, final boolean big) {
        // A step always reports a change, even if the Turn did not move.
        moon.step(forward, big);
        changed();
    }

    // ----- Painting ---------------------------------------------------------------------------

    @Override
    protected void paintBoard(final Graphics2D g) {
        // Three short rays of sunlight leaving the Sun.
        g.setStroke(RAY);
        // The rays span x from 46 + 36 + 10 = 92 to 46 + 36 + 50 = 132. They are painted first, so
        // a Moon on the Sun's side covers their ends.
        g.setColor(SpaceColors.SUNLIGHT);
        for (final var y : RAY_Y) {
            line.setLine(SUN_X + SUN_RADIUS + 10, y, SUN_X + SUN_RADIUS + 50, y);
            g.draw(line);
        }

        painter.sun(g, SUN_X, EARTH_Y, SUN_RADIUS);
        painter.ring(g, EARTH_X, EARTH_Y, PATH_RADIUS, SpaceColors.FAINT, PATH);

        // Adding 180 degrees makes angle zero point left. Theta is then 180 degrees, so mx = 270 -
        // 128 = 142 and my = 180, between the Earth and the Sun.
        final var theta = toRadians(moon.angle() + 180);
        final var mx = EARTH_X + PATH_RADIUS * cos(theta);
        // Screen y grows downward, the turn does not, so anything drawn from the turn flips.
        final var my = EARTH_Y - PATH_RADIUS * sin(theta);

        // Sight line from just outside the Earth to just outside the Moon.
        line.setLine(EARTH_X + (EARTH_RADIUS + 4) * cos(theta),
                EARTH_Y - (EARTH_RADIUS + 4) * sin(theta),
                mx - (MOON_RADIUS + 4) * cos(theta), my + (MOON_RADIUS + 4) * sin(theta));
        // With the Moon at angle zero, the sight line runs from x = 270 - 34 = 236 to 142 + 19 =
        // 161. It is drawn before both bodies, so their discs paint over it.
        g.setStroke(SIGHT);
        g.setColor(SpaceColors.HIGHLIGHT);
        g.draw(line);

        painter.disc(g, EARTH_X, EARTH_Y, EARTH_RADIUS, SpaceColors.SEA);
        // Shades the Earth's right half as night before its outline is drawn over the edge.
        painter.nightSide(g, EARTH_X, EARTH_Y, EARTH_RADIUS);
        painter.ring(g, EARTH_X, EARTH_Y, EARTH_RADIUS, SpaceColors.FAINT, THIN);

        // The Moon is painted after the Earth, so its disc lies on top.
        painter.disc(g, mx, my, MOON_RADIUS, SpaceColors.MOON);
        painter.nightSide(g, mx, my, MOON_RADIUS);
        painter.ring(g, mx, my, MOON_RADIUS, SpaceColors.FAINT, THIN);

        g.setFont(labelFont);
        g.setColor(SpaceColors.TEXT);
        // The Sun's label sits 14 px above the Sun's top edge. The Earth's and Moon's labels sit
        // below their discs, and the Moon's label follows it around the path.
        centred(g, sun, SUN_X, EARTH_Y - SUN_RADIUS - 14);
        g.setFont(smallFont);
        centred(g, earth, EARTH_X, EARTH_Y + EARTH_RADIUS + 18);
        centred(g, moonName, mx, my + MOON_RADIUS + 17);
    }
}
