/*
 * Runs the Geography app in one window that switches between two cards: a menu with one row per
 * library map, and a play board with a prompt, the map view, name buttons and a status line. A
 * menu button calls play, then restart, which sets up the MapView for the chosen game and, for a
 * quiz, builds a Quiz and calls ask. Answers come back either through the MapView.Listener
 * callbacks or through the name buttons, and both lead to answer. answer grades the pick with the
 * Quiz, marks the map and calls ask again; once no question is current, finish records the stars
 * in Progress. The fields map, game and quiz hold the current round's state, and showMaps clears
 * map and quiz.
 */
package org.renriria.nogaos.experimental.app.geography;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Sounds;
import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * The Geography app: the map library menu, and each chosen map shown with the game picked on it.
 * Quiz games are graded in stars, recorded per map and per game.
 */
public final class GeographyApp implements App, MapView.Listener {

    private static final Messages messages = Messages.of(GeographyApp.class);

    /**
     * Card names for the CardLayout; show must use the same strings that were passed to add in the
     * constructor.
     */
    private static final String CARD_MAPS = "maps";
    private static final String CARD_PLAY = "play";

    /**
     * Mark colours: RIGHT for a first-try answer, RIGHT_LATER for a right answer after wrong
     * tries, WRONG for the short red flash, and GIVEN_AWAY for a place the quiz revealed.
     */
    private static final Color RIGHT = new Color(124, 198, 124);
    private static final Color RIGHT_LATER = new Color(243, 210, 107);
    private static final Color WRONG = new Color(232, 126, 126);
    private static final Color GIVEN_AWAY = new Color(233, 161, 106);

    /** How long a wrongly picked region stays red. */
    private static final int WRONG_FLASH_MS = 900;

    /**
     * The number of name buttons in the NAME game. It is also the grid's column count and the
     * fewest askable places a map needs before it offers NAME.
     */
    private static final int CHOICES = 4;

    private final JInternalFrame window;
    private final Apps apps;
    private final MapLibrary library;
    private final Progress progress;
    /**
     * One generator shared by every Quiz and by the shuffling of the name buttons.
     */
    private final Random random = new Random();
    /** The user's language, used for map and place names. */
    private final String language = I18n.language().code();

    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final JPanel mapsCard = new JPanel(new BorderLayout());

    /**
     * The view reports picks and hovers back to this object through picked and hovered.
     */
    private final MapView mapView = new MapView(this);
    private final JLabel prompt = new JLabel(" ", SwingConstants.CENTER);
    private final JLabel counter = new JLabel(" ");
    private final JLabel status = new JLabel(" ");
    private final JPanel choices = new JPanel(new GridLayout(1, CHOICES, 6, 0));
    private final JButton again = new JButton(messages.t("play.again"));

    /**
     * Null while the menu is showing; play sets it, and restart, offerChoices and finish do
     * nothing without it.
     */
    @Nullable
    private MapData map;
    /**
     * EXPLORE until the first play. hovered and picked branch on it, so it must match what the
     * board currently shows.
     */
    private Game game = Game.EXPLORE;
    /**
     * Null in explore mode and on the menu, and a new object on each restart. flashWrong compares
     * this reference to tell whether the round has changed since the flash began.
     */
    @Nullable
    private Quiz quiz;

    public GeographyApp(
            final JInternalFrame window, final Apps apps, final MapLibrary library, final Progress progress) {
        this.window = window;
        this.apps = apps;
        this.library = library;
        this.progress = progress;
        window.setBounds(40, 10, 860, 640);

        // The play card is built only once, while the menu card is rebuilt on every showMaps,
        // which also leaves the menu showing.
        this.content.add(this.mapsCard, CARD_MAPS);
        this.content.add(playCard(), CARD_PLAY);
        window.add(this.content, BorderLayout.CENTER);
        showMaps();
    }

    // --- The maps menu: one row per map, one button per offered game, stars beside them. --------

