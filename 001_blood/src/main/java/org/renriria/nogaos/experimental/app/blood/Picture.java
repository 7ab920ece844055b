/*
 * Draws each of the app's pictures with Java 2D in a 100-unit box centred on the origin. `paint`
 * makes a private copy of the graphics and moves its origin to the requested centre. It scales
 * that box to the requested size, sets a round 3-unit stroke and hands off to one static helper
 * per picture. The helpers are public and take extra options, so callers can also draw variants
 * such as a recoloured cell, a spiky platelet or a resized heart. `mix` blends two colours and
 * derives the cell's dimple and rim shades.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

/** Everything the blood activities draw: the fluid, the cells in it and the organs. */
public enum Picture {

    RED_CELL, WHITE_CELL, PLATELET, PLASMA, HEART, LUNGS, DROP, BLUE_DROP;

    public static final Color RED = new Color(0xD32F2F);
    public static final Color DARK_RED = new Color(0x8E243A);
    private static final Color RED_RIM = new Color(0x9A1B1B);
    private static final Color WHITE_FILL = new Color(0xF1EAF8);
    private static final Color WHITE_RIM = new Color(0x9C84BC);
    private static final Color NUCLEUS = new Color(0x7B4FA6);
    private static final Color PLATELET_FILL = new Color(0xCE93D8);
    private static final Color PLATELET_RIM = new Color(0x8E4D9B);
    private static final Color PLASMA_FILL = new Color(0xF6D76B);
    private static final Color PLASMA_RIM = new Color(0xC9A227);
    private static final Color HEART_RIM = new Color(0x8B1515);
    private static final Color LUNG_FILL = new Color(0xF4A7B4);
    private static final Color LUNG_RIM = new Color(0xC86A7B);
    private static final Color BLUE = new Color(0x1E6FD9);
    private static final Color BLUE_RIM = new Color(0x12478F);
    /**
     * Translucent white, alpha 110 of 255, laid over a shape so the colour beneath still shows
     * through as a highlight.
     */
    private static final Color SHINE = new Color(255, 255, 255, 110);

    /**
     * Distances of the platelet's corner points from the centre, one per equal angle step: eight
     * values give 45 degree steps, and the uneven lengths make the outline lumpy.
     */
    private static final double[] CHIP_RADII = {50, 42, 47, 40, 50, 44, 46, 41};
    /**
     * Twelve radii alternating between about 60 and 30, so the sticky outline has six long points
     * with short dips between them.
     */
    private static final double[] STICKY_RADII = {62, 30, 60, 30, 64, 30, 58, 30, 62, 30, 60, 30};

    /**
     * Uses `Locale.ROOT` so the key is the same whatever the default locale is; for example,
     * `RED_CELL` gives "picture.red_cell".
     */
    public String labelKey() {
        return "picture." + name().toLowerCase(Locale.ROOT);
    }

    /** Paints the picture centred on {@code x}/{@code y}, {@code size} pixels wide and high. */
    public void paint(final Graphics2D g, final double x, final double y, final double size) {
        // Works on a copy so the translate, scale and stroke never reach the caller's graphics;
        // the `finally` disposes the copy even if a helper throws.
        Graphics2D p = (Graphics2D) g.create();
        try {
            p.translate(x, y);
            // After this, one unit is `size`/100 pixels, so the stroke scales too: at size 130 the
            // 3-unit rim is 3.9 pixels wide.
            p.scale(size / 100.0, size / 100.0);
            p.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (this) {
                case RED_CELL -> redCell(p, RED);
                case WHITE_CELL -> whiteCell(p);
                case PLATELET -> platelet(p, false);
                case PLASMA -> drop(p, PLASMA_FILL, PLASMA_RIM);
                case HEART -> heart(p, 1.0);
                case LUNGS -> lungs(p);
                case DROP -> drop(p, RED, RED_RIM);
                case BLUE_DROP -> drop(p, BLUE, BLUE_RIM);
            }
        } finally {
            p.dispose();
        }
    }

    /** A round cell with a pale dimple, in the given colour. */
    public static void redCell(final Graphics2D g, final Color base) {
        g.setColor(base);
        g.fill(new Ellipse2D.Double(-50, -50, 100, 100));
        g.setColor(mix(base, Color.WHITE, 0.28));
        g.fill(new Ellipse2D.Double(-24, -22, 48, 46));
        g.setColor(mix(base, Color.BLACK, 0.30));
        g.draw(new Ellipse2D.Double(-50, -50, 100, 100));
    }

    public static void whiteCell(final Graphics2D g) {
        g.setColor(WHITE_FILL);
        g.fill(new Ellipse2D.Double(-50, -50, 100, 100));
        g.setColor(WHITE_RIM);
        g.draw(new Ellipse2D.Double(-50, -50, 100, 100));
        g.setColor(NUCLEUS);
        g.fill(new Ellipse2D.Double(-30, -24, 30, 30));
        g.fill(new Ellipse2D.Double(-6, -30, 30, 30));
        g.fill(new Ellipse2D.Double(-12, 2, 32, 28));
        g.setColor(SHINE);
        g.fill(new Ellipse2D.Double(-36, -40, 22, 12));
    }

