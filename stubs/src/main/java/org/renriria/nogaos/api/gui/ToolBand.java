// Stand-in of the host API: a band of toolbar buttons.
package org.renriria.nogaos.api.gui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/** A row of icon buttons along the top of a window, in groups split by gaps. */
public final class ToolBand extends JPanel {

    private final int spacing;

    /** A band whose buttons and gaps are {@code spacing} pixels apart. */
    public ToolBand(int spacing) {
        this.spacing = spacing;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(Colors.ButtonFace);
        add(Box.createHorizontalStrut(spacing));
    }

    /** A button with the icon and tip that runs the action; the caller may keep it to enable or disable it. */
    public JButton addButton(Icon icon, String tip, Runnable action) {
        JButton button = new JButton(icon);
        button.setToolTipText(tip);
        button.setFocusable(false);
        button.setMargin(new Insets(3, 3, 3, 3));
        button.addActionListener(_ -> action.run());
        add(button);
        add(Box.createHorizontalStrut(spacing / 2));
        return button;
    }

    /** A thin line between two groups of buttons. */
    public void addGap() {
        JSeparator line = new JSeparator(SwingConstants.VERTICAL);
        line.setMaximumSize(new Dimension(2, Short.MAX_VALUE));
        add(Box.createHorizontalStrut(spacing / 2));
        add(line);
        add(Box.createHorizontalStrut(spacing));
    }

    /** Closes the band: the rest of the row stays empty and a line runs under it. */
    public void endBand() {
        add(Box.createHorizontalGlue());
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.ButtonShadow),
                BorderFactory.createEmptyBorder(spacing / 2, 0, spacing / 2, 0)));
    }
}
