/*
 * Builds the app window from a chapter list on the left and, on the right, a card panel holding
 * one page per lesson, with previous and next buttons under it. List clicks, buttons and menu
 * items all go through open, which leaves the old lesson, shows the new card, keeps the list and
 * buttons in step, then focuses the new lesson's picture in a later event. current holds the shown
 * index and stays -1 until the first open. Iconifying or closing the window calls leave on every
 * lesson.
 */
package org.renriria.nogaos.experimental.app.space;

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
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

public final class SpaceApp implements App {

    private static final Messages messages = Messages.of(SpaceApp.class);

    private static final int LIST_WIDTH = 230;

    private final JInternalFrame window;
    private final List<Lesson> lessons;

    private final CardLayout cards = new CardLayout();
    private final JPanel pages = new JPanel(cards);

    private final JList<String> chapters;

    private final JButton previous = navButton(messages.t("nav.previous"));
    private final JButton next = navButton(messages.t("nav.next"));

    private int current = -1;

    public SpaceApp(final JInternalFrame window, final Apps apps) {
        this.window = window;
        // This order sets the chapter numbers and the card names, which are the list indices as
        // strings.
        this.lessons = List.of(
                new DayLesson(apps),
                new YearLesson(),
                new MoonLesson(),
                new SunLesson(),
                new PlanetsLesson(),
                new MilkyWayLesson());

        final String[] titles = new String[lessons.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = messages.t("nav.chapter", i + 1, lessons.get(i).title());
            pages.add(lessons.get(i).component(), Integer.toString(i));
        }
        this.chapters = new JList<>(titles);
        // Runs after chapters is assigned because init uses it, and it ends by selecting chapter
        // 0, which opens the first lesson.
        init();
    }

    private void init() {
        window.setBounds(12, 10, 1000, 660);

        chapters.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        chapters.setFont(Fonts.ui());

        // Keeps the default renderer and wraps it, only adding 8 px by 10 px padding to each cell.
        final ListCellRenderer<? super String> plain = chapters.getCellRenderer();
        chapters.setCellRenderer((view, value, index, selected, focused) -> {
            final Component cell = plain.getListCellRendererComponent(view, value, index, selected, focused);
            if (cell instanceof JComponent padded) {
                padded.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            }
            return cell;
        });

        chapters.addListSelectionListener(e -> {
            // Ignores events while the selection is still changing and ones that clear it, when
            // the index is -1.
            if (!e.getValueIsAdjusting() && chapters.getSelectedIndex() >= 0) {
                open(chapters.getSelectedIndex());
            }
        });

        final JScrollPane list = new JScrollPane(chapters);
        // Only the width counts here, since BorderLayout stretches a WEST child to the panel's
        // height.
        list.setPreferredSize(new Dimension(LIST_WIDTH, 0));
        final JPanel left = new JPanel(new BorderLayout());
        left.setBackground(Colors.ButtonFace);
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        left.add(list, BorderLayout.CENTER);

        previous.addActionListener(e -> turn(-1));
        next.addActionListener(e -> turn(1));
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setBackground(Colors.ButtonFace);
        buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        buttons.add(previous);
        buttons.add(next);

        final JPanel right = new JPanel(new BorderLayout());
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

        chapters.setSelectedIndex(0);
    }

    private static JButton navButton(final String text) {
        final JButton button = new JButton(text);
        button.setFont(Fonts.uiBold());
        // Buttons are 40 px high and at least 120 px wide, or 20 px wider than the text needs if
        // that is more.
        button.setPreferredSize(new Dimension(Math.max(120, button.getPreferredSize().width + 20), 40));
        return button;
    }

    private void open(final int index) {
        // This guard also ends the loop: setSelectedIndex below fires the list listener, which
        // calls open with the same index, now equal to current.
        if (index == current) {
            return;
        }
        if (current >= 0) {
            lessons.get(current).leave();
        }
        // current must be set before the list selection changes so that the nested call returns at
        // once.
        current = index;
        cards.show(pages, Integer.toString(index));
        chapters.setSelectedIndex(index);
        chapters.ensureIndexIsVisible(index);
        previous.setEnabled(index > 0);
        next.setEnabled(index < lessons.size() - 1);

        // Focus is deferred to a later event so that the card switch finishes first.
        SwingUtilities.invokeLater(lessons.get(index)::focusPicture);
    }

    private void turn(final int by) {
        // Clamps to the valid range; for example from the last of 6 lessons, +1 gives index 5
        // again, and open returns without doing anything.
        open(Math.max(0, Math.min(lessons.size() - 1, current + by)));
    }

    /**
     * Calls leave on each lesson, shown or not, and does not reset current.
     */
    private void leaveAll() {
        for (final Lesson lesson : lessons) {
            lesson.leave();
        }
    }

    @Override
    public List<AppMenu> menus() {
        // The two checks match the bounds that open uses to enable the buttons; disposing the
        // window raises its closed event, which calls leaveAll.
        return List.of(AppMenu.of(messages.t("menu.lesson"),
                AppMenu.item(messages.t("nav.previous"), () -> turn(-1), () -> current > 0),
                AppMenu.item(messages.t("nav.next"), () -> turn(1), () -> current < lessons.size() - 1),
                AppMenu.separator(),
                AppMenu.item(messages.t("menu.exit"), window::dispose)));
    }
}
