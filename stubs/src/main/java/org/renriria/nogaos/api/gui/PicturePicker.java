// Stand-in of the host API: a choice among captioned pictures.
package org.renriria.nogaos.api.gui;

import java.awt.GridLayout;
import java.awt.Image;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.jspecify.annotations.Nullable;

/** Pictures in a grid of {@code columns}, each with its caption below; one at a time is chosen. */
public final class PicturePicker<T> {

    /** A choice: the value it stands for, its caption and its picture. */
    public record Option<T>(T value, String caption, Image picture) {
    }

    private final JPanel panel;
    private final ButtonGroup group = new ButtonGroup();
    private final Map<T, JToggleButton> buttons = new LinkedHashMap<>();

    public PicturePicker(List<Option<T>> options, int columns) {
        panel = new JPanel(new GridLayout(0, columns, 6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        for (Option<T> option : options) {
            JToggleButton button = new JToggleButton(option.caption(), new ImageIcon(option.picture()));
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setFocusPainted(false);
            // The chosen one is framed in the accent colour.
            button.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            button.addItemListener(_ -> button.setBorder(button.isSelected()
                    ? BorderFactory.createLineBorder(Colors.accent(), 3)
                    : BorderFactory.createEmptyBorder(3, 3, 3, 3)));
            group.add(button);
            buttons.put(option.value(), button);
            panel.add(button);
        }
    }

    /** Chooses the option of this value; nothing changes when no option has it. */
    public void select(T value) {
        JToggleButton button = buttons.get(value);
        if (button != null) {
            button.setSelected(true);
        }
    }

    /** The chosen option's value, or null when none is chosen. */
    public @Nullable T selected() {
        for (Map.Entry<T, JToggleButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The grid, to put in a dialog or panel. */
    public JComponent component() {
        return panel;
    }
}
