/*
 * Builds the chapter viewer inside an internal frame. Each board becomes one card in a card
 * layout, and a numbered title list picks which card shows. List selection, the Previous and Next
 * buttons and the menu all lead into open, which leaves the old board, stops speech, shows the new
 * card, syncs the list and buttons, and reads aloud when that is on. Boards report text changes
 * through cardChanged, which only re-reads the open chapter. The paths share current and
 * readAloud, and the frame listener makes every board leave when the window is minimised or
 * closed.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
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
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.speech.Speech;
import org.jspecify.annotations.Nullable;

/**
 * The app window: a chapter list on the left; the fixed-size board on the right with
 * Listen on the left and Previous / Next on the right beneath it; and the chapter menu.
 */
public final class BloodApp implements App {

    /** The localised texts of this app. */
    private static final Messages messages = Messages.of(BloodApp.class);

    /**
     * Only the width matters here; the zero height lets the west slot of the border layout stretch
     * the list to the window's height.
     */
    private static final int LIST_WIDTH = 190;

    private final JInternalFrame window;
    /**
     * Text-to-speech, or {@code null} when the environment has none.
     */
    private final @Nullable Speech speech;
    /** The language the boards and the buttons speak in. */
    private final String language = I18n.language().code();

    /**
     * Title i names board i, and a list index is used directly as a board index, so both lists
     * must keep the same order and length.
     */
    private final List<Board> boards;
    private final List<String> titles = List.of(
            messages.t("chapter.drop"), messages.t("chapter.journey"),
            messages.t("chapter.cut"), messages.t("chapter.quiz"),
            messages.t("chapter.facts"));

    private final CardLayout cards = new CardLayout();
    /**
     * Cards are keyed by the chapter index as a string; init adds them and open shows them by that
     * key.
     */
    private final JPanel pages = new JPanel(cards);
    private final JList<String> chapters;
    private final JButton previous = navButton(messages.t("nav.previous"));
    private final JButton next = navButton(messages.t("nav.next"));
    private final JButton listen = navButton(messages.t("nav.listen"));

    /**
     * Starts on only when speech exists and the voice for the current language is already ready.
     */
    private boolean readAloud;
    /**
     * The value -1 means no chapter is open yet, so open skips leave, and listen does nothing.
     */
    private int current = -1;

    public BloodApp(JInternalFrame window, @Nullable Speech speech) {
        this.window = window;
        this.speech = speech;
        // The order here fixes the chapter order and numbering; the quiz gets a fresh unseeded
        // Random on every start.
        this.boards = List.of(
                new DropBoard(),
                new JourneyBoard(),
                new CutBoard(),
                new QuizBoard(new Random()),
                new FactsBoard());
        this.chapters = new JList<>(numbered());
        this.readAloud = speech != null && speech.isReady(language);
        init();
    }

