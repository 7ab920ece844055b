package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Language;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.call.CallLanguage;
import org.renriria.nogaos.experimental.app.navigation.call.CallSheet;
import org.renriria.nogaos.experimental.app.navigation.call.CallSheets;
import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointKind;
import org.jspecify.annotations.Nullable;

/**
 * Window: the script for a radio call, in a chosen language.
 */
public final class CallSheetWindow extends ToolWindow {

    /**
     * Indices into the kind combo, in the order its items are added below; sheet clamps to Report,
     * so Report must stay the highest.
     */
    public static final int Mayday = 0;
    public static final int PanPan = 1;
    public static final int Berth = 2;
    public static final int Report = 3;

    private static final Messages messages = Messages.of(CallSheetWindow.class);
    /**
     * The order matters: writers and the language combo share these indices, and the constructor
     * selects index 0 for Catalan and 2 for English.
     */
    private static final CallLanguage[] Languages = {CallLanguage.Catalan, CallLanguage.Spanish, CallLanguage.English};

    /**
     * Which voice a paragraph is in — the difference between something to follow, something to say
     * and something to hear.
     */
    private enum Voice {Instruction, Mine, Theirs}

    /**
     * Record equality lets refresh compare a whole sheet, and each paragraph, with what is on
     * screen.
     */
    private record Paragraph(String text, Voice voice) {}

    private final JComboBox<String> kind = new JComboBox<>();
    private final JComboBox<String> language = new JComboBox<>();

    /** Overrides the destination as the port a berth request is about. */
    private @Nullable Waypoint fromSheet;

    /** The script is many wrapped paragraphs of differing voice — a single text area cannot carry it. */
    private final JPanel body = new Ui.Column(null);
    private final JScrollPane scroll = new JScrollPane(body);
    private final CallSheets[] writers = new CallSheets[Languages.length];
    /**
     * This list only grows; rows beyond the current sheet are hidden and reused, never removed.
     */
    private final List<JTextArea> paragraphs = new ArrayList<>();

    /** What is on screen; a repaint that would not change it is not made, so the position does not shift. */
    private List<Paragraph> shown = List.of();

    public CallSheetWindow(final MainWindow main, final Runnable onClose) {
        super(main);

        for (final var key : new String[]{"calls.mayday", "calls.panpan", "calls.berth", "calls.report"}) {
            kind.addItem(messages.t(key));
        }
        for (int i = 0; i < Languages.length; i++) {
            writers[i] = new CallSheets(Languages[i]);
            language.addItem(Languages[i].displayName());
        }
        // Catalan when the interface speaks Catalan, English otherwise.
        language.setSelectedIndex(I18n.language() == Language.Catalan ? 0 : 2);
        // Opens on the berth request.
        kind.setSelectedIndex(Berth);

        // Listeners are attached after the initial selections, so those selections do not refresh
        // before the body and scroll pane are set up.
        kind.addActionListener(e -> sheet(kind.getSelectedIndex()));
        language.addActionListener(e -> refresh());

        final var choices = new JPanel(new GridLayout(1, 2, 12, 0));
        choices.setOpaque(false);
        choices.add(labelled(messages.t("calls.kind"), kind));
        choices.add(labelled(messages.t("calls.language"), language));

        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Color.WHITE);
        body.setBorder(BorderFactory.createEmptyBorder(4, 10, 8, 10));
        scroll.getViewport().setBackground(Color.WHITE);
        scroll.getVerticalScrollBar().setUnitIncrement(24);

        final var content = new JPanel(new BorderLayout(0, 8));
        content.setOpaque(false);
        content.add(choices, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);

        open(messages.t("calls.title"), content, 460, 520, onClose);

