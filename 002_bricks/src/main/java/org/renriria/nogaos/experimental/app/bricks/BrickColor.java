package org.renriria.nogaos.experimental.app.bricks;

import java.awt.Color;
import java.util.Locale;

/** The brick colours a set can use. */
public enum BrickColor {

    /**
     * Plain RGB values. BrickPainter scales every channel of these to shade the sides, edges and
     * studs.
     */
    RED(new Color(0xC9, 0x1A, 0x09)),
    YELLOW(new Color(0xF5, 0xCD, 0x2F)),
    BLUE(new Color(0x00, 0x55, 0xBF)),
    GREEN(new Color(0x23, 0x78, 0x41)),
    GRAY(new Color(0xA0, 0xA5, 0xA9)),
    ORANGE(new Color(0xDA, 0x85, 0x40)),
    WHITE(new Color(0xF2, 0xF3, 0xF2)),
    BROWN(new Color(0x58, 0x2A, 0x12));

    private final Color color;

    BrickColor(Color color) {
        this.color = color;
    }

    public Color color() {
        return color;
    }

    /** The message key naming this colour in a translation bundle, e.g. {@code color.red}. */
    public String key() {
        // Locale.ROOT keeps the key the same under every default locale, so RED always gives
        // color.red.
        return "color." + name().toLowerCase(Locale.ROOT);
    }
}
