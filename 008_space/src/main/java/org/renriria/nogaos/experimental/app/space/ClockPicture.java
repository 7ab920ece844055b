/*
 * Paints a clock that reads the shared Turn on each repaint and shows the local time for its
 * angle. The face colour, the ink for marks and hands, and the sun-or-moon glyph all follow the
 * Earth.Light for that angle. The two-argument Board constructor makes the board purely
 * decorative, so it never handles the mouse or the arrow keys. The other pictures and lesson code
 * that change the turn are what cause it to show a new time.
 */
package org.renriria.nogaos.experimental.app.space;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * A clock face showing the local time of the turn, with a sun or moon glyph under the centre and
 * the time in big numerals below the dial. The face colour follows day, twilight and night.
 */
public final class ClockPicture extends Board {

    private static final Messages messages = Messages.of(ClockPicture.class);

    public static final int BOARD_WIDTH = 220;

    private static final int CENTRE_X = 110;
    private static final int CENTRE_Y = 168;
    private static final int RADIUS = 82;
    private static final int NUMBER_DISTANCE = 63;
    private static final int HOUR_HAND = 42;
    private static final int MINUTE_HAND = 64;
    private static final int GLYPH_Y = 202;
    private static final int GLYPH_RADIUS = 9;

    private static final Color FACE_DAY = new Color(0xFFF8E1);
    private static final Color FACE_TWILIGHT = new Color(0xFFD3A0);
    private static final Color FACE_NIGHT = new Color(0x222E52);

    private static final BasicStroke RIM = new BasicStroke(4f);
    private static final BasicStroke TICK = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke HOUR_STROKE = new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke MINUTE_STROKE = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final String[] NUMBERS = {"12", "3", "6", "9"};

    private final Turn turn;
    private final Painter painter = new Painter();
    private final Font captionFont = Fonts.uiBold().deriveFont(18f);
    private final Font numberFont = Fonts.uiBold().deriveFont(20f);
    private final Font timeFont = Fonts.uiBold().deriveFont(40f);
    private final String caption = messages.t("day.clock");
    /**
     * Reused for every tick and both hands; each use calls setLine before drawing.
     */
    private final Line2D.Double line = new Line2D.Double();

    /** The clock painted from a live turn; the hands show that turn's local time. */
    public ClockPicture(final Turn turn) {
        // Uses the decorative Board constructor: no focus, no mouse or key handling, and no change
        // reports.
        super(BOARD_WIDTH, 360);
        this.turn = turn;
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        int angle = turn.angle();
        Earth.Light light = Earth.light(angle);
        boolean night = light == Earth.Light.NIGHT;
        Color face =
                night ? FACE_NIGHT : light == Earth.Light.DAY ? FACE_DAY : FACE_TWILIGHT;
        // At night the marks, hands and hub switch from INK to TEXT so they are drawn in a
        // different colour on the night face.
        Color ink = night ? SpaceColors.TEXT : SpaceColors.INK;

        g.setFont(captionFont);
        g.setColor(SpaceColors.TEXT);
        centred(g, caption, CENTRE_X, 44);

        // Dial, coloured by the light at this angle.
        painter.disc(g, CENTRE_X, CENTRE_Y, RADIUS, face);
        painter.ring(g, CENTRE_X, CENTRE_Y, RADIUS, SpaceColors.FAINT, RIM);

        // Hour marks, except where a number stands.
        g.setStroke(TICK);
        g.setColor(ink);
        for (int i = 0; i < 12; i++) {
            // Marks 0, 3, 6 and 9 are skipped because the numbers 12, 3, 6 and 9 stand there.
            if (i % 3 == 0) {
                continue;
            }
            // 30 degrees per hour; x uses sin and y subtracts cos, so 0 points straight up and
            // angles grow clockwise. Each tick runs from radius 70 to 77.
            double radians = Math.toRadians(30 * i);
            line.setLine(
                    CENTRE_X + (RADIUS - 12) * Math.sin(radians),
                    CENTRE_Y - (RADIUS - 12) * Math.cos(radians),
                    CENTRE_X + (RADIUS - 5) * Math.sin(radians),
                    CENTRE_Y - (RADIUS - 5) * Math.cos(radians));
            g.draw(line);
        }
        g.setFont(numberFont);
        for (int i = 0; i < NUMBERS.length; i++) {
            // Number i sits at 90·i degrees, so "3" lands at (173, 168), right of centre.
            double radians = Math.toRadians(90 * i);
            centredOn(
                    g,
                    NUMBERS[i],
                    CENTRE_X + NUMBER_DISTANCE * Math.sin(radians),
                    CENTRE_Y - NUMBER_DISTANCE * Math.cos(radians));
        }

        // Below the centre: a crescent moon at night, the sun otherwise.
        if (night) {
            painter.disc(g, CENTRE_X, GLYPH_Y, GLYPH_RADIUS, SpaceColors.MOON);
            // The crescent comes from covering part of the moon with a slightly smaller
            // face-coloured disc shifted up and right, so it must be painted after the moon.
            painter.disc(g, CENTRE_X + 5, GLYPH_Y - 3, GLYPH_RADIUS - 1, face);
        } else {
            painter.disc(g, CENTRE_X, GLYPH_Y, GLYPH_RADIUS, SpaceColors.SUN);
        }

        int minutes = Earth.localMinutes(angle);
        // The hour hand goes once round in 720 minutes. At angle 30, localMinutes gives 720 + 30·4
        // = 840 (14:00). The hour share is 120/720 = 1/6, pointing at 2, and the minute share is
        // 0, pointing up.
        hand(g, (minutes % 720) / 720.0, HOUR_HAND, HOUR_STROKE, ink);
        hand(g, (minutes % 60) / 60.0, MINUTE_HAND, MINUTE_STROKE, ink);
        painter.disc(g, CENTRE_X, CENTRE_Y, 6, ink);

        g.setFont(timeFont);
        g.setColor(SpaceColors.TEXT);
        centred(g, Earth.clockLabel(angle), CENTRE_X, 318);
    }

    private void hand(
            final Graphics2D g,
            final double share,
            final int length,
            final BasicStroke stroke,
            final Color color) {
        // A share from 0 up to 1 maps to one full clockwise turn, using the same convention as the
        // hour marks.
        double radians = share * 2 * Math.PI;
        line.setLine(
                CENTRE_X,
                CENTRE_Y,
                CENTRE_X + length * Math.sin(radians),
                CENTRE_Y - length * Math.cos(radians));
        g.setStroke(stroke);
        g.setColor(color);
        g.draw(line);
    }
}
