/*
 * Draws the moon as seen from Earth for the angle held by the shared Turn: a dark disc, the lit
 * part on top of it, a faint rim, a caption above and the phase name from MoonPhase.of below.
 * Every paint recomputes the shapes from the current angle into reused geometry fields.
 */
package org.renriria.nogaos.experimental.app.space;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

public final class SeenMoonPicture extends Board {

    private static final Messages messages = Messages.of(SeenMoonPicture.class);

    public static final int BOARD_WIDTH = 240;

    private static final int CENTRE_X = BOARD_WIDTH / 2;
    private static final int CENTRE_Y = 172;
    private static final int RADIUS = 80;

    private static final BasicStroke RIM = new BasicStroke(1.5f);

    private final Turn moon;

    private final Painter painter = new Painter();
    private final Font captionFont = Fonts.uiBold().deriveFont(18f);
    private final Font nameFont = Fonts.uiBold().deriveFont(24f);
    private final String caption = messages.t("moon.seen");
    private final String newMoon = messages.t("moon.name.new");
    private final String crescent = messages.t("moon.name.crescent");
    private final String half = messages.t("moon.name.half");
    private final String gibbous = messages.t("moon.name.gibbous");
    private final String fullMoon = messages.t("moon.name.full");

    private final Arc2D.Double limb = new Arc2D.Double();
    private final Arc2D.Double edge = new Arc2D.Double();
    private final Path2D.Double lit = new Path2D.Double();

    public SeenMoonPicture(final Turn moon) {
        // The board is 360 px high; this constructor passes no change callback to Board.
        super(BOARD_WIDTH, 360);
        this.moon = moon;
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        final int angle = moon.angle();

        g.setFont(captionFont);
        g.setColor(SpaceColors.TEXT);
        centred(g, caption, CENTRE_X, 44);

        painter.disc(g, CENTRE_X, CENTRE_Y, RADIUS, SpaceColors.MOON_DARK);
        // The lit part is painted over the dark disc, and the rim goes last so it frames both.
        paintLit(g, angle);
        painter.ring(g, CENTRE_X, CENTRE_Y, RADIUS, SpaceColors.FAINT, RIM);

        g.setFont(nameFont);
        g.setColor(SpaceColors.TEXT);
        centred(g, name(MoonPhase.of(angle)), CENTRE_X, 300);
    }

    private String name(final MoonPhase phase) {
        return switch (phase) {
            case NEW -> newMoon;
            case CRESCENT -> crescent;
            case HALF -> half;
            case GIBBOUS -> gibbous;
            case FULL -> fullMoon;
        };
    }

    /**
     * Builds the lit region from half of the outer circle and half of an ellipse whose half-width
     * is RADIUS * |cos(angle)|; for example an angle of 60 gives 80 * 0.5 = 40.
     */
    private void paintLit(final Graphics2D g, final int angle) {
        final double cosine = Math.cos(Math.toRadians(angle));
        final double halfWidth = RADIUS * Math.abs(cosine);
        final boolean growing = MoonPhase.growing(angle);
        // A positive cosine means less than half is lit; at exactly 90 the ellipse is flat,
        // leaving a straight edge and a half disc.
        final boolean crescent = cosine > 0;

        // lit part: half the outer rim, closed by a half ellipse across the disc
        limb.setArc(CENTRE_X - RADIUS, CENTRE_Y - RADIUS, 2 * RADIUS, 2 * RADIUS, 90, growing ? -180 : 180,
                Arc2D.OPEN);

        // The inner edge bulges toward the lit rim for a crescent, narrowing the lit part, and
        // away from it otherwise, widening it.
        final boolean bulgeRight = growing == crescent;
        // Starts at the bottom, where the limb ends, so joining the two arcs gives one unbroken
        // outline back to the top.
        edge.setArc(CENTRE_X - halfWidth, CENTRE_Y - RADIUS, 2 * halfWidth, 2 * RADIUS, 270,
                bulgeRight ? 180 : -180, Arc2D.OPEN);

        lit.reset();
        lit.append(limb, false);
        lit.append(edge, true);
        lit.closePath();

        g.setColor(SpaceColors.MOON);
        g.fill(lit);
    }
}
