/*
 * Provides the replay controls for a trip timeline: a play/pause button, a speed choice, a
 * scrubber track and a time label. The button calls MainWindow.togglePlay, a change of speed calls
 * repaintMoment, and pressing or dragging on the scrubber turns the pointer's x into replay
 * milliseconds for seekReplay. The window pushes state back through timeline and show, which store
 * the timeline and the replay position in fields. The inner Slider reads those fields from the
 * enclosing bar when it paints and when it builds tooltips. speed returns the chosen multiplier
 * from Speeds.
 */
package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.util.function.LongConsumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.gui.Toolbar;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.format.Figures;
import org.renriria.nogaos.experimental.app.navigation.trip.TripEvent;
import org.renriria.nogaos.experimental.app.navigation.trip.TripTimeline;
import org.jspecify.annotations.Nullable;

/**
 * Transport control for a shown timeline: a play/pause button, the speed at which the trip is
 * played and the scrubber that may be dragged to any moment.
 *
 * <p>Every hole in the trip is marked on the scrubber. Positions are taken from the
 * {@linkplain TripTimeline#replayAt(Instant) replay clock}.
 */
public final class TripBar extends JPanel {

    private static final Messages messages = Messages.of(TripBar.class);
    /**
     * These are the selectable speed values, in list order; the constructor selects index 1, which
     * is 60.
     */
    private static final int[] Speeds = {10, 60, 300};
    private static final ImageIcon PlayIcon = Icons.load("mediaplayer/play.png");
    private static final ImageIcon PauseIcon = Icons.load("mediaplayer/pause.png");
    private final MainWindow main;
    private final Slider slider;
    private final JButton play;
    private final JComboBox<String> speed = new JComboBox<>();
    private final JLabel time = Ui.label(" ", Fonts.uiBold());
    private @Nullable TripTimeline timeline;
    /**
     * Holds the replay position in milliseconds from the last call to show; the thumb and the
     * progress fill are drawn there.
     */
    private long at;

