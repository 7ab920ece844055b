// Stand-in of the host API: the colours of the host's theme.
package org.renriria.nogaos.api.gui;

import java.awt.Color;

/** The theme's colours, named as the host names them. */
public final class Colors {

    public static final Color ButtonFace = new Color(0xD4D0C8);
    public static final Color ButtonShadow = new Color(0x808080);
    public static final Color White = Color.WHITE;
    public static final Color Text = Color.BLACK;
    public static final Color TextDisabled = new Color(0x808080);
    public static final Color WindowBackground = Color.WHITE;
    public static final Color DefaultOutline = new Color(0x404040);
    public static final Color DangerText = new Color(0xC00000);

    private Colors() {
    }

    /** The accent colour the user chose for the host. */
    public static Color accent() {
        return new Color(0x0A246A);
    }
}
