// Stand-in of the host API: the host's level meter, a bar of lit segments that a component paints inside itself.
package org.renriria.nogaos.api.gui;

import java.awt.Color;
import java.awt.Graphics2D;

/** A level from 0 to 1 shown as a bar of segments: green, then yellow, then red near the top. */
public final class LevelMeter {

    private static final int Segment = 4;
    private static final Color Green = new Color(0x20, 0xb0, 0x40);
    private static final Color Yellow = new Color(0xe0, 0xc0, 0x20);
    private static final Color Red = new Color(0xd0, 0x30, 0x20);

    private volatile double level;

    /** Shows this level, clamped to 0..1. */
    public void display(double value) {
        level = Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
    }

    /** Shows nothing. */
    public void clear() {
        level = 0;
    }

    /** Paints the lit part of the bar into the box, from its left end. */
    public void paintBar(Graphics2D g, int x, int y, int w, int h) {
        int lit = (int) Math.round(level * w);
        for (int at = 0; at < lit; at += Segment) {
            double position = at / (double) Math.max(1, w);
            g.setColor(position < 0.7 ? Green : position < 0.9 ? Yellow : Red);
            g.fillRect(x + at, y + 1, Math.min(Segment - 1, lit - at), h - 2);
        }
    }
}
