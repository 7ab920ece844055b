/*
 * Draws the Earth's year as a flattened ellipse around the Sun, with a tick at each month start,
 * and places a tilted Earth on it from the Orbit's angle. Pointer positions are divided by the
 * ellipse radii so that the ellipse acts as a unit circle. canGrab accepts a band around it, and
 * dragTo turns the direction into an angle, then Orbit.dayAt turns that angle into a day, which
 * Orbit.set rounds and may snap to a month start. changed() follows only a real change of day, or
 * any keyboard step. The Earth is painted before or after the Sun depending on which half of the
 * ellipse it is on, and the month name follows above it.
 */
package org.renriria.nogaos.experimental.app.space;

import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The Earth's yearly orbit around the Sun, seen at a slant. Dragging near the path moves the
 * Earth through the year.
 *
 * <p>When the Earth is on the far side of the orbit it is drawn before the Sun, so the Sun
 * covers it.
 */
public final class OrbitPicture extends Board {

    private static final Messages messages = Messages.of(OrbitPicture.class);

    public static final int BOARD_WIDTH = 640;
    public static final int BOARD_HEIGHT = 360;

    /**
     * The ellipse is 250 px wide on each side of the centre and 112 px high on each side, which
     * flattens the circle into a slanted view.
     */
    private static final int CENTRE_X = 320;
    private static final int CENTRE_Y = 192;
    private static final int RADIUS_X = 250;
    private static final int RADIUS_Y = 112;

    private static final int SUN_RADIUS = 38;
    private static final int EARTH_RADIUS = 32;

    /**
     * The axis tilt in degrees, used for the equator line, the axis and the lit half.
     */
    private static final double TILT = 23.4;
    private static final int AXIS_OVERHANG = 14;
    private static final int TICK_RADIUS = 3;
    private static final int LABEL_GAP = 10;

    /**
     * These bounds are in ellipse units, where 1 is on the path. The band therefore runs from 55%
     * to 150% of the path's size in every direction.
     */
    private static final double GRAB_INSIDE = 0.55;
    private static final double GRAB_OUTSIDE = 1.5;

    private static final BasicStroke PATH = new BasicStroke(2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 10f, new float[] { 3, 7 }, 0f);
    private static final BasicStroke THIN = new BasicStroke(1.5f);
    private static final BasicStroke AXIS = new BasicStroke(3f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND);
    // Translucent white for the equator line.
    private static final Color EQUATOR = new Color(0xff, 0xff, 0xff, 0xa0);

    /**
     * The position in the year: read for painting, changed by dragging and stepping.
     */
    private final Orbit orbit;
    private final Painter painter = new Painter();
    private final Font labelFont = Fonts.uiBold().deriveFont(18f);
    private final String sun = messages.t("common.sun");
    /**
     * Month names are looked up once in the constructor, from keys month.1 to month.12, and
     * indexed by Orbit.month().
     */
    private final String[] months = new String[Orbit.MONTHS];
    private final Line2D.Double line = new Line2D.Double();

    public OrbitPicture(final Orbit orbit, final Runnable moved) {
        super(BOARD_WIDTH, BOARD_HEIGHT, moved);
        this.orbit = orbit;
        for (var month = 0; month < months.length; month++) {
            months[month] = messages.t("month." + (month + 1));
        }
    }

    // ----- Dragging ---------------------------------------------------------------------------

    @Override
    protected boolean canGrab(final double x, final double y) {
        // Scaling by each radius makes out equal 1 on the path. For example, (320, 80) gives
        // offsets 0/250 and -112/112, so out is 1. The Sun's centre gives 0 and is not grabbable.
        final var out = hypot((x - CENTRE_X) / RADIUS_X, (y - CENTRE_Y) / RADIUS_Y);
        return out >= GRAB_INSIDE && out <= GRAB_OUTSIDE;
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
        // Dead centre would set the hands to whatever atan2(0, 0) happens to be, jumping the day.
        if (x == CENTRE_X && y == CENTRE_Y) {
            return;
        }

        final var before = orbit.day();
        // The scaled offsets give an angle, and the angle gives a day. Orbit.set rounds that day
        // and, while snapping, moves it to the nearest month start, so small drags may leave the
        // day unchanged.
        orbit.set(Orbit.dayAt(Turn.angleOf((x - CENTRE_X) / RADIUS_X, (y - CENTRE_Y) / RADIUS_Y)));
        // Only a changed day counts, so drags that stay within one snapped month fire nothing.
        if (orbit.day() != before) {
            changed();
        }
    }

