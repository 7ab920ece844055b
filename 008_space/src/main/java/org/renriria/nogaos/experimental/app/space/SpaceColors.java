/*
 * Shared colour palette for the space pictures, grouped by use: general text and highlights, the
 * sun, sunlight, Earth's surfaces, and shadow and moon. SUNLIGHT and SHADOW carry alpha values of
 * 176 and 180, so they tint what lies beneath rather than covering it.
 */
package org.renriria.nogaos.experimental.app.space;

import java.awt.Color;

public final class SpaceColors {

    public static final Color SPACE = new Color(0x10, 0x1A, 0x33);
    public static final Color TEXT = new Color(0xEE, 0xF2, 0xF8);
    public static final Color FAINT = new Color(0x8C, 0x9E, 0xBD);
    public static final Color INK = new Color(0x2F, 0x3B, 0x48);
    public static final Color HIGHLIGHT = new Color(0xFF, 0xD5, 0x4F);

    public static final Color SUN = new Color(255, 196, 46);
    public static final Color SUN_CORE = new Color(255, 216, 92);
    public static final Color SUN_EDGE = new Color(242, 140, 16);

    public static final Color SUNLIGHT = new Color(255, 224, 122, 176);

    public static final Color SEA = new Color(47, 127, 216);
    public static final Color SEA_LIGHT = new Color(156, 210, 255);
    public static final Color LAND = new Color(88, 176, 92);
    public static final Color ICE = new Color(242, 246, 250);

    public static final Color SHADOW = new Color(5, 10, 28, 180);
    public static final Color MOON = new Color(228, 230, 236);
    public static final Color MOON_DARK = new Color(58, 67, 90);

    /**
     * Private constructor, so the class serves only as a holder of constants and is never
     * instantiated.
     */
    private SpaceColors() {}
}
