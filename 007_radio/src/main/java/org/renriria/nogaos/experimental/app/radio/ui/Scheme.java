package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.Color;

/**
 * The radio's own fixed colors for its plots, independent of the UI theme.
 */
public final class Scheme {

    /**
     * Holds constants only; no instances.
     */
    private Scheme() { }

    /** Around the plot. */
    public static final Color Background = new Color(0x10, 0x21, 0x3f);
    /** The field the trace runs over. */
    public static final Color Plot = new Color(0x0b, 0x1a, 0x33);
    /** The dBm and kHz raster. */
    public static final Color Grid = new Color(0x5a, 0x6e, 0x96, 90);
    /** The spectrum's own scale figures, always on the dark plot. */
    public static final Color Text = new Color(0xd2, 0xd8, 0xe4);
    /** The trace being drawn. */
    public static final Color Trace = new Color(0xee, 0xf2, 0xf8);
    /** Under the trace, so it stays grounded in the plot. */
    public static final Color TraceFill = new Color(0xee, 0xf2, 0xf8, 60);
    /** A trace that must not look live: the spectrum while paused. */
    public static final Color Dimmed = new Color(0x78, 0x82, 0x96);
    /**
     * The fill under a dimmed trace, fainter than Dimmed.
     */
    public static final Color DimmedFill = new Color(0x78, 0x82, 0x96, 50);

    /** The receiver band's tint, drawn at low alpha on the dark plot. */
    public static final Color Band = new Color(255, 255, 255, 40);
    /** The band's edges. */
    public static final Color BandEdge = new Color(255, 255, 255, 70);

    /** The centre hairline. */
    public static final Color Centre = new Color(255, 80, 70);
    /** The squelch threshold. */
    public static final Color Squelch = new Color(255, 176, 48, 200);

    /** A translucent overlay in the background color. */
    public static final Color Veil = new Color(0x10, 0x21, 0x3f, 120);

    /**
     * The waterfall's intensity scale, from weakest to strongest.
     */
    public static int[] waterfall() {
        // Plain 0xRRGGBB values without alpha, weakest first. A new array comes back on each call,
        // so a caller may change its copy.
        return new int[]{
                0x081030, 0x0030C0, 0x00C8E6, 0x00D23C, 0xF0E600, 0xE60000
        };
    }
}
