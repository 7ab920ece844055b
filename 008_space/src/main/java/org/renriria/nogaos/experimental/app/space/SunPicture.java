/*
 * Draws the Sun beside a lone Earth on a 640×360 board and lets the user set how many Earths lie
 * in a row across the Sun's middle. The user can drag along that row or step with keys. Both paths
 * set the shared Dial and call changed, and painting reads the Dial's value each time. Because the
 * Earth radius is the Sun radius divided by 109, exactly 109 Earth diameters span the Sun's
 * diameter.
 */
package org.renriria.nogaos.experimental.app.space;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/// The Sun beside a lone Earth at the same scale: a row of Earths laid across the Sun's
/// middle shows how many fit across it, up to a hundred and nine.
public final class SunPicture extends Board
{
    private static final Messages messages = Messages.of(SunPicture.class);

    public static final int BOARD_WIDTH = 640;

    public static final int BOARD_HEIGHT = 360;

    /// The largest number of Earths shown side by side along the line of Earths.
    public static final int EARTHS_ACROSS = 109;

    private static final int SUN_X = 390;

    private static final int SUN_Y = 180;

    private static final int SUN_RADIUS = 150;

    /// An Earth, simplified to a disc, drawn to the Sun's scale.
    private static final double EARTH_RADIUS = (double) SUN_RADIUS / EARTHS_ACROSS;

    private static final int LONE_EARTH_X = 85;

    private static final int GRAB_SLACK = 40;

    private static final BasicStroke THIN = new BasicStroke(1.5f);

    private static final BasicStroke MARK = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    private final Dial earths;

    private final Painter painter = new Painter();

    private final Font labelFont = Fonts.uiBold().deriveFont(18.0f);

    private final Font countFont = Fonts.uiBold().deriveFont(22.0f);

    private final String sun = messages.t("common.sun");

    private final String earth = messages.t("sun.one_earth");

    private final String sunWidth = messages.t("sun.width.sun");

    private final String earthWidth = messages.t("sun.width.earth");

    /**
     * Labels for every count from 0 to 109 are built once, so painting only looks up
     * counts[count].
     */
    private final String[] counts = new String[EARTHS_ACROSS + 1];

    private final Line2D.Double line = new Line2D.Double();

    private boolean grownUp;

    public SunPicture(final Dial earths, final Runnable changed)
    {
        super(BOARD_WIDTH, BOARD_HEIGHT, changed);
        this.earths = earths;

        for (int count = 0; count < counts.length; count++)
        {
            counts[count] = Integer.toString(count);
        }
    }

    public void setGrownUp(final boolean grownUp)
    {
        this.grownUp = grownUp;
        repaint();
    }

    @Override
    protected boolean canGrab(final double x, final double y)
    {
        // The grab area is a band with y from 140 to 220 and x from 200 to 580, slightly wider
        // than the Sun.
        return Math.abs(y - SUN_Y) <= GRAB_SLACK && x >= SUN_X - SUN_RADIUS - GRAB_SLACK
                && x <= SUN_X + SUN_RADIUS + GRAB_SLACK;
    }

    @Override
    protected boolean grab(final double x, final double y)
    {
        if (!canGrab(x, y))
        {
            return false;
        }

        dragTo(x, y);
        return true;
    }

    @Override
    protected void dragTo(final double x, final double y)
    {
        final int before = earths.value();
        // Turns x into a fractional number of Earth diameters from the Sun's left rim; for
        // example, x = 390 (the Sun's centre) gives 150 / 2.752, about 54.5.
        earths.set((x - (SUN_X - SUN_RADIUS)) / (2 * EARTH_RADIUS));

        // changed is called only when the count actually moves, so a drag that stays within one
        // Earth's width causes no redescription.
        if (earths.value() != before)
        {
            changed();
        }
    }

    @Override
    protected void step(final boolean forward, final boolean big)
    {
        earths.step(forward, big);
        // Unlike dragTo, a step always calls changed, even when the Dial is already at an end.
        changed();
    }

    @Override
    protected void paintBoard(final Graphics2D g)
    {
        painter.sun(g, SUN_X, SUN_Y, SUN_RADIUS);

        final double left = SUN_X - SUN_RADIUS;
        final int count = earths.value();

        for (int i = 0; i < count; i++)
        {
            // Disc i is centred at an odd multiple of the radius, so the discs touch edge to edge,
            // starting at the Sun's left rim.
            painter.disc(g, left + (2 * i + 1) * EARTH_RADIUS, SUN_Y, EARTH_RADIUS, SpaceColors.SEA);
        }

        g.setColor(SpaceColors.INK);
        g.setFont(countFont);

        if (count > 0)
        {
            // The right edge of the last disc; with 109 Earths this is 240 + 300 = 540, the Sun's
            // right rim.
            final double end = left + 2 * count * EARTH_RADIUS;
            line.setLine(end, SUN_Y - 8, end, SUN_Y - 22);
            g.setStroke(MARK);
            g.draw(line);
            // The label's x is capped at 506, so even for a full row the number stays inside the
            // Sun's right side.
            centred(g, counts[count], Math.min(end, SUN_X + SUN_RADIUS - 34), SUN_Y - 28);
        }

        painter.disc(g, LONE_EARTH_X, SUN_Y, EARTH_RADIUS, SpaceColors.SEA);
        // A ring of radius 12, far larger than the disc of about 1.4 pixels, marks where the lone
        // Earth is.
        painter.ring(g, LONE_EARTH_X, SUN_Y, 12, SpaceColors.TEXT, THIN);

        g.setFont(labelFont);
        g.setColor(SpaceColors.INK);
        centred(g, sun, SUN_X, 72);

        if (grownUp)
        {
            centred(g, sunWidth, SUN_X, SUN_Y + 95);
        }

        g.setColor(SpaceColors.TEXT);
        centred(g, earth, LONE_EARTH_X, SUN_Y - 22);

        if (grownUp)
        {
            g.setColor(SpaceColors.HIGHLIGHT);
            centred(g, earthWidth, LONE_EARTH_X, SUN_Y + 36);
        }
    }
}