    private void showMaps() {
        // Clearing both means that F2 and Restart do nothing on the menu, because restart returns
        // when map is null. A pending wrong flash also stops, because its round is no longer the
        // current quiz.
        this.quiz = null;
        this.map = null;

        // The list is built fresh each time so the stars reflect new records immediately.
        this.mapsCard.removeAll();
        this.mapsCard.setBackground(Colors.ButtonFace);

        // Each map is one GridBag row (gridy). Column 0 holds the title, and columns 1 to 4 hold
        // one cell per Game value in enum order.
        JPanel list = new JPanel(new GridBagLayout());
        list.setOpaque(false);
        final GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.insets = new Insets(6, 8, 6, 8);
        c.anchor = GridBagConstraints.WEST;
        for (final MapData each : this.library.maps()) {
            c.gridx = 0;
            JLabel name =
                    new JLabel(each.title(this.language)); // shown once, not repeated per button
            name.setFont(Fonts.uiBold().deriveFont(Fonts.uiBold().getSize2D() + 3f));
            list.add(name, c);
            // Each enum value gets a column even when the map doesn't offer that game, so a given
            // game always sits in the same column.
            for (final Game option : Game.values()) {
                c.gridx++;
                if (offers(each, option))
                    list.add(gameButton(each, option), c);
                else
                    list.add(Box.createHorizontalStrut(1), c); // keeps the rows aligned across columns
            }
            c.gridy++;
        }

        JLabel title = new JLabel(messages.t("maps.title"), SwingConstants.CENTER);
        title.setFont(Fonts.uiBold().deriveFont(Fonts.uiBold().getSize2D() + 6f));
        title.setBorder(BorderFactory.createEmptyBorder(18, 0, 8, 0));
        JPanel centred = new JPanel(new GridBagLayout());
        centred.setOpaque(false);
        centred.add(list); // the wrapper centres the list instead of stretching it

        final JScrollPane scroll = new JScrollPane(centred);
        scroll.getViewport().setBackground(Colors.ButtonFace);
        this.mapsCard.add(title, BorderLayout.NORTH);
        this.mapsCard.add(scroll, BorderLayout.CENTER);
        this.mapsCard.revalidate();
        this.mapsCard.repaint();
        this.cards.show(this.content, CARD_MAPS);
    }

