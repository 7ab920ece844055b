package org.renriria.nogaos.experimental.app.space;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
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

/**
 * One lesson: a stack of lines of words above the pictures, the {@link Stage}
 * holding them, and whatever sliders and checkboxes the lesson puts up.
 *
 * <p>A lesson describes itself on every change, reading the current state
 * from the things its sliders control, and moves the slider handles to match.
 */
public abstract class Lesson {

    private final String title;
    private final Stage stage;
    private final JLabel[] lines;
    private final List<Link> sliders = new ArrayList<>();
    /**
     * True while changed() pushes values into the sliders. It stops their change listeners from
     * writing the value back and calling changed() again.
     */
    private boolean syncing;

    protected Lesson(final String title, final int pageHeight, final int lines) {
        this.title = title;
        this.stage = new Stage(pageHeight);
        this.lines = new JLabel[lines];

        Font heading = Fonts.uiBold().deriveFont(20f);
        Font body = Fonts.ui().deriveFont(18f);
        JPanel words = new JPanel();
        words.setLayout(new BoxLayout(words, BoxLayout.Y_AXIS));
        words.setOpaque(false);
        for (int i = 0; i < lines; i++) {
            // A single space rather than empty text keeps each line's height, so the words don't
            // jump as lines fill in.
            this.lines[i] = new JLabel(" ", SwingConstants.CENTER);
            this.lines[i].setFont(i == 0 ? heading : body);
            this.lines[i].setForeground(SpaceColors.TEXT);
            this.lines[i].setAlignmentX(Component.CENTER_ALIGNMENT);
            this.lines[i].setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
            words.add(this.lines[i]);
        }
        stage.setTop(words);
    }

    public final String title() {
        return title;
    }

    public final JComponent component() {
        return stage;
    }

    public abstract void focusPicture();

    public void leave() {
        // Nothing to clean up by default
    }

    protected final Stage stage() {
        return stage;
    }

    /**
     * Set the words from the current state of the page.
     */
    protected abstract void describe();

    protected final void say(final int line, final String text) {
        // Empty text becomes a space for the same reason: the line keeps its height.
        lines[line].setText(text.isEmpty() ? " " : text);
    }

    /**
     * Called on every change: put the slider handles back and explain the new page.
     */
    protected final void changed() {
        // The finally resets the flag even if a value supplier throws. Otherwise every slider
        // would stop responding.
        syncing = true;
        try {
            for (Link link : sliders) {
                // Handles are put back before describe(), so the words and the sliders show the
                // same state.
                link.slider.setValue(link.value.getAsInt());
            }
        } finally {
            syncing = false;
        }
        describe();
        stage.repaint();
    }

    /**
     * A slider whose handle tracks the thing it controls, because the thing
     * can change by other means too — the player pressing a key, say.
     */
    protected final JSlider slider(final int min, final int max, final IntSupplier value,
            final IntConsumer set, final String hint) {
        JSlider slider = new JSlider(min, max, value.getAsInt());
        slider.setOpaque(false);
        slider.setToolTipText(hint);
        // This fires on every tick of a drag, so each tick sets the value and redescribes the
        // page.
        slider.addChangeListener(e -> {
            if (!syncing) {
                set.accept(slider.getValue());
                changed();
            }
        });
        // Registered here so that changed() keeps this handle in step with its value.
        sliders.add(new Link(slider, value));
        return slider;
    }

    protected static JCheckBox checkBox(final String words, final boolean checked,
            final Consumer<Boolean> set) {
        JCheckBox box = new JCheckBox(words, checked);
        box.setOpaque(false);
        box.setFont(Fonts.ui());
        box.setForeground(SpaceColors.TEXT);
        // This only passes the new state on. The consumer must call changed() itself if the words
        // or picture should update.
        box.addActionListener(e -> set.accept(box.isSelected()));
        return box;
    }

    protected static JComponent captioned(final String words, final JComponent control) {
        JLabel label = new JLabel(words);
        label.setFont(Fonts.ui());
        label.setForeground(SpaceColors.TEXT);
        return row(label, control);
    }

    /**
     * Controls in a centred row.
     */
    protected static JComponent row(final JComponent... controls) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        row.setOpaque(false);
        for (JComponent control : controls) {
            row.add(control);
        }
        return row;
    }

    /**
     * Several rows of controls stacked on top of each other, left-aligned,
     * and centred as one block.
     */
    protected static JComponent rows(final JComponent... rows) {
        JPanel column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setOpaque(false);
        for (JComponent each : rows) {
            // BoxLayout aligns by alignmentX, so all rows must share LEFT_ALIGNMENT to line up.
            // row() then centres the whole block.
            each.setAlignmentX(Component.LEFT_ALIGNMENT);
            column.add(each);
        }
        return row(column);
    }

    private record Link(JSlider slider, IntSupplier value) {
    }
}
