// Stand-in of the host API: the app's windows on the host's desktop.
package org.renriria.nogaos.api.gui;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

/** Helpers for the app's internal frames. */
public final class Frames {

    private Frames() {
    }

    /** Makes the frame the selected one, as a click on it would. */
    public static void select(JInternalFrame frame) {
        try {
            frame.setSelected(true);
        } catch (PropertyVetoException e) {
            // The frame refused; it stays as it was.
        }
    }
}
