// Stand-in of the host API: an app icon.
package org.renriria.nogaos.api.gui;

import java.awt.Image;

import javax.swing.ImageIcon;

/** An icon of the host's icon set, as used for an app. */
public final class Ico extends ImageIcon {

    Ico(Image image) {
        super(image);
    }
}