    @Override
    protected void step(final boolean forward, final boolean big) {
        // Always calls changed(), even if the step lands on the same day.
        orbit.step(forward, big);
        changed();
    }

    // ----- Painting ---------------------------------------------------------------------------

    @Override
    protected void paintBoard(final Graphics2D g) {
        painter.path(g, CENTRE_X, CENTRE_Y, RADIUS_X, RADIUS_Y, SpaceColors.FAINT, PATH);

        // Month 0 starts at day 0, which gives an angle of 180 + (0 - 171) * 360 / 365, about 11.3
        // degrees. Its tick therefore sits near (565, 170), on the right and slightly above the
        // centre.
        for (var month = 0; month < Orbit.MONTHS; month++) {
            // A tick at the start of each month.
            final var radians = toRadians(Orbit.angleOf(Orbit.monthStart(month)));
            painter.disc(g, CENTRE_X + RADIUS_X * cos(radians), CENTRE_Y - RADIUS_Y * sin(radians),
                    TICK_RADIUS, SpaceColors.FAINT);
        }

        // Screen y grows downward, so the sine is subtracted: angles between 0 and 180 degrees put
        // the Earth above the centre.
        final var radians = toRadians(orbit.angle());
        final var x = CENTRE_X + RADIUS_X * cos(radians);
        final var y = CENTRE_Y - RADIUS_Y * sin(radians);
        // Above the Sun's centre the Earth is on the far side, so it goes under the Sun.
        final var behind = y < CENTRE_Y;
        // Behind means above the centre on screen, and the Sun then paints over the Earth. At
        // exactly the centre's height the Earth counts as in front.
        if (behind) {
            paintEarth(g, x, y);
        }

        painter.sun(g, CENTRE_X, CENTRE_Y, SUN_RADIUS);
        g.setFont(labelFont);
        g.setColor(SpaceColors.INK);
        // The Sun's name is written on the Sun itself, in INK, before an Earth in front may cover
        // part of it.
        centredOn(g, sun, CENTRE_X, CENTRE_Y);

        if (!behind) {
            paintEarth(g, x, y);
        }

        g.setColor(SpaceColors.TEXT);
        // The month label sits 32 + 14 + 10 = 56 px above the Earth's centre, clear of the axis
        // tip.
        centred(g, months[orbit.month()], x, y - EARTH_RADIUS
                - AXIS_OVERHANG - LABEL_GAP);
    }

    private void paintEarth(final Graphics2D g, final double x, final double y) {
        painter.disc(g, x, y, EARTH_RADIUS, SpaceColors.SEA);

        // The lit half turns with the tilt. TOP covers -23.4 to 156.6 degrees, the upper side;
        // BOTTOM starts at 156.6, the lower side; NEITHER leaves the plain disc.
        switch (orbit.leaning()) {
        case TOP -> painter.half(g, x, y, EARTH_RADIUS, -TILT, SpaceColors.SEA_LIGHT);
        case BOTTOM -> painter.half(g, x, y, EARTH_RADIUS, -TILT + 180, SpaceColors.SEA_LIGHT);
        case NEITHER -> {
        }
        }

        // The equator at -23.4 degrees runs through the centre along the lit half's straight edge.
        // Its right end is about (x + 29.4, y + 12.7), lower on screen.
        final var equator = toRadians(-TILT);
        line.setLine(x - EARTH_RADIUS * cos(equator), y + EARTH_RADIUS * sin(equator),
                x + EARTH_RADIUS * cos(equator), y - EARTH_RADIUS * sin(equator));
        g.setStroke(THIN);
        g.setColor(EQUATOR);
        g.draw(line);
        painter.ring(g, x, y, EARTH_RADIUS, SpaceColors.TEXT, THIN);

        // The axis at 66.6 degrees is square to the equator and reaches 32 + 14 = 46 px on each
        // side of the centre.
        final var axis = toRadians(90 - TILT);
        // The axis sticks out a fixed distance beyond the Earth.
        final var reach = EARTH_RADIUS + AXIS_OVERHANG;
        line.setLine(x - reach * cos(axis), y + reach * sin(axis), x + reach * cos(axis),
                y - reach * sin(axis));
        g.setStroke(AXIS);
        g.setColor(SpaceColors.TEXT);
        g.draw(line);
    }
}