    public TripBar(final MainWindow main) {
        super(new BorderLayout(8, 0));
        this.main = main;
        setBackground(Colors.ButtonFace);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.ButtonShadow),
                BorderFactory.createEmptyBorder(5, 6, 5, 8)));

        this.play = Toolbar.pushButton(PlayIcon, messages.t("replay.play"), 28,
                main::togglePlay);
        for (int s : Speeds) {
            this.speed.addItem(messages.t("replay.speed", s));
        }
        this.speed.setSelectedIndex(1);
        this.speed.setToolTipText(messages.t("replay.speed.tip"));
        this.speed.setMaximumSize(this.speed.getPreferredSize());
        // A speed change only asks the window to repaint the moment; it does not seek or restart
        // playback.
        this.speed.addActionListener(e -> main.repaintMoment());

        this.slider = new Slider(main::seekReplay);
        add(Ui.leftRow(this.play, this.speed), BorderLayout.WEST);
        add(this.slider, BorderLayout.CENTER);
        this.time.setForeground(Ui.Past);
        // The width is fixed at 200 pixels so that time strings of different lengths do not resize
        // the scrubber. The height is kept from the label's own preferred size.
        this.time.setPreferredSize(new Dimension(200, this.time.getPreferredSize().height));
        add(this.time, BorderLayout.EAST);
    }

    public int speed() {
        int index = this.speed.getSelectedIndex();
        // The index is clamped because getSelectedIndex returns -1 when nothing is selected. In
        // that case the result is Speeds[0] = 10, not an out-of-range error.
        return Speeds[Math.max(0, Math.min(Speeds.length - 1, index))];
    }

    /** Shows the timeline, or {@code null} while no trip is shown. */
    public void timeline(final @Nullable TripTimeline shown) {
        this.timeline = shown;
        this.slider.repaint();
    }

    /** Marks the replay position and whether the replay is playing. */
    public void show(final long replayMillis, final TripTimeline.@Nullable Moment moment, final boolean playing) {
        this.at = replayMillis;
        this.play.setIcon(playing ? PauseIcon : PlayIcon);
        this.play.setToolTipText(messages.t(playing ? "replay.pause" : "replay.play"));
        // A single space rather than empty text keeps the label at its normal height when there is
        // no moment.
        this.time.setText(moment == null ? " "
                : messages.t("replay.time", Figures.clockSeconds(moment.time(), this.main.zone()),
                        Figures.duration(moment.elapsed())));
        this.slider.repaint();
    }

    /** The scrubber. Pressing or dragging on it jumps to that position. */
    private final class Slider extends JComponent {

        /**
         * Inset is the margin in pixels at each end of the track, so the usable span is the width
         * minus 2 × Inset.
         */
        private static final int Inset = 8;
        private final LongConsumer seek;

        private Slider(final LongConsumer seek) {
            this.seek = seek;
            setPreferredSize(new Dimension(300, 30));
            // Setting any tooltip text registers the component with the tooltip manager, which
            // then asks getToolTipText(MouseEvent) for text that depends on the pointer.
            setToolTipText("");
            var mouse = new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent e) {
                    jump(e.getX());
                }

                @Override
                public void mouseDragged(final MouseEvent e) {
                    jump(e.getX());
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        private void jump(final int x) {
            @Nullable TripTimeline line = TripBar.this.timeline;
            if (line == null) {
                return;
            }
            // Maps x onto a fraction of the span, clamped to 0..1, so a drag past either end seeks
            // to the start or the end. The max(1, …) avoids dividing by zero when the component is
            // narrow. Example: width 316 gives a span of 300; x 158 gives (158−8)/300 = 0.5, which
            // seeks to half of replayLength.
            double f = (double) (x - Inset) / Math.max(1, getWidth() - 2 * Inset);
            this.seek.accept(Math.round(Math.max(0, Math.min(1, f)) * line.replayLength()));
        }

        private int xOf(final long replayMillis, final long length) {
            int span = Math.max(1, getWidth() - 2 * Inset);
            // This is the inverse of jump. A length of 0 places everything at Inset. Example:
            // 30000 ms of 60000 at width 316 gives 8 + round(300 × 0.5) = 158.
            return Inset + (int) Math.round(length == 0 ? 0 : span * ((double) replayMillis / length));
        }

        @Override
        public @Nullable String getToolTipText(final MouseEvent e) {
            @Nullable TripTimeline line = TripBar.this.timeline;
            if (line == null) {
                return null;
            }
            for (TripEvent event : line.events()) {
                // An event within 3 pixels of the pointer supplies the tooltip. When several are
                // close, the first in events() order wins.
                if (Math.abs(xOf(line.replayAt(event.time()), line.replayLength()) - e.getX()) <= 3) {
                    return Figures.clock(event.time(), TripBar.this.main.zone()) + " · " + Ui.eventText(event);
                }
            }
            double f = (double) (e.getX() - Inset) / Math.max(1, getWidth() - 2 * Inset);
            // Away from events, the pointer becomes a replay offset as in jump, and timeAt turns
            // that offset into the wall-clock time shown.
            Instant time = line.timeAt(Math.round(Math.max(0, Math.min(1, f)) * line.replayLength()));
            return Figures.clock(time, TripBar.this.main.zone());
        }

        @Override
        protected void paintComponent(final Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int top = 6;
            int height = 10;
            g.setColor(Color.WHITE);
            // The empty track is drawn before the null check, so the bar shows an outline even
            // with no timeline or an empty one.
            g.fillRoundRect(Inset - 2, top, w - 2 * Inset + 4, height, 6, 6);
            g.setColor(Colors.ButtonShadow);
            g.drawRoundRect(Inset - 2, top, w - 2 * Inset + 4, height, 6, 6);
            @Nullable TripTimeline line = TripBar.this.timeline;
            if (line == null || line.isEmpty()) {
                return;
            }
            long length = line.replayLength();

            // How far the replay has come.
            int thumb = xOf(TripBar.this.at, length);
            g.setColor(new Color(200, 30, 120, 150));
            // The progress fill runs from the track's left edge to the thumb; max(0, …) stops a
            // negative width when the thumb is at or before Inset.
            g.fillRoundRect(Inset - 1, top + 1, Math.max(0, thumb - Inset + 1), height - 1, 5, 5);

            // Every hole in the trip.
            g.setStroke(new BasicStroke(1));
            g.setColor(Colors.ButtonShadow);
            // For each pair of neighbouring points i−1 and i that gapBefore reports, vertical
            // hatch lines are drawn every 3 pixels between their x positions, inclusive.
            for (int i = 1; i < replayCount(line); i++) {
                if (line.gapBefore(i)) {
                    int x0 = xOf(line.replayOf(i - 1), length);
                    int x1 = xOf(line.replayOf(i), length);
                    for (int x = x0; x <= x1; x += 3) {
                        g.drawLine(x, top + 2, x, top + height - 2);
                    }
                }
            }

            // The logged events.
            for (TripEvent event : line.events()) {
                int x = xOf(line.replayAt(event.time()), length);
                g.setColor(Ui.eventColour(event.kind()));
                // Each event becomes a small upward triangle below the track. With height 10 it
                // spans y 18 to 24, and the track ends at y 16.
                g.fillPolygon(new int[]{x, x + 4, x - 4}, new int[]{height + 8, height + 14, height + 14}, 3);
            }

            // The thumb.
            g.setColor(Ui.Past);
            // The thumb is 7 pixels wide and centred on the position. It reaches 4 pixels above
            // the track and 4 below it, and a white centre line runs through it.
            g.fillRoundRect(thumb - 3, top - 4, 7, height + 8, 3, 3);
            g.setColor(Color.WHITE);
            g.drawLine(thumb, top - 1, thumb, top + height + 1);
        }

        /**
         * Gives the number of points in the timeline; the hatch loop uses indices 1 up to this
         * count minus one with replayOf and gapBefore.
         */
        private int replayCount(final TripTimeline line) {
            return line.size();
        }
    }
}
