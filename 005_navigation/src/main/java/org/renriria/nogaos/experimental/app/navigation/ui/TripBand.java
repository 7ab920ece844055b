/*
 * Shows a trip's status as a tinted strip, with a headline and detail on the right and a row of
 * action buttons on the left, one button for each TripBanner.Action. The constructor builds every
 * button at the start, hidden, and wires each one to the runnable given for its action. show then
 * takes the background, text colour and dot colour from the look's tint, sets the texts and the
 * optional dot, and reveals only the buttons the look lists. The last look shown is kept, so a
 * look equal to it changes nothing, and the layout is redone only when the set of actions differs.
 */
package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.gui.Toolbar;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.trip.TripBanner;
import org.jspecify.annotations.Nullable;

/**
 * The trip banner. It reports the current {@link TripBanner.Look} and offers the matching
 * {@link TripBanner.Action buttons}. Buttons that do not apply to the look are hidden.
 */
public final class TripBand extends JPanel {

    private static final Messages messages = Messages.of(TripBand.class);
    /**
     * Pad is the empty border in pixels above and below the strip, and Side is the border left and
     * right.
     */
    private static final int Pad = 4;
    private static final int Side = 6;
    private static final Color RecordingBack = new Color(252, 224, 222);
    private static final Color RecordingText = new Color(150, 0, 0);
    private static final Color RecordingDot = new Color(210, 0, 0);
    private static final Color SimulatedBack = new Color(255, 232, 200);
    private static final Color SimulatedText = new Color(140, 62, 0);
    private static final Color ViewingBack = new Color(234, 226, 246);
    private static final Color ViewingText = new Color(80, 36, 130);
    private final JLabel headline = new JLabel();
    private final JLabel detail = new JLabel();
    /**
     * Each button has a 2-pixel strut after it in gaps. show hides the strut together with its
     * button, so a hidden button leaves no stray spacing in the row.
     */
    private final Map<TripBanner.Action, JButton> buttons = new EnumMap<>(TripBanner.Action.class);
    private final Dot dot = new Dot();
    private final Map<TripBanner.Action, Component> gaps = new EnumMap<>(TripBanner.Action.class);
    /**
     * Holds the last look passed to show, and is null before the first call. It is compared
     * against to skip repeated looks and to decide whether the layout must be redone.
     */
    private TripBanner.@Nullable Look shown;

    /**
     * Paints a filled circle 12 pixels wide, inset by one pixel inside a 14 by 14 box. The
     * headline uses a single instance, so a colour set by show takes effect at its next paint.
     */
    private static final class Dot implements Icon {

        /**
         * Only the Recording and Simulated tints reassign this colour. A Viewing or other tint
         * keeps whatever colour was set last.
         */
        private Color colour = RecordingDot;

        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            // Painting happens on a copy, so the antialiasing hint and colour do not carry over
            // into the label's own painting; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(this.colour);
            g2.fillOval(x + 1, y + 1, 12, 12);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 14;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }
    }

    public TripBand(final Map<TripBanner.Action, Runnable> actions) {
        super(new BorderLayout(8, 0));
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(Pad, Side, Pad, Side));
        this.headline.setFont(Fonts.uiBold());
        this.headline.setIconTextGap(6);
        this.detail.setFont(Fonts.ui());
        this.detail.setForeground(Colors.Text);
        JPanel words = new JPanel();
        words.setOpaque(false);
        words.setLayout(new BoxLayout(words, BoxLayout.X_AXIS));
        words.add(this.headline);
        words.add(Box.createHorizontalStrut(10));
        words.add(this.detail);
        add(words, BorderLayout.CENTER);

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        for (TripBanner.Action action : TripBanner.Action.values()) {
            // An action missing from the map still gets a button, but clicking it runs an empty
            // lambda.
            @Nullable Runnable run = actions.get(action);
            JButton button = Toolbar.pushButton(Icons.load(icon(action)), messages.t(label(action)),
                    28, run == null ? () -> {} : run);
            button.setFocusable(false);
            // Buttons stay hidden until a look passed to show lists their action.
            button.setVisible(false);
            this.buttons.put(action, button);
            Component gap = Box.createHorizontalStrut(2);
            gap.setVisible(false);
            this.gaps.put(action, gap);
            row.add(button);
            row.add(gap);
        }
        add(row, BorderLayout.WEST);
    }

    /** Shows {@code look}, laying the row out again only when the buttons actually change. */
    public void show(final TripBanner.Look look) {
        if (look.equals(this.shown)) {
            return;
        }
        // Changing which buttons are visible alters the row's preferred size and needs a
        // revalidate. A look that only changes texts or tint skips it.
        boolean relayout = this.shown == null || !look.actions().equals(this.shown.actions());
        this.shown = look;

        Color back;
        Color text;
        // The Viewing tint and the default case leave the dot colour unchanged. This only matters
        // when the look asks for the dot.
        switch (look.tint()) {
            case Recording -> {
                back = RecordingBack;
                text = RecordingText;
                this.dot.colour = RecordingDot;
            }
            case Simulated -> {
                back = SimulatedBack;
                text = SimulatedText;
                this.dot.colour = Ui.Simulated;
            }
            case Viewing -> {
                back = ViewingBack;
                text = ViewingText;
            }
            default -> {
                back = Colors.ButtonFace;
                text = Colors.Text;
            }
        }
        setBackground(back);
        this.headline.setForeground(text);
        // The icon is set to null when the look has no dot, so the dot and its 6-pixel text gap
        // vanish from the headline.
        this.headline.setIcon(look.dot() ? this.dot : null);
        this.headline.setText(look.headline());
        this.detail.setText(look.detail());
        setToolTipText(look.headline() + " " + look.detail());

        for (Map.Entry<TripBanner.Action, JButton> entry : this.buttons.entrySet()) {
            boolean wanted = look.actions().contains(entry.getKey());
            entry.getValue().setVisible(wanted);
            @Nullable Component gap = this.gaps.get(entry.getKey());
            // The constructor fills gaps for every action, so this null check never fails for the
            // keys of buttons.
            if (gap != null) {
                gap.setVisible(wanted);
            }
        }
        if (relayout) {
            revalidate();
        }
        // The repaint always runs, because a new background or text must appear even when no
        // layout is redone.
        repaint();
    }

    /**
     * Maps each action to an icon resource path; any action not listed uses the eject icon.
     */
    private static String icon(final TripBanner.Action action) {
        return switch (action) {
            case NewTrip -> "toolbar/new.png";
            case OpenTrip -> "toolbar/open.png";
            case FinishTrip -> "mediaplayer/stop.png";
            case ContinueRecording -> "mediaplayer/record.png";
            default -> "mediaplayer/eject.png";
        };
    }

    /**
     * Maps each action to a message key for its button label; any action not listed uses
     * "band.close".
     */
    private static String label(final TripBanner.Action action) {
        return switch (action) {
            case NewTrip -> "band.new";
            case OpenTrip -> "band.open";
            case FinishTrip -> "band.finish";
            case ContinueRecording -> "band.continue";
            default -> "band.close";
        };
    }
}
