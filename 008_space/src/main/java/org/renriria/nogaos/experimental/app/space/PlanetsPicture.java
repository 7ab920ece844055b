/*
 * Draws the planets in a row outward from a sun, each centred in a slot whose width comes from its
 * drawn size, and highlights the one whose index is held in the shared Dial. Below the row it
 * draws that planet beside Earth at one common scale, with three captioned facts for day, year and
 * sunlight. The constructor works out slot positions and every localized string once, so painting
 * only reads arrays. A click inside a slot, or a step, moves the dial and calls changed().
 */
package org.renriria.nogaos.experimental.app.space;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * Board subclass for the planet row, the size comparison and the facts panel.
 */
public final class PlanetsPicture extends Board {

    private static final Messages messages = Messages.of(PlanetsPicture.class);

    public static final int BOARD_WIDTH = 680, BOARD_HEIGHT = 360;

    /**
     * Vertical centre of the planet row; the sun is drawn on the same line.
     */
    private static final int ROW_Y = 92;
    /**
     * Pixels per unit of Planet.width() in the row, so a planet's disc diameter there is width() *
     * 7.
     */
    private static final int EARTH_SIZE = 7;
    private static final int FIRST_SLOT = 50;
    private static final int MIN_SLOT = 61;
    private static final int SLOT_GAP = 4;
    private static final int SLOT_TOP = 30;
    private static final int SLOT_BOTTOM = 166;
    private static final int NAME_Y = 156;

    /**
     * Saturn's ring reaches this many radii to each side of its centre, so the ring is 2.1 times
     * the disc's width; footprint uses the same factor.
     */
    private static final double RING_SPAN = 2.1;

    private static final int COMPARE_Y = 258;
    private static final int BIG_SIZE = 136;
    private static final int EARTH_COMPARE_X = 95;
    private static final int PLANET_COMPARE_X = 265;
    private static final int COMPARE_NAME_Y = 350;

    private static final int FINDABLE_SIZE = 16;
    private static final int FACTS_X = 400;
    private static final int[] FACT_Y = { 205, 262, 319 };

    private static final int SUN_X = 22;
    private static final int SUN_RADIUS = 20;

    private static final Color RING = new Color(0xCD, 0xB5, 0x7A);
    private static final Color BAND = new Color(0xB8, 0x86, 0x5C);
    private static final Color SLOT_FILL = new Color(36, 49, 85);

    private static final BasicStroke RING_STROKE = new BasicStroke(7f);
    private static final BasicStroke BAND_STROKE = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final BasicStroke SELECTED = new BasicStroke(2.5f);
    private static final BasicStroke THIN = new BasicStroke(1.5f);

    /**
     * Jupiter's band heights as fractions of the radius measured from the centre; negative values
     * lie above it.
     */
    private static final double[] BANDS = { -0.30, 0.12, 0.38 };

    /**
     * Holds the picked index into planets; read on every paint and changed by grab and step.
     */
    private final Dial picked;

    private final List<Planet> planets = Planet.FROM_THE_SUN;
    /**
     * These per-planet arrays share their indices with planets.
     */
    private final double[] slotLeft = new double[planets.size()];
    private final double[] slotWidth = new double[planets.size()];
    private final String[] names = new String[planets.size()];
    private final String sun = messages.t("common.sun");
    private final String[][] facts = new String[planets.size()][];
    /**
     * Index 0 holds captions for any other planet and index 1 holds Earth's wording, chosen when
     * painting.
     */
    private final String[][] captions = new String[2][];

    private final Painter painter = new Painter();
    private final Font nameFont = Fonts.uiBold().deriveFont(15f);
    private final Font captionFont = Fonts.ui().deriveFont(17f);
    private final Font factFont = Fonts.uiBold().deriveFont(24f);
    private final Font compareFont = Fonts.uiBold().deriveFont(17f);

    private final Arc2D.Double arc = new Arc2D.Double();
    private final Line2D.Double line = new Line2D.Double();
    private final RoundRectangle2D.Double slot = new RoundRectangle2D.Double();

