package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Frames;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.trip.EventKind;
import org.renriria.nogaos.experimental.app.navigation.trip.TripEvent;
import org.jspecify.annotations.Nullable;

/**
 * A small set of presentation helpers shared by the windows of this application: colours,
 * type sizes, layout helpers and the common dialogs.
 */
public final class Ui {

    private static final Messages messages = Messages.of(Ui.class);

    /** Light sea. */
    public static final Color Sea = new Color(214, 232, 244);
    /** Land. */
    public static final Color Land = new Color(236, 224, 184);
    /** A coastline. */
    public static final Color Shore = new Color(150, 128, 84);
    /** The user's own boat. */
    public static final Color Boat = new Color(20, 20, 20);
    /** The colour that marks a simulated position. */
    public static final Color Simulated = new Color(230, 120, 0);
    /** The colour for a situation that requires attention. */
    public static final Color Danger = new Color(200, 0, 0);
    /** A target. */
    public static final Color Destination = new Color(0, 130, 60);
    /** A port. */
    public static final Color Port = new Color(0, 60, 150);
    public static final Color Town = new Color(90, 90, 90);
    /** The user's own waypoints. */
    public static final Color Own = new Color(0, 120, 200);
    /** The replay position and time. */
    public static final Color Past = new Color(110, 60, 160);

    private Ui() {
    }

    public static Font big() {
        // Each call derives a new font from the UI bold font at a fixed point size.
        return Fonts.uiBold().deriveFont(30f);
    }

    public static Font large() {
        return Fonts.uiBold().deriveFont(22f);
    }

    public static Font medium() {
        return Fonts.ui().deriveFont(19f);
    }

    public static Font small() {
        return Fonts.ui().deriveFont(13f);
    }

    public static JLabel label(final String text, final Font font) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        return label;
    }

    public static JButton button(final String text, final Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    /** A right aligned row of buttons. */
    public static JComponent buttonRow(final JComponent... buttons) {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Leading glue takes the spare width, pushing the buttons to the right, with 8 pixels
        // between them.
        row.add(Box.createHorizontalGlue());
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0) {
                row.add(Box.createHorizontalStrut(8));
            }
            row.add(buttons[i]);
        }
        // An 8 pixel top margin separates the row from the content above it.
        row.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        return row;
    }

    /** A row of buttons that stay at the left instead of stretching over the whole width. */
    public static JComponent leftRow(final JComponent... buttons) {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0) {
                row.add(Box.createHorizontalStrut(6));
            }
            // This changes the caller's component. A box layout would otherwise stretch the
            // button, and the trailing glue takes the spare width instead.
            buttons[i].setMaximumSize(buttons[i].getPreferredSize());
            row.add(buttons[i]);
        }
        row.add(Box.createHorizontalGlue());
        return row;
    }

    /** A two column form: a label on the left and a component on the right. */
    public static final class Form {

        private final JPanel panel = new JPanel(new GridBagLayout());
        /**
         * Index of the next grid row. Each add uses one row, with the label in column 0 and the
         * field in column 1.
         */
        private int row;

        public Form() {
            this.panel.setOpaque(false);
        }

        public Form add(final String label, final Component field) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = this.row;
            c.anchor = GridBagConstraints.LINE_START;
            // A 10 pixel gap separates the label from its field.
            c.insets = new Insets(3, 0, 3, 10);
            this.panel.add(new JLabel(label), c);
            c.gridx = 1;
            // Only the field column takes extra width, and the field fills it.
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(3, 0, 3, 0);
            this.panel.add(field, c);
            this.row++;
            return this;
        }

        public JPanel panel() {
            return this.panel;
        }
    }

    /**
     * A panel that always fills the viewport's width and scrolls vertically when it is taller
     * than the viewport.
     */
    public static class Column extends JPanel implements Scrollable {

        public Column(final @Nullable LayoutManager layout) {
            super(layout);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(final Rectangle visible, final int orientation,
                final int direction) {
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(final Rectangle visible, final int orientation,
                final int direction) {
            // A page scroll is the visible height less one unit (24 pixels), so one unit of the
            // previous view stays in sight. Orientation is ignored.
            return visible.height - 24;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the width but not the height allows only vertical scrolling.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /** Wraps {@code text} in HTML whose body is three quarters of {@code width} pixels wide. */
    public static String wrap(final String text, final int width) {
        // For example, a width of 400 gives a 300 pixel body. Integer division rounds down.
        return "<html><body style='width:" + (width * 3 / 4) + "px'>" + text + "</body></html>";
    }

    public static JTextField field(final String text, final int columns) {
        JTextField field = new JTextField(text, columns);
        field.setFont(medium());
        return field;
    }

    /** Shows an informational dialog. */
    public static void tell(final Component owner, final String title, final String message) {
        Dialogs.showMessage(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows a warning dialog. */
    public static void warn(final Component owner, final String title, final String message) {
        Dialogs.showMessage(owner, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /** Asks a yes/no question and returns whether the answer was yes. */
    public static boolean confirm(final Component owner, final String title, final String message) {
        int choice = Dialogs.showConfirm(owner, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Any answer other than yes, including closing the dialog, returns false.
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Shows a resizable, closable, maximisable and iconifiable tool window on the desktop of
     * {@code owner}.
     *
     * @param owner a window on the desktop the tool window is shown on
     * @param apps the apps of the running instance, for where the new window is placed
     * @param title the window title
     * @param content the window's body
     * @param width the width the window is first shown at
     * @param height the height the window is first shown at
     * @param onClose called once the window has been closed
     * @return the tool window, or {@code null} if {@code owner} is not on a desktop
     */
    public static @Nullable JInternalFrame toolWindow(final JInternalFrame owner, final Apps apps, final String title,
            final JComponent content, final int width, final int height, final Runnable onClose) {
        // Without a desktop no frame is created and onClose is never called.
        @Nullable JDesktopPane desktop = owner.getDesktopPane();
        if (desktop == null) {
            return null;
        }
        JInternalFrame frame = new JInternalFrame(title, true, true, true, true);
        // Reuse the owner's icon.
        frame.setFrameIcon(owner.getFrameIcon());
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Colors.ButtonFace);
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(content, BorderLayout.CENTER);
        frame.setContentPane(root);
        frame.setSize(width, height);
        frame.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(final InternalFrameEvent e) {
                // Runs after the frame is closed, not while the close is still pending.
                onClose.run();
            }
        });
        // The position is set before the frame is added and shown, so it never appears at the
        // default spot first.
        apps.applyCascadePosition(frame);
        desktop.add(frame);
        frame.setVisible(true);
        Frames.select(frame);
        return frame;
    }

    /** The colour in which an event of this kind is marked on a timeline. */
    public static Color eventColour(final EventKind kind) {
        return switch (kind) {
            // Fix and power events share the danger colour. Kinds not listed fall back to the town
            // grey.
            case FixLost, FixRegained, Unplugged -> Danger;
            case WaypointStored -> Own;
            case DestinationSet, DestinationCleared -> Destination;
            case Continued -> Past;
            default -> Town;
        };
    }

    /** The human-readable text of an event. */
    public static String eventText(final TripEvent event) {
        // A kind with code c uses the key event.c. When the event has text, it uses event.c.named,
        // with the text as argument.
        String key = "event." + event.kind().code();
        return event.text().isEmpty() ? messages.t(key) : messages.t(key + ".named", event.text());
    }
}
