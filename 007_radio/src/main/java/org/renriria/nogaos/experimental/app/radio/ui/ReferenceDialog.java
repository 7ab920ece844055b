/*
 * Shows the receiver reference rows in a read-only table and lets the user pick one row's tune,
 * either with the tune button or by a left double-click. The constructor fills the table with one
 * translated cell per row and column key, and keeps the button enabled only while the selected row
 * has a tune. show passes the content to Dialogs.showOption and afterwards returns whatever choose
 * stored in chosen. choose ends the dialog by giving the enclosing option pane the close label as
 * its value, so a choice closes it just as the close button does.
 */
package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.radio.reference.ReceiverReference;
import org.renriria.nogaos.experimental.app.radio.reference.ReferenceRow;
import org.jspecify.annotations.Nullable;

public final class ReferenceDialog {
    private static final Messages messages = Messages.of(ReferenceDialog.class);

    // Preferred widths of the table's columns.
    private static final List<Integer> ColumnWidths = List.of(250, 150, 150, 230);
    
    /**
     * The table is filled from this same list in the same order, so a model row index picks its
     * entry here directly.
     */
    private final List<ReferenceRow> rows = ReceiverReference.Rows;
    private final JTable table;
    private final JButton tune = new JButton(messages.t("reference.tune"));
    private final String close = messages.t("reference.close");

    /** The tune of the chosen row, if a row has been chosen. */
    private ReferenceRow.@Nullable Tune chosen;

    private ReferenceDialog() {
        final var columns = ReferenceRow.Columns;
        final var headers = new String[columns.size()];
        for (int c = 0; c < headers.length; c++) {
            headers[c] = messages.t("reference.column." + columns.get(c));
        }
        // Refusing edits means a double-click is left to the mouse listener below instead of
        // opening a cell editor.
        final var model = new DefaultTableModel(headers, 0) {
            @Override
            public boolean isCellEditable(final int row, final int column) {
                return false;
            }
        };
        for (final var row : rows) {
            final var cells = new Object[columns.size()];
            for (int c = 0; c < cells.length; c++) {
                cells[c] = messages.t(row.key(columns.get(c)));
            }
            model.addRow(cells);
        }
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        // Some room above and below the text.
        table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 8);
        // This takes the first four columns from ColumnWidths, so Columns must have at least four
        // entries, or getColumn throws.
        for (int c = 0; c < ColumnWidths.size(); c++) {
            table.getColumnModel().getColumn(c).setPreferredWidth(ColumnWidths.get(c));
        }
        // A selected row whose tune is null also leaves the button off, because the button only
        // follows selected().
        table.getSelectionModel().addListSelectionListener(e -> tune.setEnabled(selected() != null));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Only a double left-click on a row with a tune chooses; a single click just
                // selects, and the count of 2 keeps a triple click from choosing again.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)
                        && selected() != null) {
                    choose();
                }
            }
        });
    
        // Off at first, because no row is selected yet.
        tune.setEnabled(false);
        tune.addActionListener(e -> choose());
    }

    /** Opens the dialog and returns the chosen tune, or {@code null} if nothing was chosen. */
    public static ReferenceRow.@Nullable Tune show(final Component owner) {
        final var dialog = new ReferenceDialog();
        Dialogs.showOption(owner, dialog.content(), messages.t("reference.title"),
                -1, -1, null, new Object[]{dialog.close}, dialog.close);
        return dialog.chosen;
    }

    private JComponent content() {
        final var scroll = new JScrollPane(table);
        // The widths add up to 250 + 150 + 150 + 230 = 780, so the scroll pane asks for 804
        // pixels, and its height is 12 row heights plus 30.
        int width = 0;
        for (final int w : ColumnWidths) {
            width += w;
        }
        // Enough for the rows; the rest scrolls.
        scroll.setPreferredSize(new Dimension(width + 24, table.getRowHeight() * 12 + 30));

        // Every note on its own line: one label wrapping its notes would run them together.
        final var notes = new JPanel();
        notes.setLayout(new BoxLayout(notes, BoxLayout.Y_AXIS));
        for (final var note : ReceiverReference.Notes) {
            // The body width of 740 pixels makes Swing's HTML wrap the note, and escaping keeps
            // the text of a note from being read as markup.
            final var label = new JLabel("<html><body style='width: " + (width - 40) + "px'>"
                    + Html.escape(messages.t(note)) + "</body></html>");
            label.setFont(Fonts.ui());
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            label.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
            notes.add(label);
        }

        final var tuneRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tuneRow.add(tune);
        tuneRow.add(Box.createHorizontalStrut(10));
        tuneRow.add(new JLabel(messages.t("reference.tune_hint")));
        tuneRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        final var below = new JPanel(new BorderLayout(0, 6));
        below.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        below.add(tuneRow, BorderLayout.NORTH);
        below.add(notes, BorderLayout.CENTER);

        final var content = new JPanel(new BorderLayout());
        content.add(scroll, BorderLayout.CENTER);
        content.add(below, BorderLayout.SOUTH);
        return content;
    }

    private ReferenceRow.@Nullable Tune selected() {
        final int row = table.getSelectedRow();
        // The view row is converted to a model row before indexing rows; -1 means no selection and
        // gives null.
        return row < 0 ? null : rows.get(table.convertRowIndexToModel(row)).tune();
    }

    private void choose() {
        chosen = selected();
        // This is null when the table is not inside an option pane, and then the choice is stored
        // but nothing closes.
        final var pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, table);
        if (pane != null) {
            // The value equals the single option that show passed, so the pane closes as if Close
            // were pressed, and show returns chosen.
            pane.setValue(close);
        }
    }
}