    public PlanetsPicture(final Dial picked, final Runnable changed) {
        super(BOARD_WIDTH, BOARD_HEIGHT, changed);
        this.picked = picked;

        double left = FIRST_SLOT;
        for (int i = 0; i < planets.size(); i++) {
            slotLeft[i] = left;
            // Width is at least 61, else the footprint in pixels plus 8; for example a width of 10
            // gives 10 * 7 + 8 = 78, and a width of 1 gives 15, which is raised to 61.
            slotWidth[i] = Math.max(MIN_SLOT, footprint(planets.get(i)) * EARTH_SIZE + 8);
            // The next slot begins 4 px after this one ends.
            left += slotWidth[i] + SLOT_GAP;

            this.names[i] = messages.t("planet." + planets.get(i).key());

            // Only Earth's day and year pass home = true, which affects only values given in days;
            // sunlight never does.
            this.facts[i] = new String[] {
                span(planets.get(i).day(), planets.get(i) == Planet.EARTH),
                span(planets.get(i).year(), planets.get(i) == Planet.EARTH),
                span(planets.get(i).sunlight(), false)
            };
        }
        captions[0] = new String[] { messages.t("planets.day"), messages.t("planets.year"),
                messages.t("planets.sunlight") };
        captions[1] = new String[] { messages.t("planets.day.earth"), messages.t("planets.year.earth"),
                messages.t("planets.sunlight.earth") };
    }

    @Override
    protected boolean canGrab(final double x, final double y) {
        // True only inside the vertical band of the slots and within the widened x range of some
        // slot.
        return slotAt(x, y) >= 0;
    }

    @Override
    protected boolean grab(final double x, final double y) {
        final int index = slotAt(x, y);
        if (index < 0) {
            return false;
        }
        // Clicking the slot that is already picked neither sets the dial nor calls changed().
        if (index != picked.value()) {
            picked.set(index);
            changed();
        }
        // Returns false whether or not the pick changed.
        return false;
    }

    @Override
    protected void step(final boolean forward, final boolean big) {
        // Calls changed() after every step, even if the dial did not move.
        picked.step(forward, big);
        changed();
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        painter.sun(g, SUN_X, ROW_Y, SUN_RADIUS);

        final int chosen = picked.value();
        // The highlight box is painted before the planets and names so they lie on top of it; it
        // is 136 px high with 14 px corners.
        slot.setRoundRect(slotLeft[chosen], SLOT_TOP, slotWidth[chosen], SLOT_BOTTOM - SLOT_TOP, 14, 14);
        g.setColor(SLOT_FILL);
        g.fill(slot);
        g.setStroke(SELECTED);
        g.setColor(SpaceColors.HIGHLIGHT);
        g.draw(slot);

        g.setFont(nameFont);
        g.setColor(SpaceColors.TEXT);
        centred(g, sun, SUN_X, NAME_Y);

        for (int i = 0; i < planets.size(); i++) {
            final double x = slotLeft[i] + slotWidth[i] / 2;
            // Row discs use width() * EARTH_SIZE; Saturn's ring then reaches past the disc, which
            // its wider footprint slot allows for.
            paintPlanet(g, planets.get(i), x, ROW_Y, planets.get(i).width() * EARTH_SIZE);
            g.setColor(i == chosen ? SpaceColors.HIGHLIGHT : SpaceColors.TEXT);
            centred(g, names[i], x, NAME_Y);
        }

        final Planet planet = planets.get(chosen);
        g.setFont(compareFont);
        if (planet == Planet.EARTH) {
            // With Earth picked there is nothing to compare, so one Earth, 136 px across, is
            // centred at (95 + 265) / 2 = 180.
            paintPlanet(g, Planet.EARTH, (EARTH_COMPARE_X + PLANET_COMPARE_X) / 2.0, COMPARE_Y, BIG_SIZE);
            g.setColor(SpaceColors.TEXT);
            centred(g, names[chosen], (EARTH_COMPARE_X + PLANET_COMPARE_X) / 2.0, COMPARE_NAME_Y);
        } else {
            // Scale makes the picked planet's footprint exactly 136 px; Math.max keeps a footprint
            // under 1 from raising the scale above 136 or dividing by zero. For example a
            // footprint of 20 gives a scale of 6.8.
            final double scale = BIG_SIZE / Math.max(1, footprint(planet));
            // Earth is drawn with its diameter equal to the scale itself, while the other planet
            // gets width() * scale.
            paintPlanet(g, Planet.EARTH, EARTH_COMPARE_X, COMPARE_Y, scale);
            // a tiny Earth gets a circle around it so it can still be found
            if (scale < FINDABLE_SIZE) {
                // Ring of radius 14 px, drawn when Earth's diameter is below 16 px.
                painter.ring(g, EARTH_COMPARE_X, COMPARE_Y, 14, SpaceColors.TEXT, THIN);
            }
            paintPlanet(g, planet, PLANET_COMPARE_X, COMPARE_Y, planet.width() * scale);
            g.setColor(SpaceColors.TEXT);
            // Earth's name is found by its place in planets, since chosen points at the other
            // planet.
            centred(g, names[planets.indexOf(Planet.EARTH)], EARTH_COMPARE_X, COMPARE_NAME_Y);
            centred(g, names[chosen], PLANET_COMPARE_X, COMPARE_NAME_Y);
        }

        final String[] caption = captions[planet == Planet.EARTH ? 1 : 0];
        for (int fact = 0; fact < FACT_Y.length; fact++) {
            g.setFont(captionFont);
            g.setColor(SpaceColors.FAINT);
            g.drawString(caption[fact], FACTS_X, FACT_Y[fact]);
            g.setFont(factFont);
            g.setColor(SpaceColors.TEXT);
            // Each value is drawn 28 px below its caption in the larger bold font.
            g.drawString(facts[chosen][fact], FACTS_X, FACT_Y[fact] + 28);
        }
    }