        // The kind is already Berth here, so this refreshes directly instead of going through the
        // combo.
        sheet(Berth);
    }

    /** Opens on a particular call. */
    public void sheet(final int index) {
        // Out-of-range indices are clamped: -1 opens Mayday, 7 opens Report.
        final var chosen = Math.max(0, Math.min(Report, index));
        // Through the combo so its state and the displayed call are one decision made in one place.
        if (kind.getSelectedIndex() != chosen) {
            kind.setSelectedIndex(chosen);
            // Setting the index fires the kind listener, which calls back here with a matching
            // index and refreshes; returning avoids a second refresh.
            return;
        }
        refresh();
    }

    /** Asks on behalf of somewhere other than the destination. */
    public void from(final @Nullable Waypoint port) {
        fromSheet = port;
        refresh();
    }

    /** The skipper's override, falling back to the destination when it is a port. */
    private @Nullable Waypoint port() {
        final var sheet = fromSheet;
        if (sheet != null) {
            return sheet;
        }
        final var target = main().voyage().destination();
        return target != null && target.kind() == WaypointKind.Port ? target : null;
    }

    /**
     * Repaints only if what would be shown has actually changed, so the open window is not disturbed
     * by every fix, and keeps the reading position exactly as it was.
     */
    public void refresh() {
        // getSelectedIndex gives -1 when nothing is selected, which falls back to the first
        // writer.
        final var wanted = paragraphs(write(writers[Math.max(0, language.getSelectedIndex())],
                main().voyage().fix()));
        if (wanted.equals(shown)) {
            return;
        }

        final var viewport = scroll.getViewport();
        // Taken before any row changes, since changing text can move the view.
        final var at = viewport.getViewPosition();

        // One wrapping text area per paragraph, kept between repaints and only grown (a JTextArea
        // cannot hold mixed typefaces).
        while (paragraphs.size() < wanted.size()) {
            final var area = paragraph();
            paragraphs.add(area);
            body.add(wrapped(area));
        }
        for (int i = 0; i < paragraphs.size(); i++) {
            final var area = paragraphs.get(i);
            if (i >= wanted.size()) {
                // Hidden rather than removed, so a longer sheet later reuses it.
                area.getParent().setVisible(false);
                continue;
            }
            final var p = wanted.get(i);
            // Unchanged paragraphs keep their text and font untouched.
            if (i >= shown.size() || !p.equals(shown.get(i))) {
                area.setText(p.text());
                area.setFont(Fonts.ui().deriveFont(switch (p.voice()) {
                    case Mine -> Font.BOLD;
                    case Theirs -> Font.ITALIC;
                    case Instruction -> Font.PLAIN;
                }));
            }
            // This also re-shows a row that an earlier, shorter sheet hid.
            area.getParent().setVisible(true);
        }
        shown = wanted;

        body.revalidate();
        body.repaint();
        // Restored once layout has run: the height was not known a moment ago.
        SwingUtilities.invokeLater(() -> viewport.setViewPosition(at));
    }

    /** The instructions before the call, then the call's turns — yours and theirs. */
    private List<Paragraph> paragraphs(final @Nullable CallSheet sheet) {
        final var out = new ArrayList<Paragraph>();
        if (sheet == null) {
            // With no sheet to show, says so rather than leaving the page empty.
            out.add(new Paragraph(messages.t("calls.no_fix"), Voice.Instruction));
            return out;
        }
        for (final var step : sheet.before()) {
            out.add(new Paragraph(step, Voice.Instruction));
        }
        for (final var turn : sheet.turns()) {
            out.add(new Paragraph(turn.text(), turn.theirs() ? Voice.Theirs : Voice.Mine));
        }
        return out;
    }

    /** A paragraph that wraps its own text and grows to fit it, rather than scrolling sideways. */
    private static JTextArea paragraph() {
        final var area = new JTextArea();
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        area.setForeground(Color.BLACK);
        area.setFont(Fonts.ui());
        // The top border puts 6 pixels between paragraphs; below, the caret is told never to
        // follow document changes, so setText does not scroll the view to it.
        area.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        ((DefaultCaret) area.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        return area;
    }

    /**
     * A row that takes the full column width, hands its width to the text (so it wraps there rather
     * than at a fixed size), and reports the height the text now needs.
     */
    private static JPanel wrapped(final JTextArea area) {
        final var holder = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                final @Nullable Container column = getParent();
                // Before the column has a width, as on first layout, the default size is used.
                if (column != null && column.getWidth() > 0) {
                    final var cols = column.getInsets();
                    final var width = column.getWidth() - cols.left - cols.right;
                    if (area.getWidth() != width) {
                        // Sizing the area to the column width lets its preferred height account
                        // for wrapping, and the tall height leaves it unconstrained; this is
                        // redone only when the width changes.
                        area.setSize(width, Short.MAX_VALUE);
                    }
                    return new Dimension(width, area.getPreferredSize().height);
                }
                return super.getPreferredSize();
            }

            // Unbounded width but fixed height, so the vertical BoxLayout stretches the row across
            // and never down.
            @Override public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        holder.setOpaque(false);
        holder.setAlignmentX(Container.LEFT_ALIGNMENT);
        holder.add(area, BorderLayout.CENTER);
        return holder;
    }

    /**
     * Returns null when the chosen call cannot be written; paragraphs then shows the no-fix
     * notice.
     */
    private @Nullable CallSheet write(final CallSheets writer, final @Nullable Fix fix) {
        return switch (kind.getSelectedIndex()) {
            case Mayday -> writer.mayday(fix);
            case PanPan -> writer.panPan(fix);
            case Berth -> {
                final var to = port();
                // The approach's ETA only applies when the port asked about is the destination.
                @Nullable Instant eta = null;
                final var approach = main().voyage().approach();
                if (approach != null && to != null && to.equals(main().voyage().destination())) {
                    eta = approach.eta();
                }
                yield writer.berthRequest(to, fix, eta, main().zone());
            }
            // Report, and any index not matched above, needs a fix; without one there is no sheet.
            default -> fix == null ? null : writer.positionReport(fix, null);
        };
    }

    private static JComponent labelled(final String label, final JComponent field) {
        final var box = new JPanel(new BorderLayout(0, 3));
        box.setOpaque(false);
        box.add(new JLabel(label), BorderLayout.NORTH);
        box.add(field, BorderLayout.CENTER);
        return box;
    }
}
