package org.renriria.nogaos.experimental.app.trig;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The lesson browser: numbered chapters on the left, one card per lesson on the right, and Previous and Next below.
 */
public final class TrigApp implements App {

    private static final Messages messages = Messages.of(TrigApp.class);

    private static final int LIST_WIDTH = 230;

    private final JInternalFrame window;
    /** The order sets the chapter numbers; each card is named by its index. */
    private final List<Lesson> lessons = List.of(
            new AnglesLesson(), new LadderLesson(), new SlideLesson(), new WheelLesson());

    private final CardLayout cards = new CardLayout();
    private final JPanel pages = new JPanel(cards);
    private final JList<String> chapters;
    private final JButton previous = navButton(messages.t("nav.previous"));
    private final JButton next = navButton(messages.t("nav.next"));

    /** The lesson on show, or -1 before the first one opens. */
    private int current = -1;

    /**
     * @param window the app's window, which the browser fills.
     */
    public TrigApp(final JInternalFrame window) {
        this.window = window;
        final var titles = new String[lessons.size()];
        for (var i = 0; i < titles.length; i++) {
            titles[i] = messages.t("nav.chapter", i + 1, lessons.get(i).title());
            pages.add(lessons.get(i).component(), Integer.toString(i));
        }
        chapters = new JList<>(titles);

        window.setBounds(12, 10, 1000, 660);
        chapters.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        chapters.setFont(Fonts.ui());
        final ListCellRenderer<? super String> plain = chapters.getCellRenderer();
        // The default look and selection colours, with room around each title.
        chapters.setCellRenderer((list, value, index, selected, focused) -> {
            final Component cell = plain.getListCellRendererComponent(list, value, index, selected, focused);
            if (cell instanceof JComponent padded) {
                padded.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            }
            return cell;
        });
        chapters.addListSelectionListener(e -> {
            // Skips the events of a selection still moving and the cleared selection.
            if (!e.getValueIsAdjusting() && chapters.getSelectedIndex() >= 0) {
                open(chapters.getSelectedIndex());
            }
        });

        final var list = new JScrollPane(chapters);
        // WEST keeps the preferred width and takes the height from the window.
        list.setPreferredSize(new Dimension(LIST_WIDTH, 0));
        final var left = new JPanel(new BorderLayout());
        left.setBackground(Colors.ButtonFace);
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        left.add(list, BorderLayout.CENTER);

        previous.addActionListener(e -> turn(-1));
        next.addActionListener(e -> turn(1));
        final var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setBackground(Colors.ButtonFace);
        buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        buttons.add(previous);
        buttons.add(next);

        final var right = new JPanel(new BorderLayout());
        right.setBackground(Colors.ButtonFace);
        right.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        right.add(pages, BorderLayout.CENTER);
        right.add(buttons, BorderLayout.SOUTH);

        window.add(left, BorderLayout.WEST);
        window.add(right, BorderLayout.CENTER);
        window.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameIconified(final InternalFrameEvent e) {
                leaveAll();
            }

            @Override
            public void internalFrameClosed(final InternalFrameEvent e) {
                leaveAll();
            }
        });

        // Through the selection listener, the first lesson opens at once.
        chapters.setSelectedIndex(0);
    }

    private static JButton navButton(final String text) {
        final var button = new JButton(text);
        button.setFont(Fonts.uiBold());
        // At least 120 wide, or the text's width and 20 more, and 40 high.
        button.setPreferredSize(new Dimension(Math.max(120, button.getPreferredSize().width + 20), 40));
        return button;
    }

    private void open(final int index) {
        // setSelectedIndex below calls back in here, and finds the lesson already open.
        if (index == current) {
            return;
        }
        if (current >= 0) {
            lessons.get(current).leave();
        }
        current = index;
        cards.show(pages, Integer.toString(index));
        chapters.setSelectedIndex(index);
        chapters.ensureIndexIsVisible(index);
        previous.setEnabled(index > 0);
        next.setEnabled(index < lessons.size() - 1);
        // After the card switch is done, so the picture can take the focus.
        SwingUtilities.invokeLater(lessons.get(index)::focusPicture);
    }

    /** Moves by {@code by} lessons, held to the first and the last. */
    private void turn(final int by) {
        open(Math.max(0, Math.min(lessons.size() - 1, current + by)));
    }

    private void leaveAll() {
        for (final var lesson : lessons) {
            lesson.leave();
        }
    }

    @Override
    public List<AppMenu> menus() {
        // Enabled as the buttons are.
        return List.of(AppMenu.of(messages.t("menu.lesson"),
                AppMenu.item(messages.t("nav.previous"), () -> turn(-1), () -> current > 0),
                AppMenu.item(messages.t("nav.next"), () -> turn(1), () -> current < lessons.size() - 1),
                AppMenu.separator(),
                AppMenu.item(messages.t("menu.exit"), window::dispose)));
    }
}