    /**
     * The button text comes from the key "game.<name>", for example "game.find". Quiz games also
     * show a StarsIcon with the stars Progress holds for this map and game.
     */
    private JButton gameButton(final MapData each, final Game option) {
        final JButton button = new JButton(messages.t("game." + key(option)));
        button.setFont(Fonts.ui());
        button.setPreferredSize(new Dimension(136, 58));
        if (option != Game.EXPLORE) {
            // The earned stars sit under the name.
            button.setIcon(new StarsIcon(this.progress.stars(each.id(), option)));
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.TOP);
            button.setIconTextGap(4);
        }
        // The lambda captures this map and this game, so the button always starts exactly that
        // pair.
        button.addActionListener(e -> play(each, option));
        return button;
    }

    /** A round needs names to ask for; a map too small for four choices simply loses that game. */
    private static boolean offers(final MapData each, final Game option) {
        // For example, a map with three askable regions and one city offers EXPLORE and FIND. It
        // does not offer NAME, which needs 4, or CITIES, which needs 2.
        return switch (option) {
            case EXPLORE -> true;
            case FIND -> MapView.askable(each).size() >= 2;
            case NAME -> MapView.askable(each).size() >= CHOICES;
            case CITIES -> each.cities().size() >= 2;
        };
    }

    /**
     * For example, CITIES gives "cities". Locale.ROOT keeps the result the same in every user
     * language, so message keys always match.
     */
    private static String key(final Game option) {
        return option.name().toLowerCase(Locale.ROOT);
    }

    // --- The game board: tools and prompt on top, the map, then the choices and status. --------

    private JPanel playCard() {
        // Called once from the constructor; every round reuses these labels, buttons and the map
        // view.
        this.prompt.setFont(Fonts.uiBold().deriveFont(Fonts.uiBold().getSize2D() + 5f));
        this.counter.setFont(Fonts.ui());
        this.status.setFont(Fonts.ui());

        final JButton back = new JButton(messages.t("play.maps"));
        back.addActionListener(e -> showMaps());

        final JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        left.setOpaque(false);
        left.add(back);
        final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        right.setOpaque(false);
        right.add(this.counter);
        // Each tool button goes through zoomButton, which supplies the shared styling and a
        // tooltip from the given key.
        right.add(zoomButton("\u2212", this.mapView::zoomOut, "view.zoom_out"));
        right.add(zoomButton("+", this.mapView::zoomIn, "view.zoom_in"));
        right.add(zoomButton(messages.t("play.fit"), this.mapView::fit, "view.fit"));

        // Not focusable, so a click leaves keyboard focus where it was.
        for (final JButton button : List.of(back, this.again)) {
            button.setFont(Fonts.ui());
            button.setFocusable(false);
        }
        final JPanel top = new JPanel(new BorderLayout());
        top.setBackground(Colors.ButtonFace);
        top.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
        top.add(left, BorderLayout.WEST);
        top.add(this.prompt, BorderLayout.CENTER);
        top.add(right, BorderLayout.EAST);

        // Again replays the same map and game with a new Quiz.
        this.again.addActionListener(e -> restart());
        this.choices.setOpaque(false);
        final JPanel bottomRow = new JPanel(new BorderLayout(8, 0));
        bottomRow.setOpaque(false);
        bottomRow.add(this.status, BorderLayout.CENTER);
        bottomRow.add(this.again, BorderLayout.EAST);
        final JPanel bottom = new JPanel(new BorderLayout(0, 6));
        bottom.setBackground(Colors.ButtonFace);
        bottom.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        bottom.add(this.choices, BorderLayout.NORTH);
        bottom.add(bottomRow, BorderLayout.SOUTH);

        final JPanel card = new JPanel(new BorderLayout());
        card.add(top, BorderLayout.NORTH);
        card.add(this.mapView, BorderLayout.CENTER);
        card.add(bottom, BorderLayout.SOUTH);
        return card;
    }

    private JButton zoomButton(final String text, final Runnable action, final String tooltipKey) {
        final JButton button = new JButton(text);
        button.setFont(Fonts.uiBold());
        button.setFocusable(false);
        button.setMargin(new Insets(2, 8, 2, 8));
        button.setToolTipText(messages.t(tooltipKey));
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * map and game must be set before restart, which reads both. The map is loaded into the view
     * before the card becomes visible.
     */
    private void play(final MapData chosen, final Game option) {
        this.map = chosen;
        this.game = option;
        this.mapView.show(chosen, this.language);
        this.cards.show(this.content, CARD_PLAY);
        restart();
    }

    /**
     * Reached from play, from the Again button and from the F2 menu item. With no map, it is a
     * no-op.
     */
    private void restart() {
        final MapData playing = this.map;
        if (playing == null)
            return;
        // Drops the previous round's marks and zoom, so a new round never starts on old colours.
        this.mapView.clearMarks();
        this.mapView.fit();
        // What can be picked, and whether cities are shown, depends on the game.
        this.mapView.setPickable(
                this.game == Game.EXPLORE || this.game == Game.FIND,
                this.game == Game.EXPLORE || this.game == Game.CITIES);
        // Cities show in EXPLORE and CITIES, the same games that get the second pick flag. NAME
        // turns both pick flags off, since it is answered with buttons.
        this.mapView.setCitiesVisible(this.game == Game.EXPLORE || this.game == Game.CITIES);
        this.again.setVisible(false);
        this.choices.removeAll();
        // The choice row is visible only in NAME; ask fills it for each question.
        this.choices.setVisible(this.game == Game.NAME);

        // A single space instead of an empty text keeps the label's height, so the board does not
        // jump when a map has no credit.
        final String credit = playing.credit().isEmpty() ? " " : playing.credit();
        this.status.setText(credit);

        // Explore has no quiz; hovered and picked take over the prompt and the labels.
        if (this.game == Game.EXPLORE) {
            this.quiz = null;
            this.counter.setText(" ");
            this.prompt.setText(messages.t("explore.prompt"));
            return;
        }
        // CITIES asks about the map's cities. FIND and NAME ask about MapView.askable(playing),
        // the same list that offers uses.
        this.quiz = new Quiz(
                this.game == Game.CITIES ? playing.cities() : MapView.askable(playing),
                this.random);
        ask();
    }

    /**
     * Poses the quiz's current place, or calls finish when there is no quiz or no current place
     * left.
     */
    private void ask() {
        final Quiz round = this.quiz;
        final Place asked = round == null ? null : round.current();
        if (round == null || asked == null) {
            finish();
            return;
        }
        // For example, "3 of 12", built from round.asked() and round.total().
        this.counter.setText(messages.t("play.counter", round.asked(), round.total()));
        if (this.game == Game.NAME) {
            this.prompt.setText(messages.t("name.prompt"));
            // NAME highlights the asked place and asks for its name. FIND and CITIES name the
            // place and expect a click on the map.
            this.mapView.light(asked);
            offerChoices(asked);
        } else {
            this.prompt.setText(messages.t("find.prompt", asked.name(this.language)));
        }
    }

    /**
     * Builds up to CHOICES buttons: the asked place plus random others. With 10 askable places,
     * removing the asked one leaves 9; after the shuffle the first 3 are kept, the asked one is
     * added, making 4, and a second shuffle mixes them.
     */
    private void offerChoices(final Place asked) {
        final MapData playing = this.map;
        if (playing == null)
            return;
        final List<Place> others = new ArrayList<>(MapView.askable(playing));
        others.remove(asked);
        Collections.shuffle(others, this.random);
        // Math.min allows fewer than three distractors, which gives fewer buttons.
        final List<Place> offered = new ArrayList<>(others.subList(0, Math.min(CHOICES - 1, others.size())));
        offered.add(asked);
        // Without this second shuffle, the right answer would always be the last button.
        Collections.shuffle(offered, this.random);

        this.choices.removeAll();
        for (final Place option : offered) {
            final JButton button = new JButton(option.name(this.language));
            button.setFont(Fonts.ui().deriveFont(Font.BOLD));
            button.setFocusable(false);
            button.addActionListener(
                    e -> {
                        // Disabled before grading, so a wrong name cannot be picked twice. ask
                        // rebuilds the row for the next question.
                        button.setEnabled(false);
                        answer(option);
                    });
            this.choices.add(button);
        }
        this.choices.revalidate();
        this.choices.repaint();
    }

    @Override
    public void picked(final @Nullable Place place) {
        // A null pick, meaning the click hit no place, is ignored.
        if (place == null)
            return;
        if (this.game == Game.EXPLORE) {
            // In explore, a click only labels the place and plays a click sound; nothing is
            // graded.
            this.mapView.label(place, true);
            Sounds.play("click");
            return;
        }
        if (this.game != Game.NAME)
            answer(place); // the name game is answered with the choice buttons
    }

    @Override
    public void hovered(final @Nullable Place place) {
        // Only explore uses hovering: the prompt shows the hovered place's name and goes back to
        // the explore text when the pointer leaves.
        if (this.game == Game.EXPLORE)
            this.prompt.setText(place == null ? messages.t("explore.prompt") : place.name(this.language));
    }

    /**
     * Grades one pick against the current question. It is ignored after finish, when current() is
     * null, and in explore, when quiz is null.
     */
    private void answer(final Place picked) {
        final Quiz round = this.quiz;
        final Place asked = round == null ? null : round.current();
        if (round == null || asked == null)
            return;
        final Quiz.Outcome outcome = round.answer(picked);
        // A null outcome means the question is still open; the status shows the wrong pick and
        // round.triesLeft().
        if (outcome == null) {
            Sounds.play("chord");
            this.status.setText(
                    this.game == Game.NAME
                            ? messages.t("answer.wrong_name", round.triesLeft())
                            : messages.t("answer.wrong", picked.name(this.language), round.triesLeft()));
            // Only map picks flash, and only places with no outcome yet, so a click on an already
            // marked place does not paint red over its mark.
            if (this.game != Game.NAME && round.outcomeOf(picked) == null)
                flashWrong(picked);
            return;
        }
        // The NAME highlight is cleared before the asked place gets its outcome colour.
        this.mapView.light(null);
        switch (outcome) {
            case FIRST_TRY -> {
                Sounds.play("ding");
                this.mapView.mark(asked, RIGHT);
                this.status.setText(messages.t("answer.right", asked.name(this.language)));
            }
            case LATER -> {
                Sounds.play("ding");
                this.mapView.mark(asked, RIGHT_LATER);
                this.status.setText(messages.t("answer.right", asked.name(this.language)));
            }
            case GIVEN_AWAY -> {
                Sounds.play("chord");
                this.mapView.mark(asked, GIVEN_AWAY);
                this.status.setText(messages.t("answer.given_away", asked.name(this.language)));
            }
            default -> {}
        }
        // Moves on to the next question; once none is left, ask calls finish.
        ask();
    }

    /** Tints a wrong pick briefly, unless it has been graded in the meantime. */
    private void flashWrong(final Place picked) {
        // The red tint is applied at once, and the timer takes it off later.
        this.mapView.tint(picked, WRONG);
        final Quiz round = this.quiz; // a restart or an answer in the meantime owns the colours
        final Timer timer =
                this.apps.timer(
                        WRONG_FLASH_MS,
                        e -> {
                            // The tint is cleared only if the same round is still running and the
                            // place is still ungraded. Otherwise restart or mark now owns its
                            // colour, and clearing it would erase that.
                            if (round != null && round == this.quiz && round.outcomeOf(picked) == null)
                                this.mapView.tint(picked, null);
                        });
        // Fires once only.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Ends a quiz round: the stars are recorded for this map and game, the score appears, and the
     * Again button shows.
     */
    private void finish() {
        final Quiz round = this.quiz;
        final MapData playing = this.map;
        if (round == null || playing == null)
            return;
        final int stars = round.stars();
        this.progress.record(playing.id(), this.game, stars);
        this.choices.removeAll();
        this.choices.setVisible(false);
        this.counter.setText(" ");
        this.prompt.setText(messages.t("finish.prompt", round.score(), round.total()));
        // One message per star count, for example "finish.stars.2".
        this.status.setText(messages.t("finish.stars." + stars));
        this.again.setVisible(true);
        // A full three stars plays a different sound.
        Sounds.play(stars == 3 ? "tada" : "ding");
    }

    // --- Menus --------------------------------------------------------------------------------

    public List<AppMenu> menus() {
        // Two menus, Game and View, with keyboard accelerators. Maps goes through showMaps and
        // Restart through restart, so both follow the same rules as the on-screen buttons.
        return List.of(
                AppMenu.of(
                        messages.t("menu.game"),
                        AppMenu.item(messages.t("menu.maps"), "control L", this::showMaps),
                        AppMenu.item(messages.t("menu.restart"), "F2", this::restart),
                        AppMenu.separator(),
                        AppMenu.item(messages.t("menu.exit"), this.window::dispose)),
                AppMenu.of(
                        messages.t("menu.view"),
                        AppMenu.item(messages.t("view.zoom_in"), "control EQUALS", this.mapView::zoomIn),
                        AppMenu.item(messages.t("view.zoom_out"), "control MINUS", this.mapView::zoomOut),
                        AppMenu.item(messages.t("view.fit"), "control 0", this.mapView::fit)));
    }
}