    /**
     * Puts one point per radius at equal angles around the centre, with y squashed to 85%; for
     * example, the third chip radius (47) at 90 degrees lands at about (0, 40).
     */
    public static void platelet(final Graphics2D g, final boolean sticky) {
        double[] radii = sticky ? STICKY_RADII : CHIP_RADII;
        double[] px = new double[radii.length];
        double[] py = new double[radii.length];
        for (int i = 0; i < radii.length; i++) {
            double a = 2 * Math.PI * i / radii.length;
            px[i] = Math.cos(a) * radii[i];
            py[i] = Math.sin(a) * radii[i] * 0.85;
        }
        // Rounded corners through the midpoints of each bump keep the chip irregular but soft.
        Path2D chip = new Path2D.Double();
        int n = radii.length;
        // Starting at the midpoint of the last and first points lets every `quadTo` use a point
        // only as a control and end on the next midpoint, so the outline never reaches the points
        // themselves.
        chip.moveTo((px[n - 1] + px[0]) / 2, (py[n - 1] + py[0]) / 2);
        for (int i = 0; i < n; i++) {
            // Wraps to 0 on the last pass, so the final curve ends on the starting midpoint.
            int k = (i + 1) % n;
            chip.quadTo(px[i], py[i], (px[i] + px[k]) / 2, (py[i] + py[k]) / 2);
        }
        chip.closePath();
        g.setColor(PLATELET_FILL);
        g.fill(chip);
        g.setColor(PLATELET_RIM);
        g.draw(chip);
        // The granules are filled in the rim colour, which is still set from the outline.
        g.fill(new Ellipse2D.Double(-12, -8, 10, 10));
        g.fill(new Ellipse2D.Double(6, 2, 9, 9));
    }

    /** A teardrop in the given fill and rim colours. */
    public static void drop(final Graphics2D g, final Color base, final Color rim) {
        // Four cubic curves run from the tip at (0, -50) out to x = ±38 and round the bottom at
        // (0, 50).
        Path2D drop = new Path2D.Double();
        drop.moveTo(0, -50);
        drop.curveTo(10, -26, 38, -6, 38, 16);
        drop.curveTo(38, 38, 20, 50, 0, 50);
        drop.curveTo(-20, 50, -38, 38, -38, 16);
        drop.curveTo(-38, -6, -10, -26, 0, -50);
        drop.closePath();
        g.setColor(base);
        g.fill(drop);
        g.setColor(rim);
        g.draw(drop);
        g.setColor(SHINE);
        g.fill(new Ellipse2D.Double(-24, 4, 12, 22));
    }

    /**
     * `squeeze` scales the outline about the centre, where 1.0 is full size; the transform changes
     * only the geometry, so the rim keeps the stroke width of `g`. The shine ellipse is built
     * apart from the outline, so its position and size are multiplied by hand.
     */
    public static void heart(final Graphics2D g, final double squeeze) {
        Path2D heart = new Path2D.Double();
        heart.moveTo(0, 46);
        heart.curveTo(-30, 22, -52, 2, -50, -20);
        heart.curveTo(-48, -42, -18, -50, 0, -26);
        heart.curveTo(18, -50, 48, -42, 50, -20);
        heart.curveTo(52, 2, 30, 22, 0, 46);
        heart.closePath();
        AffineTransform a = AffineTransform.getScaleInstance(squeeze, squeeze);
        Shape scaled = a.createTransformedShape(heart);
        g.setColor(RED);
        g.fill(scaled);
        g.setColor(HEART_RIM);
        g.draw(scaled);
        g.setColor(SHINE);
        g.fill(new Ellipse2D.Double(-36 * squeeze, -32 * squeeze, 16 * squeeze, 12 * squeeze));
    }

    /**
     * Leaves `g` with a plain 3-unit stroke, not the round-capped one from `paint`. The two lungs
     * are one outline mirrored by `side` = -1 and 1 and drawn over the windpipe and its fork.
     */
    public static void lungs(final Graphics2D g) {
        g.setColor(LUNG_RIM);
        g.fill(new RoundRectangle2D.Double(-5, -50, 10, 40, 6, 6));
        // The thick 8-unit stroke turns the three-point path into the fork where the windpipe
        // branches.
        g.setStroke(new BasicStroke(8.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D fork = new Path2D.Double();
        fork.moveTo(-14, -2);
        fork.lineTo(0, -14);
        fork.lineTo(14, -2);
        g.draw(fork);
        g.setStroke(new BasicStroke(3.0f));
        for (int side : new int[] {-1, 1}) {
            Path2D lung = new Path2D.Double();
            lung.moveTo(side * 8, -24);
            lung.curveTo(side * 30, -42, side * 48, -10, side * 46, 26);
            lung.curveTo(side * 45, 46, side * 20, 48, side * 8, 38);
            lung.curveTo(side * 4, 20, side * 4, -10, side * 8, -24);
            lung.closePath();
            g.setColor(LUNG_FILL);
            g.fill(lung);
            g.setColor(LUNG_RIM);
            g.draw(lung);
        }
    }

    /**
     * Blends each channel linearly: 0 gives `a` and 1 gives `b`. The result is always opaque.
     * Outside 0..1 a channel can leave 0..255, and the `Color` constructor then throws.
     */
    public static Color mix(final Color a, final Color b, final double towardB) {
        double fromA = 1 - towardB;
        return new Color(
                (int) Math.round(a.getRed() * fromA + b.getRed() * towardB),
                (int) Math.round(a.getGreen() * fromA + b.getGreen() * towardB),
                (int) Math.round(a.getBlue() * fromA + b.getBlue() * towardB));
    }
}
