/*
 * Drives each chapter's board directly, without the app window, through the calls that the mouse,
 * keys and control buttons turn into: pressed, dragged, released, typed, beat and the controls
 * list. Points are board coordinates built with the at helper. Outcomes are read back from the
 * card title and text and from each board's own model (picked, circulation, game, quiz, current).
 * The quiz is given a seeded Random so its question order repeats from run to run.
 */
package org.renriria.nogaos.experimental.app.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.util.Random;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/** The five chapters' boards, driven as the reader drives them. */
class BoardsTest {

    private static Point2D at(double x, double y) {
        return new Point2D.Double(x, y);
    }

    @Test
    void dropShowsThePartPressedOrPicked() {
        DropBoard drop = new DropBoard();
        ((AbstractButton) drop.controls().get(2)).doClick();
        assertEquals("Platelets", drop.cardTitle());
        // (340, 206) lies on a white cell and (480, 236) on plasma; each press both picks the part
        // and shows its card.
        drop.pressed(at(340, 206));
        assertEquals(Part.WHITE_CELL, drop.picked());
        drop.pressed(at(480, 236));
        assertEquals(Part.PLASMA, drop.picked());
        assertEquals("Plasma", drop.cardTitle());
        // Outside the glass nothing is picked.
        drop.pressed(at(10, 10));
        assertEquals(Part.PLASMA, drop.picked());
        // Asked directly, partAt finds no part 170 below y 176.
        assertNull(Drop.partAt(380, 176 + 170, 0));
    }

    @Test
    void journeyBeatsAndShowsTheTwelfthBeatCard() {
        JourneyBoard journey = new JourneyBoard();
        ((AbstractButton) journey.controls().get(0)).doClick();
        journey.typed(' ');
        journey.typed('\n');
        journey.typed('x');
        journey.pressed(at(392 + 30, 190));
        assertEquals(4, journey.circulation().beats());
        assertEquals("The heart", journey.cardTitle());
        // Direct beats 5 to 12 follow; the twelfth shows Feel yours and the thirteenth goes back
        // to The heart.
        for (int i = 4; i < 12; i++) {
            journey.beat();
        }
        assertEquals("Feel yours", journey.cardTitle());
        journey.beat();
        assertEquals("The heart", journey.cardTitle());
        journey.leave();
    }

    @Test
    void journeyPressesShowVesselLungsAndBodyCards() {
        JourneyBoard journey = new JourneyBoard();
        // Presses on the vessel, the lungs and the body each switch the card. A press on empty
        // space keeps the last one.
        journey.pressed(at(404, 120));
        assertEquals("Arteries", journey.cardTitle());
        journey.pressed(at(425, 200));
        assertEquals("The lungs", journey.cardTitle());
        journey.pressed(at(480, 200));
        assertEquals("The body", journey.cardTitle());
        journey.pressed(at(10, 10));
        assertEquals("The body", journey.cardTitle());
    }

    @Test
    void cutIsPluggedByDragsAndClicksAndStartsAgain() {
        CutBoard cut = new CutBoard();
        // Platelet 0 is dragged from its home onto spot 0. The card then reports 6 spots left,
        // which matches the seven spots the restart below shows.
        Point2D home = CutGame.HOMES.get(0);
        Point2D spot = CutGame.SPOTS.get(0);
        cut.pressed(home);
        cut.dragged(at(300, 250));
        cut.released(spot);
        assertEquals("The platelet sticks to the cut. Spots left: 6.", cut.cardText());
        // A drop far from every spot leaves the platelet at home.
        cut.pressed(CutGame.HOMES.get(1));
        cut.released(at(600, 60));
        assertFalse(cut.game().isPlaced(1));
        // For platelets 1 to 6, a press and release at the home followed by a press on the
        // matching spot places the platelet, as a drag does.
        for (int i = 1; i < CutGame.SPOTS.size(); i++) {
            cut.pressed(CutGame.HOMES.get(i));
            cut.released(CutGame.HOMES.get(i));
            cut.pressed(CutGame.SPOTS.get(i));
        }
        assertTrue(cut.game().isPlugged());
        assertEquals("The cut is plugged", cut.cardTitle());
        // HOMES has at least nine entries, more than the seven spots. Once the cut is plugged,
        // platelet 8 cannot go on the taken spot 0.
        cut.pressed(CutGame.HOMES.get(8));
        cut.released(spot);
        assertFalse(cut.game().isPlaced(8));

        ((AbstractButton) cut.controls().get(0)).doClick();
        assertEquals(7, cut.game().left());
        assertEquals("A cut", cut.cardTitle());
    }