    /**
     * Formats each title with its 1-based number through the nav.chapter text, so the third title
     * gets the number 3.
     */
    private String[] numbered() {
        List<String> numbered = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            numbered.add(messages.t("nav.chapter", i + 1, titles.get(i)));
        }
        return numbered.toArray(String[]::new);
    }

    private void init() {
        window.setBounds(12, 10, 1000, 660);

        // the story, one card per chapter
        for (int i = 0; i < boards.size(); i++) {
            Board board = boards.get(i);
            // A per-iteration copy, because the lambda needs an effectively final value to tell
            // cardChanged which board changed.
            int index = i;
            board.setOnCardChanged(() -> cardChanged(index));
            pages.add(page(board), Integer.toString(i));
        }

        // chapter list: derive its renderer from the look and feel and add padding
        chapters.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        chapters.setFont(Fonts.ui());
        // The original renderer is captured before it is replaced, so the new one delegates to the
        // look and feel and only adds padding.
        ListCellRenderer<? super String> plain = chapters.getCellRenderer();
        chapters.setCellRenderer((jList, value, cellIndex, selected, focused) -> {
            Component cell = plain.getListCellRendererComponent(jList, value, cellIndex, selected, focused);
            if (cell instanceof JComponent padded) {
                padded.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            }
            return cell;
        });
        chapters.addListSelectionListener(e -> {
            // Skips intermediate drag events and the cleared selection (-1). When open calls
            // setSelectedIndex, this listener fires again, but open returns early because the
            // index already equals current.
            if (!e.getValueIsAdjusting() && chapters.getSelectedIndex() >= 0) {
                open(chapters.getSelectedIndex());
            }
        });
        JScrollPane list = new JScrollPane(chapters);
        list.setPreferredSize(new Dimension(LIST_WIDTH, 0));
        JPanel left = new JPanel(new BorderLayout());
        left.setBackground(Colors.ButtonFace);
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        left.add(list, BorderLayout.CENTER);

        // navigation under the board: only Listen on the left, the two turn buttons on the right
        previous.addActionListener(e -> turn(-1));
        next.addActionListener(e -> turn(1));
        listen.setIcon(Icons.loadIco16("loudspeaker_rays.ico"));
        listen.addActionListener(e -> listen());
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setBackground(Colors.ButtonFace);
        buttons.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        // The Listen button is only placed when speech exists, matching the Read aloud check item
        // in the menu.
        if (speech != null) {
            JPanel speaking = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            speaking.setOpaque(false);
            speaking.add(listen);
            buttons.add(speaking, BorderLayout.WEST);
        }
        JPanel turning = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        turning.setOpaque(false);
        turning.add(previous);
        turning.add(next);
        buttons.add(turning, BorderLayout.EAST);

        JPanel right = new JPanel(new BorderLayout());
        right.setBackground(Colors.ButtonFace);
        right.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        right.add(pages, BorderLayout.CENTER);
        right.add(buttons, BorderLayout.SOUTH);

        window.add(left, BorderLayout.WEST);
        window.add(right, BorderLayout.CENTER);

        // stop anything still running when the window disappears, so it starts clean when it returns
        window.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameIconified(InternalFrameEvent e) {
                // Minimising only makes the boards leave; closing also stops any reading.
                leaveAll();
            }

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                leaveAll();
                hush();
            }
        });

        // prepare the voice at once, so the first Listen answers at once
        if (readAloud && speech != null) {
            // Loading the voice now spares the first reading the load delay.
            speech.prepare(language);
        }
        // This fires the selection listener, which opens the first chapter and moves current from
        // -1 to 0.
        chapters.setSelectedIndex(0);
    }

    private static JPanel page(Board board) {
        JPanel page = new JPanel(new BorderLayout());
        page.setBackground(Board.BACKDROP);
        page.setBorder(BorderFactory.createLineBorder(Colors.ButtonShadow));
        page.add(board, BorderLayout.CENTER);
        // a board's own controls sit just below it
        if (!board.controls().isEmpty()) {
            JPanel controls = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
            controls.setBackground(Board.BACKDROP);
            controls.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            for (JComponent control : board.controls()) {
                controls.add(control);
            }
            page.add(controls, BorderLayout.SOUTH);
        }
        return page;
    }

    private static JButton navButton(String text) {
        JButton button = new JButton(text);
        button.setFont(Fonts.uiBold());
        // At least 120 pixels wide, otherwise the text width plus 20: a label 90 pixels wide gives
        // 120, one 130 wide gives 150. The height is always 40.
        button.setPreferredSize(new Dimension(Math.max(120, button.getPreferredSize().width + 20), 40));
        return button;
    }

    private void open(int index) {
        // This early return stops the list's own selection event, triggered below, from leaving
        // and re-reading the same chapter.
        if (index == current) {
            return;
        }
        if (current >= 0) {
            boards.get(current).leave();
        }
        // Stops the previous chapter's reading before the new one is shown.
        hush();
        current = index;
        cards.show(pages, Integer.toString(index));
        // Keeps the list in step when the chapter was opened from a button or the menu.
        chapters.setSelectedIndex(index);
        chapters.ensureIndexIsVisible(index);
        previous.setEnabled(index > 0);
        next.setEnabled(index < boards.size() - 1);
        Board board = boards.get(index);
        // give the board the focus, so it receives typed keys
        SwingUtilities.invokeLater(board::requestFocusInWindow);
        if (readAloud) {
            say(board);
        }
    }

    private void turn(int by) {
        // Clamps to the valid range. For example, with five boards, current 4 and by 1, the result
        // is min(4, 5) = 4, which equals current, so open changes nothing.
        open(Math.max(0, Math.min(boards.size() - 1, current + by)));
    }

    private void leaveAll() {
        for (Board board : boards) {
            board.leave();
        }
    }

    /** The text of the open chapter changed: read it, if reading aloud is on. */
    private void cardChanged(int index) {
        // A change on a board that is not showing is ignored, even while read-aloud is on.
        if (readAloud && index == current) {
            say(boards.get(index));
        }
    }

    /**
     * Reads the open chapter aloud. When the voice still has to load, it is prepared first.
     */
    private void listen() {
        Speech narrator = speech;
        if (narrator == null || current < 0) {
            return;
        }
        Board board = boards.get(current);
        // A ready voice speaks at once. Otherwise ensureReady is given the desktop and speaks only
        // if loading succeeds; without a desktop nothing is read.
        if (narrator.isReady(language)) {
            say(board);
            return;
        }
        JDesktopPane desktop = window.getDesktopPane();
        if (desktop != null) {
            narrator.ensureReady(desktop, List.of(language), ready -> {
                if (ready) {
                    say(board);
                }
            });
        }
    }

    /** Reads the board's spoken text, stopping whatever was being read first. */
    private void say(Board board) {
        Speech narrator = speech;
        // Stopping first means a new chapter or card text replaces the current reading instead of
        // queuing behind it.
        if (narrator != null && narrator.isReady(language)) {
            narrator.stop();
            narrator.speak(board.spokenText(), language, () -> { });
        }
    }

    /** Stops reading at once. */
    private void hush() {
        Speech narrator = speech;
        if (narrator != null) {
            narrator.stop();
        }
    }

    @Override
    public List<AppMenu> menus() {
        // These enabled checks give the same conditions open uses to enable the two buttons.
        List<AppMenu.Entry> entries = new ArrayList<>(List.of(
                AppMenu.item(messages.t("nav.previous"), () -> turn(-1), () -> current > 0),
                AppMenu.item(messages.t("nav.next"), () -> turn(1), () -> current < boards.size() - 1)));
        if (speech != null) {
            entries.add(AppMenu.separator());
            // The check mark starts from readAloud as it stands when menus() is called.
            entries.add(AppMenu.checkItem(messages.t("menu.read_aloud"), readAloud, this::toggleReadAloud));
        }
        entries.add(AppMenu.separator());
        entries.add(AppMenu.item(messages.t("menu.exit"), window::dispose));
        return List.of(AppMenu.of(messages.t("menu.chapter"), entries.toArray(AppMenu.Entry[]::new)));
    }

    private void toggleReadAloud() {
        // Switching on reads the open chapter at once through listen, loading the voice if needed.
        // Switching off stops the current reading.
        readAloud = !readAloud;
        if (readAloud && current >= 0) {
            listen();
        } else {
            hush();
        }
    }
}
