/*
 * Draws one of five zoom scenes on a 640 by 360 board centred at (320, 180), chosen by the value
 * of the Dial it shares with its lesson's slider. A step from the Board moves that dial and calls
 * the changed callback, so the lesson can move its slider and rewrite its words; paintBoard then
 * switches on the dial value. The Galaxy is built once with its default seed, so the same stars
 * come back on every paint. The land, star and line shape fields are reset before each use instead
 * of being created per shape.
 */
package org.renriria.nogaos.experimental.app.space;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * A picture you turn a dial on, zooming out step by step: the Earth, the
 * Earth and the Moon, the solar system, the nearby stars, the galaxy.
 * Distances and sizes are made up to look good, not to scale.
 */
public final class MilkyWayPicture extends Board {

    private static final Messages messages = Messages.of(MilkyWayPicture.class);

    public static final int BOARD_WIDTH = 640;
    public static final int BOARD_HEIGHT = 360;

    // The steps the dial has, and what each of them is called
    public static final int EARTH_STEP = 0;
    public static final int MOON_STEP = 1;
    public static final int SOLAR_SYSTEM_STEP = 2;
    public static final int NEIGHBOURS_STEP = 3;
    public static final int GALAXY_STEP = 4;

    private static final int CENTRE_X = BOARD_WIDTH / 2;
    private static final int CENTRE_Y = BOARD_HEIGHT / 2;

    // The planet, big, with a few made-up patches of land — not a map
    private static final int BIG_EARTH = 120;
    /**
     * Each row is read in paintEarth: the ellipse's left edge is CENTRE_X + (centre x - half
     * width) * BIG_EARTH, so the first row gives left 320 - 0.73 * 120 = 232.4, top 180 - 0.55 *
     * 120 = 114, and a 67.2 by 48 frame.
     */
    private static final double[][] LAND = {
        // centre x, centre y, half width, half height, as fractions of BIG_EARTH
        {-0.45, -0.35,   0.28,   0.20},
        {-0.30,  0.30,   0.18,   0.30},
        { 0.25, -0.40,   0.32,   0.16},
        { 0.40,  0.20,   0.20,   0.28},
    };

    // Out to the Moon, 30 Earths away and 27 % of its size
    private static final int EARTHS_TO_MOON = 30;
    /**
     * SMALL_EARTH is both the spacing between the ghost Earths and the diameter passed as half of
     * it to disc and ring, so the Moon lands at 50 + 30 * 17 = 560, inside the 640-wide board.
     */
    private static final double SMALL_EARTH = 17;
    private static final double SMALL_EARTH_X = 50;
    private static final double MOON_SHARE = 0.27;

    // The solar system, seen at a slant
    private static final int ORBIT_FIRST = 40;
    /**
     * Orbit i has radius 40 + 34 * i, so the eighth reaches 278 across and 278 * 0.42 ≈ 117 up and
     * down, still inside the board.
     */
    private static final int ORBIT_STEP = 34;
    private static final double ORBIT_FLATTEN = 0.42;   // squashes the orbits into ellipses
    /**
     * Indexed by a planet's position in Planet.FROM_THE_SUN, so it needs at least as many entries
     * as that list has planets.
     */
    private static final double[] DOT_SIZES = {3, 4, 4, 3, 8, 7, 5, 5};

    // The stars close by, sun in the middle
    private static final int NEIGHBOURS_SPREAD_X = BOARD_WIDTH / 2 - 20;
    private static final int NEIGHBOURS_SPREAD_Y = BOARD_HEIGHT / 2 - 10;

    // The galaxy, flat, and a bit bulgy in the middle
    private static final int GALAXY_RADIUS = NEIGHBOURS_SPREAD_Y;
    /**
     * Galaxy makes its first (int) (3000 * 0.20) = 600 stars the dense middle; this share must
     * stay equal to Galaxy's for the yellow tint to land on those stars.
     */
    private static final int MIDDLE_STARS = (int) (Galaxy.STARS * 0.2);
    /**
     * Both tables are indexed by a star's brightness, which Galaxy draws from 0 to BRIGHTNESSES -
     * 1, so each needs three entries.
     */
    private static final double[] STAR_SIZES = {1.3, 1.9, 2.7};
    private static final Color[] STAR_COLORS = {
        new Color(0x7D, 0x8F, 0xBA),  // dimmest
        new Color(0xC6, 0xD3, 0xEE),
        new Color(0xFF, 0xFF, 0xFF),  // brightest
    };
    private static final Color MIDDLE_COLOR = new Color(0xFF, 0xE3, 0xA6);

