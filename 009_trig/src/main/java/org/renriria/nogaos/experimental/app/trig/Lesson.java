package org.renriria.nogaos.experimental.app.trig;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.experimental.app.space.Stage;

/**
 * A lesson: a titled stage with lines of text over its picture and controls, kept in step with the
 * values on every change.
 */
public abstract class Lesson {
    /** A slider and the value it shows. */
    private record Link(JSlider slider, IntSupplier value) {
    }

    private final String title;
    private final Stage stage;
    private final JLabel[] lines;
    private final List<Link> sliders = new ArrayList<>();
    /**
     * True while changed() moves the sliders, so their listeners do not write those values back
     * and call changed() again.
     */
    private boolean syncing;

    protected Lesson(final String title, final int boardHeight, final int lineCount) {
        this.title = title;
        this.stage = new Stage(boardHeight);
        // Space's stage is dark; trig writes dark ink, so its stage is light paper.
        stage.setBackground(new Color(0xF7, 0xF4, 0xEC));

        // The number of lines is fixed here; say() must only be given an index below lineCount.
        lines = new JLabel[lineCount];
        // The first line is larger and bold, so it reads first.
        final var firstLineFont = Fonts.uiBold().deriveFont(20f);
        final var lineFont = Fonts.ui().deriveFont(18f);
        final var words = new JPanel();
        words.setLayout(new BoxLayout(words, BoxLayout.Y_AXIS));
        words.setOpaque(false);
        for (var i = 0; i < lineCount; i++) {
            // A single space keeps each label one text line tall, so the layout does not shift
            // when a line is filled or emptied.
            lines[i] = new JLabel(" ", SwingConstants.CENTER);
            lines[i].setFont(i == 0 ? firstLineFont : lineFont);
            lines[i].setForeground(WheelPanel.INK);
            lines[i].setAlignmentX(Component.CENTER_ALIGNMENT);
            lines[i].setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
            words.add(lines[i]);
        }
        stage.setTop(words);
    }

    public final String title() {
        return title;
    }

    public final JComponent component() {
        return stage;
    }

    /** Give the keyboard focus to the picture. */
    public abstract void focusPicture();

    /** Called when the lesson is left; does nothing by default. */
    public void leave() {
    }

    protected final Stage stage() {
        return stage;
    }

    protected abstract void describe();

    protected final void say(final int line, final String text) {
        // An empty text becomes a space for the same reason as in the constructor.
        lines[line].setText(text.isEmpty() ? " " : text);
    }

    /**
     * Moves the sliders to the current values without feeding back into them, then rewrites the text
     * and repaints.
     */
    protected final void changed() {
        // syncing is reset in finally, so a failing supplier cannot leave every slider ignoring
        // the user.
        syncing = true;
        try {
            for (final var link : sliders) {
                link.slider.setValue(link.value.getAsInt());
            }
        } finally {
            syncing = false;
        }
        // The sliders are moved before the text is rewritten and the stage repainted.
        describe();
        stage.repaint();
    }

    /**
     * The slider starts at the current value. A user move sets the value, then changed() moves
     * every registered slider, this one included, to the value that was kept.
     */
    protected final JSlider slider(final int min, final int max, final IntSupplier value,
                                   final IntConsumer set, final String tooltip) {
        final var slider = new JSlider(min, max, value.getAsInt());
        slider.setOpaque(false);
        slider.setToolTipText(tooltip);
        slider.addChangeListener(e -> {
            if (!syncing) {
                set.accept(slider.getValue());
                changed();
            }
        });
        sliders.add(new Link(slider, value));
        return slider;
    }

    protected static JCheckBox checkBox(final String text, final boolean selected,
                                        final Consumer<Boolean> toggled) {
        final var box = new JCheckBox(text, selected);
        box.setOpaque(false);
        box.setFont(Fonts.ui());
        // Only user clicks reach the callback; setSelected fires no action event.
        box.addActionListener(e -> toggled.accept(box.isSelected()));
        return box;
    }

    /** One control with its caption before it. */
    protected static JComponent captioned(final String caption, final JComponent control) {
        final var label = new JLabel(caption);
        label.setFont(Fonts.ui());
        label.setForeground(WheelPanel.INK);
        return row(label, control);
    }

    protected static JComponent row(final JComponent... parts) {
        final var panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        panel.setOpaque(false);
        for (final var part : parts) {
            panel.add(part);
        }
        return panel;
    }

    /**
     * The parts are stacked and left-aligned, then wrapped in a centred row, so the block sits in
     * the middle while its parts line up on the left.
     */
    protected static JComponent rows(final JComponent... parts) {
        final var panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        for (final var part : parts) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(part);
        }
        return row(panel);
    }
}
