// Stand-in of the host API: tool bar buttons.
package org.renriria.nogaos.api.gui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

/** Buttons in the host's tool bar style. */
public final class Toolbar {

    private Toolbar() {
    }

    /** A square button of this size showing the icon, with the tip as its tooltip. */
    public static JButton pushButton(Icon icon, String tip, int size, Runnable action) {
        JButton button = new JButton(icon);
        button.setToolTipText(tip);
        Dimension square = new Dimension(size, size);
        button.setPreferredSize(square);
        button.setMinimumSize(square);
        button.setMaximumSize(square);
        button.addActionListener(_ -> action.run());
        return button;
    }
}