    @Test
    void cutGameRefusesTakenSpotsAndPlacedPlatelets() {
        CutGame game = new CutGame();
        // After platelet 0 takes spot 3, a second platelet cannot use spot 3, and platelet 0
        // cannot move to spot 4.
        assertTrue(game.place(0, 3));
        assertFalse(game.place(1, 3));
        assertFalse(game.place(0, 4));
        assertFalse(game.place(9, 4));
        // A point 40 below spot 3 counts as near no free spot, and the placed platelet 0 is no
        // longer found at its home.
        assertEquals(-1, game.freeSpotNear(CutGame.SPOTS.get(3).getX(), CutGame.SPOTS.get(3).getY() + 40));
        assertEquals(-1, game.plateletAt(CutGame.HOMES.get(0).getX(), CutGame.HOMES.get(0).getY()));
    }

    @Test
    void quizScoresFirstTriesAndStartsAgain() {
        // Next stays disabled until each question is answered. The digit key '1' plus the answer's
        // index picks it by number. A pick after answering changes nothing, and space moves on
        // except after the last question.
        QuizBoard board = new QuizBoard(new Random(7));
        Quiz quiz = board.quiz();
        AbstractButton next = (AbstractButton) board.controls().get(0);
        for (int q = 0; q < quiz.size(); q++) {
            assertFalse(next.isEnabled());
            Picture answer = quiz.question().answer();
            // Questions 0, 2 and 4 get the same wrong picture twice before the right one, so the
            // first-try score comes out as 3 of 6.
            if (q % 2 == 0) {
                Picture wrong = quiz.options().stream().filter(p -> p != answer).findFirst().orElseThrow();
                board.pick(wrong);
                assertEquals("Not that one. Try again!", board.cardText());
                board.pick(wrong);
            }
            board.typed((char) ('1' + quiz.options().indexOf(answer)));
            assertTrue(quiz.isAnswered() && next.isEnabled());
            board.pick(quiz.options().get(0));
            if (q < quiz.size() - 1) {
                board.typed(' ');
            }
        }
        assertEquals("Well done", board.cardTitle());
        assertTrue(board.cardText().endsWith("You got 3 of 6 right on the first try."));
        assertEquals("Play again", next.getText());
        // Play again resets the quiz to question 1 with no first tries, and the button reads Next
        // again.
        next.doClick();
        assertEquals(1, quiz.number());
        assertEquals(0, quiz.firstTry());
        assertEquals("Next", next.getText());
    }

    @Test
    void factsTurnAndWrapRound() {
        FactsBoard facts = new FactsBoard();
        String first = facts.cardText();
        // The press and the space key each turn one fact, while 'q' does nothing, so the board
        // goes 0, 1, 2.
        facts.pressed(at(0, 0));
        facts.typed(' ');
        facts.typed('q');
        assertEquals(2, facts.current());
        // Starting from 2, size − 2 clicks reach size, which wraps round to 0 and the first text.
        for (int i = 2; i < Facts.ALL.size(); i++) {
            ((AbstractButton) facts.controls().get(0)).doClick();
        }
        assertEquals(0, facts.current());
        assertEquals(first, facts.cardText());
    }
}