    /**
     * Draws one planet centred on (x, y) with the given diameter, adding Saturn's ring and
     * Jupiter's bands.
     */
    private void paintPlanet(final Graphics2D g, final Planet planet, final double x, final double y,
            final double size) {
        final double radius = size / 2;

        // Saturn's ring: the back half goes behind the disc, the front half over it
        if (planet == Planet.SATURN) {
            // Arc2D angles run counter-clockwise from the right on screen, so 0 to 180 is the
            // upper half, drawn first so that the disc covers its middle.
            ringHalf(g, x, y, radius, 0);
        }
        painter.disc(g, x, y, radius, planet.color());

        if (planet == Planet.JUPITER) {
            g.setStroke(BAND_STROKE);
            g.setColor(BAND);
            for (final double band : BANDS) {
                final double dy = band * radius;
                // Half the chord of the circle at height dy, less 3 px so that the round caps of
                // the 3 px stroke stay inside the disc; for r = 50 and band 0.38, dy = 19 and half
                // = sqrt(2500 - 361) - 3, about 43.2.
                final double half = Math.sqrt(radius * radius - dy * dy) - 3;
                line.setLine(x - half, y + dy, x + half, y + dy);
                g.draw(line);
            }
        }

        if (planet == Planet.SATURN) {
            // The lower half, from 180 to 360, is drawn after the disc and so passes in front of
            // it.
            ringHalf(g, x, y, radius, 180);
        }
    }

    /**
     * Draws half of a flat ellipse 2.1 radii wide and 0.42 radii high on each side of the centre;
     * start 0 gives the upper half, 180 the lower.
     */
    private void ringHalf(final Graphics2D g, final double x, final double y, final double radius,
            final double start) {
        final double across = RING_SPAN * radius;
        final double high = 0.42 * radius;
        arc.setArc(x - across, y - high, 2 * across, 2 * high, start, 180, Arc2D.OPEN);
        g.setStroke(RING_STROKE);
        g.setColor(RING);
        g.draw(arc);
    }

    /**
     * Returns the slot index under (x, y), or -1 outside the slot band or outside every slot.
     */
    private int slotAt(final double x, final double y) {
        if (y < SLOT_TOP || y > SLOT_BOTTOM) {
            return -1;
        }
        for (int i = 0; i < planets.size(); i++) {
            // Each range is widened by 2 px on both sides; with the 4 px gap, neighbouring ranges
            // meet at one shared x, where the loop returns the earlier slot.
            if (x >= slotLeft[i] - 2 && x <= slotLeft[i] + slotWidth[i] + 2) {
                return i;
            }
        }
        return -1;
    }

    private static double footprint(final Planet planet) {
        // Saturn's footprint includes its ring, for example a width of 9 becomes 18.9; every other
        // planet uses its width as is.
        return planet == Planet.SATURN ? planet.width() * RING_SPAN : planet.width();
    }

    /**
     * Formats a span by its unit, using singular keys when the amount is 1 and leaving out minutes
     * when they are 0.
     */
    private static String span(final Planet.Span span, final boolean home) {
        return switch (span.unit()) {
            case MINUTES -> messages.t("duration.minutes", span.amount());
            case HOURS ->
            span.minutes() == 0 ? messages.t(span.amount() == 1 ? "duration.hour" : "duration.hours", span.amount())
                    : messages.t(span.amount() == 1 ? "duration.hour_minutes" : "duration.hours_minutes",
                            span.amount(), span.minutes());
            // Days are named plainly for Earth's own facts and as Earth days for the other
            // planets; years are always Earth years.
            case DAYS -> messages.t(home ? "duration.days" : "duration.earth_days", span.amount());
            case YEARS -> messages.t("duration.earth_years", span.amount());
        };
    }
}
