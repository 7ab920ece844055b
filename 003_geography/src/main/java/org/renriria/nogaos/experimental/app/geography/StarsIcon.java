/*
 * Paints COUNT stars left to right, each SIZE pixels wide with GAP between them. The first stars
 * count is filled gold with a darker outline, and the rest get only a grey outline. Painting goes
 * through a copy of the Graphics, which is disposed in finally, so the antialias hint and colours
 * never reach the caller's Graphics.
 */
package org.renriria.nogaos.experimental.app.geography;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/**
 * Three stars in a row, the earned ones filled gold and the rest hollow, shown under a quiz button.
 */
public final class StarsIcon implements Icon {

    private static final int COUNT = 3;
    private static final int SIZE = 18;
    private static final int GAP = 3;
    private static final Color GOLD = new Color(0xF2, 0xB7, 0x05);
    private static final Color GOLD_EDGE = new Color(0xA8, 0x7B, 0x00);
    private static final Color EMPTY_EDGE = new Color(0x9A, 0x9A, 0x9A);

    private final int stars;

    public StarsIcon(final int stars) {
        // progress.ini can be edited by hand, so any count is clamped to what can be drawn.
        this.stars = Math.max(0, Math.min(COUNT, stars));
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (int i = 0; i < COUNT; i++) {
                // Star i is centred at x + 21i + 9. For i = 2 that gives x + 51, so with radius 9
                // the last star ends at x + 60, the icon width. The centre sits one pixel below
                // the middle.
                final Path2D star = star(x + i * (SIZE + GAP) + SIZE / 2.0, y + SIZE / 2.0 + 1);
                if (i < this.stars) {
                    g2.setColor(GOLD);
                    g2.fill(star);
                    g2.setColor(GOLD_EDGE);
                } else {
                    g2.setColor(EMPTY_EDGE);
                }
                // Every star is outlined; the colour set just above decides whether the edge is
                // gold or grey.
                g2.draw(star);
            }
        } finally {
            g2.dispose();
        }
    }

    /** A five-pointed star centred on (cx, cy), point up. */
    private static Path2D star(final double cx, final double cy) {
        final Path2D path = new Path2D.Double();
        final double outer = SIZE / 2.0;
        final double inner = outer * 0.45;
        // There are ten points, 36° apart, alternating between radius 9 and 9 × 0.45 = 4.05. They
        // start at −90°, which points up because screen y grows downward.
        for (int i = 0; i < 10; i++) {
            final double r = i % 2 == 0 ? outer : inner;
            final double angle = -Math.PI / 2 + i * Math.PI / 5;
            final double px = cx + r * Math.cos(angle);
            final double py = cy + r * Math.sin(angle);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.closePath();
        return path;
    }

    @Override
    public int getIconWidth() {
        // 3 × 18 + 2 × 3 = 60 pixels.
        return COUNT * SIZE + (COUNT - 1) * GAP;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
