/*
 * Puts a `Quiz` on screen as three picture cards under a row of progress dots. Number keys and
 * clicks on a card both go through `pick`, which asks the quiz for an outcome and plays a sound.
 * It then updates the card text and enables the next button once the answer is right. `results`
 * keeps one entry per answered question, in question order, and colours the dots. After the last
 * answer the button reads "again", and `next` then restarts both the quiz and `results`.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Sounds;
import org.renriria.nogaos.api.i18n.Messages;

/** The question part of the app: a question on screen, three pictures to choose from. */
public final class QuizBoard extends Board {

    private static final Messages messages = Messages.of(QuizBoard.class);

    private static final double CARD_WIDTH = 210;
    private static final double CARD_HEIGHT = 270;
    private static final double CARD_TOP = 58;
    private static final double CARD_GAP = 24;

    private static final Color CARD = Color.WHITE;
    private static final Color CARD_EDGE = new Color(0xD8C4BE);
    private static final Color RIGHT = new Color(0x2E9D4A);
    private static final Color LATER = new Color(0xF2A12C);
    private static final Color TO_COME = new Color(0xE0D2CD);
    private static final Color VEIL = new Color(255, 255, 255, 170);

    private final Quiz quiz;
    private final JButton next;
    /**
     * `true` when the question at that index was solved on the first try; `paintProgress` reads
     * the list by index, and only `next` clears it on restart.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final Font labelFont = Fonts.uiBold().deriveFont(22.0f);

    public QuizBoard(final Random random) {
        quiz = new Quiz(Quiz.QUESTIONS, random);
        next = button(messages.t("quiz.next"), this::next);
        ask();
    }

    @Override
    public List<JComponent> controls() {
        return List.of(next);
    }

    public Quiz quiz() {
        return quiz;
    }

    private void ask() {
        // Resets the label because finishing the quiz changes it to the restart text.
        next.setText(messages.t("quiz.next"));
        next.setEnabled(false);
        setCard(question(), messages.t("quiz.tap"));
        repaint();
    }

    private String question() {
        return messages.t("quiz." + quiz.question().key() + ".question");
    }

    public void pick(final Picture picture) {
        switch (quiz.pick(picture)) {
            case RIGHT -> {
                // The quiz has not moved on yet, so its tried set still holds this question's
                // wrong picks; no wrong picks means a first-try answer.
                results.add(!anyTried());
                // `isFinished` is already true here after the last question, because the quiz
                // marked it answered inside `pick`.
                Sounds.play(quiz.isFinished() ? "tada" : "ding");
                String why = messages.t("quiz." + quiz.question().key() + ".right");
                if (quiz.isFinished()) {
                    setCard(messages.t("quiz.done.title"),
                            why + " " + messages.t("quiz.done.text", quiz.firstTry(), quiz.size()));
                    next.setText(messages.t("quiz.again"));
                } else {
                    setCard(question(), why);
                }
                next.setEnabled(true);
                repaint();
            }
            case WRONG -> {
                Sounds.play("chord");
                setCard(question(), messages.t("quiz.wrong"));
                repaint();
            }
            default -> {
            }
        }
    }

    private boolean anyTried() {
        for (Picture option : quiz.options()) if (quiz.isTried(option)) return true;
        return false;
    }

    public void next() {
        // After the last answer the button restarts; otherwise `quiz.next()` returns false while
        // the question is unanswered, and the screen stays as it is.
        if (quiz.isFinished()) {
            quiz.restart();
            results.clear();
            ask();
        } else if (quiz.next()) {
            ask();
        }
    }

    // Number keys pick an option; Enter or space moves on once the button is enabled.
    @Override
    protected void typed(final char key) {
        // Digits map to option indexes: '1' gives 0 and '3' gives 2, while '0' gives -1 and fails
        // the range check.
        int index = key - '1';
        if (index >= 0 && index < quiz.options().size()) pick(quiz.options().get(index));
        else if ((key == '\n' || key == ' ') && next.isEnabled()) next();
    }

    @Override
    protected void pressed(final Point2D p) {
        // The first card that contains the point takes the pick; points outside every card do
        // nothing.
        for (int i = 0; i < quiz.options().size(); i++) {
            if (card(i).contains(p)) {
                pick(quiz.options().get(i));
                return;
            }
        }
    }

    private static RoundRectangle2D card(final int index) {
        // Three equal cards fill the width, less a 41-unit margin on each side and two 24-unit
        // gaps; card i starts at 41 + i × (width + 24).
        double width = (WIDTH - 2 * 41 - 2 * CARD_GAP) / 3;
        return new RoundRectangle2D.Double(41 + index * (width + CARD_GAP), CARD_TOP, width, CARD_HEIGHT, 24, 24);
    }

    @Override
    protected void paintPicture(final Graphics2D g) {
        paintProgress(g);
        for (int i = 0; i < quiz.options().size(); i++) {
            Picture option = quiz.options().get(i);
            RoundRectangle2D card = card(i);
            g.setColor(CARD);
            g.fill(card);
            // The green, thicker edge appears only on the correct card, and only after it has been
            // picked.
            boolean right = quiz.isAnswered() && option == quiz.question().answer();
            g.setColor(right ? RIGHT : CARD_EDGE);
            g.setStroke(new BasicStroke(right ? 6f : 2f));
            g.draw(card);
            double x = card.getCenterX();
            option.paint(g, x, card.getY() + 106, 130);
            g.setColor(INK);
            drawCentred(g, messages.t(option.labelKey()), labelFont, x, card.getY() + 214, 190);
            g.setFont(labelFont);
            g.setColor(TITLE_INK);
            g.drawString(Integer.toString(i + 1), (float) (card.getX() + 14), (float) (card.getY() + 30));
            // The veil is painted last, so it fades the picture, label and number of each wrong
            // pick.
            if (quiz.isTried(option)) {
                g.setColor(VEIL);
                g.fill(card);
            }
        }
    }

    private void paintProgress(final Graphics2D g) {
        double size = 22;
        double gap = 12;
        // Centres the dot row: six questions at size 22 with 12 between them make 6 × 22 + 5 × 12
        // = 192 units, so the row starts at (WIDTH − 192) / 2.
        double left = (WIDTH - quiz.size() * size - (quiz.size() - 1) * gap) / 2;
        for (int i = 0; i < quiz.size(); i++) {
            Ellipse2D dot = new Ellipse2D.Double(left + i * (size + gap), 18, size, size);
            // Answered dots are green for a first try and orange otherwise; the rest are pale, and
            // the current question's dot also gets a dark outline.
            if (i < results.size()) {
                g.setColor(results.get(i) ? RIGHT : LATER);
                g.fill(dot);
            } else {
                g.setColor(TO_COME);
                g.fill(dot);
                if (i == quiz.number() - 1) {
                    g.setColor(TITLE_INK);
                    g.setStroke(new BasicStroke(3f));
                    g.draw(dot);
                }
            }
        }
    }
}