    private static final Color GHOST = new Color(140, 158, 189, 112);

    private static final BasicStroke THIN = new BasicStroke(1.5f);
    private static final BasicStroke MARK = new BasicStroke(2.5f);
    private static final BasicStroke PATH = new BasicStroke(
            1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] {2, 5}, 0);

    private final Dial zoom;
    private final Galaxy galaxy = new Galaxy();
    private final Painter painter = new Painter();
    private final Font labelFont = Fonts.uiBold().deriveFont(18f);
    private final String earth = messages.t("common.earth");
    private final String moon = messages.t("common.moon");
    private final String sun = messages.t("common.sun");
    private final String here = messages.t("galaxy.here");

    private final Ellipse2D.Double land = new Ellipse2D.Double();
    private final Rectangle2D.Double star = new Rectangle2D.Double();
    private final Line2D.Double line = new Line2D.Double();

    public MilkyWayPicture(final Dial zoom, final Runnable changed) {
        super(BOARD_WIDTH, BOARD_HEIGHT, changed);
        this.zoom = zoom;
    }

    /**
     * The dial does its own stepping and range limits; changed() must follow so the slider and
     * words catch up with the new value.
     */
    @Override
    protected void step(final boolean forward, final boolean big) {
        zoom.step(forward, big);
        changed();
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        g.setFont(labelFont);
        // Values past NEIGHBOURS_STEP, including GALAXY_STEP, all fall to the galaxy.
        switch (zoom.value()) {
            case EARTH_STEP -> paintEarth(g);
            case MOON_STEP -> paintMoon(g);
            case SOLAR_SYSTEM_STEP -> paintSolarSystem(g);
            case NEIGHBOURS_STEP -> paintNeighbours(g);
            default -> paintGalaxy(g);
        }
    }

    private void paintEarth(final Graphics2D g) {
        painter.disc(g, CENTRE_X, CENTRE_Y, BIG_EARTH, SpaceColors.SEA);
        g.setColor(SpaceColors.LAND);
        for (double[] patch : LAND) {
            land.setFrame(CENTRE_X + (patch[0] - patch[2]) * BIG_EARTH,
                    CENTRE_Y + (patch[1] - patch[3]) * BIG_EARTH,
                    2 * patch[2] * BIG_EARTH, 2 * patch[3] * BIG_EARTH);
            g.fill(land);
        }
        painter.nightSide(g, CENTRE_X, CENTRE_Y, BIG_EARTH);
        painter.ring(g, CENTRE_X, CENTRE_Y, BIG_EARTH, SpaceColors.FAINT, THIN);
        g.setColor(SpaceColors.TEXT);
        centred(g, earth, CENTRE_X, CENTRE_Y + BIG_EARTH + 34);
    }

    /**
     * Rings for i = 1 to 29 sit one SMALL_EARTH apart, showing the 30 Earth widths between the
     * Earth at x 50 and the Moon at x 560.
     */
    private void paintMoon(final Graphics2D g) {
        for (int i = 1; i < EARTHS_TO_MOON; i++) {
            painter.ring(g, SMALL_EARTH_X + i * SMALL_EARTH, CENTRE_Y, SMALL_EARTH / 2 - 0.5, GHOST, THIN);
        }
        painter.disc(g, SMALL_EARTH_X, CENTRE_Y, SMALL_EARTH / 2, SpaceColors.SEA);

        double moonX = SMALL_EARTH_X + EARTHS_TO_MOON * SMALL_EARTH;
        painter.disc(g, moonX, CENTRE_Y, SMALL_EARTH / 2 * MOON_SHARE, SpaceColors.MOON);
        // A ring around the tiny Moon so it can be found
        painter.ring(g, moonX, CENTRE_Y, SMALL_EARTH / 2 + 0.5, SpaceColors.TEXT, THIN);

        g.setColor(SpaceColors.TEXT);
        centred(g, earth, SMALL_EARTH_X, CENTRE_Y - 22);
        centred(g, moon, moonX, CENTRE_Y - 22);
    }

    /**
     * Orbits are drawn before the sun and the planets so the dashed paths stay underneath them.
     */
    private void paintSolarSystem(final Graphics2D g) {
        List<Planet> planets = Planet.FROM_THE_SUN;
        for (int i = 0; i < planets.size(); i++) {
            double radius = ORBIT_FIRST + i * ORBIT_STEP;
            painter.path(g, CENTRE_X, CENTRE_Y, radius, radius * ORBIT_FLATTEN,
                    SpaceColors.FAINT, PATH);
        }
        painter.sun(g, CENTRE_X, CENTRE_Y, 12);

        for (int i = 0; i < planets.size(); i++) {
            double radius = ORBIT_FIRST + i * ORBIT_STEP;
            // For i = 2 the angle is 224°, radius 108, so the dot lands at x = 320 + 108 * cos
            // 224° ≈ 242.3 and y = 180 - 45.36 * sin 224° ≈ 211.5; y is subtracted because screen
            // y grows downwards.
            double angle = Math.toRadians(30 + i * 97);  // spread the planets around their orbits
            double x = CENTRE_X + radius * Math.cos(angle);
            double y = CENTRE_Y - radius * ORBIT_FLATTEN * Math.sin(angle);
            painter.disc(g, x, y, DOT_SIZES[i] / 2, planets.get(i).color());
            if (planets.get(i) == Planet.EARTH) {
                painter.ring(g, x, y, 8, SpaceColors.TEXT, THIN);
                g.setColor(SpaceColors.TEXT);
                centred(g, earth, x, y - 14);
            }
        }
        g.setColor(SpaceColors.TEXT);
        centred(g, sun, CENTRE_X, CENTRE_Y + 36);
    }

    /**
     * Galaxy keeps every neighbour at least 0.08 from the centre, which here is 24 pixels across
     * or 13.6 down, so the sun drawn afterwards has space around it.
     */
    private void paintNeighbours(final Graphics2D g) {
        for (int i = 0; i < Galaxy.NEIGHBOURS; i++) {
            dot(g, CENTRE_X + galaxy.neighbourX(i) * NEIGHBOURS_SPREAD_X,
                    CENTRE_Y + galaxy.neighbourY(i) * NEIGHBOURS_SPREAD_Y,
                    galaxy.neighbourBrightness(i), null);
        }
        painter.disc(g, CENTRE_X, CENTRE_Y, 5, SpaceColors.SUN);
        painter.ring(g, CENTRE_X, CENTRE_Y, 11, SpaceColors.HIGHLIGHT, MARK);
        g.setColor(SpaceColors.TEXT);
        centred(g, sun, CENTRE_X, CENTRE_Y + 34);
    }

    private void paintGalaxy(final Graphics2D g) {
        for (int i = 0; i < Galaxy.STARS; i++) {
            // Galaxy y is subtracted so that positive y points up the screen.
            dot(g, CENTRE_X + galaxy.starX(i) * GALAXY_RADIUS,
                    CENTRE_Y - galaxy.starY(i) * GALAXY_RADIUS,
                    galaxy.starBrightness(i), i < MIDDLE_STARS ? MIDDLE_COLOR : null);
        }

        // With the sun at distance 0.62 on arm 0, armAngle gives 2.4 * ln 6.2 ≈ 4.38 radians, so
        // the sun lands near (285.5, 279.6), left of centre; outward is then -1, the line runs
        // from x - 10 to x - 36, and the label ends 6 pixels further left.
        double sunX = CENTRE_X + Galaxy.sunX() * GALAXY_RADIUS;
        double sunY = CENTRE_Y - Galaxy.sunY() * GALAXY_RADIUS;
        painter.ring(g, sunX, sunY, 9, SpaceColors.HIGHLIGHT, MARK);

        // Point outwards, towards the label, so there is no doubt which dot it means
        double outward = sunX < CENTRE_X ? -1 : 1;
        g.setStroke(MARK);
        line.setLine(sunX + outward * 10, sunY, sunX + outward * 36, sunY);
        g.draw(line);
        FontMetrics metrics = g.getFontMetrics();
        double labelX = outward < 0 ? sunX + outward * 36 - 6 - metrics.stringWidth(here)
                : sunX + outward * 36 + 6;
        // Adding half of ascent minus descent to the baseline puts the text's middle level with
        // the pointer line.
        g.drawString(here, (float) labelX, (float) (sunY + (metrics.getAscent() - metrics.getDescent()) / 2.0));
    }

    /**
     * Draws a square of side STAR_SIZES[brightness] centred on (x, y); a null colour means the
     * colour for that brightness.
     */
    private void dot(final Graphics2D g, final double x, final double y, final int brightness,
            final @Nullable Color colour) {
        double size = STAR_SIZES[brightness];
        star.setRect(x - size / 2, y - size / 2, size, size);
        g.setColor(colour != null ? colour : STAR_COLORS[brightness]);
        g.fill(star);
    }
}
