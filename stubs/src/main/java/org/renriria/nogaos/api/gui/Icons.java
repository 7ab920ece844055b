// Stand-in of the host API: the host's icon set. That art is not here: each icon is a blank, transparent
// placeholder of the size the icon set gives it.
package org.renriria.nogaos.api.gui;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** Icons of the host's icon set, by name. */
public final class Icons {

    private Icons() {
    }

    private static BufferedImage blank(int size) {
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }

    /** A toolbar or media icon, 16 by 16. */
    public static ImageIcon load(String name) {
        return new ImageIcon(blank(16));
    }

    /** An app icon, 32 by 32. */
    public static Ico loadIco(String name) {
        return new Ico(blank(32));
    }

    /** The 16 by 16 picture of an icon. */
    public static ImageIcon loadIco16(String name) {
        return new ImageIcon(blank(16));
    }
}
