/*
 * Runs one pass through a fixed, copied list of questions, showing the answer and two wrong
 * pictures in shuffled order. For the question on screen, `ask` resets the set of wrong picks, the
 * answered flag and the option order. `pick` reports each choice and counts questions solved with
 * no wrong pick before the right one. Callers `pick` until they get `RIGHT`, then call `next`;
 * after the last question, `restart` starts over.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** One round of the learn-the-parts questions. */
public final class Quiz {

    /**
     * `IGNORED` means the pick changed nothing.
     */
    public enum Outcome {
        RIGHT, WRONG, IGNORED
    }

    /** A question with its right answer and two wrong pictures to choose from. */
    public record Question(String key, Picture answer, Picture other, Picture another) {
        public List<Picture> options() {
            // The answer always comes first here; `ask` shuffles a copy before anything is shown.
            return List.of(answer, other, another);
        }
    }

    public static final List<Question> QUESTIONS = List.of(
            new Question("oxygen", Picture.RED_CELL, Picture.WHITE_CELL, Picture.PLATELET),
            new Question("germs", Picture.WHITE_CELL, Picture.RED_CELL, Picture.PLATELET),
            new Question("cut", Picture.PLATELET, Picture.WHITE_CELL, Picture.PLASMA),
            new Question("pump", Picture.HEART, Picture.LUNGS, Picture.RED_CELL),
            new Question("air", Picture.LUNGS, Picture.HEART, Picture.PLASMA),
            new Question("water", Picture.PLASMA, Picture.RED_CELL, Picture.PLATELET));

    private final List<Question> questions;
    private final Random random;
    /**
     * Wrong pictures already picked for the current question; it holds only options and is cleared
     * by `ask`.
     */
    private final Set<Picture> tried = EnumSet.noneOf(Picture.class);
    private List<Picture> options = List.of();
    private int current;
    private int firstTry;
    private boolean answered;

    public Quiz(final List<Question> questions, final Random random) {
        if (questions.isEmpty()) throw new IllegalArgumentException("A quiz needs questions");
        // Copying keeps later changes to the caller's list out of the quiz.
        this.questions = List.copyOf(questions);
        this.random = random;
        // Restarting here fills `options` before any caller can read it.
        restart();
    }

    public void restart() {
        current = 0;
        firstTry = 0;
        ask();
    }

    private void ask() {
        tried.clear();
        answered = false;
        List<Picture> shown = new ArrayList<>(question().options());
        // The order comes from the injected `Random`, so a seeded one repeats the same layouts.
        Collections.shuffle(shown, random);
        options = List.copyOf(shown);
    }

    public Question question() {
        return questions.get(current);
    }

    public List<Picture> options() {
        return options;
    }

    /** The 1-based number of the question on screen. */
    public int number() {
        return current + 1;
    }

    public int size() {
        return questions.size();
    }

    /** Questions answered correctly on the first try. */
    public int firstTry() {
        return firstTry;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isTried(final Picture picture) {
        return tried.contains(picture);
    }

    public boolean isLast() {
        return current == questions.size() - 1;
    }

    public boolean isFinished() {
        return isLast() && answered;
    }

    public Outcome pick(final Picture picture) {
        // Ignores a pick when the question is already answered, when the picture was already tried
        // or when it is not one of the shown options.
        if (answered || tried.contains(picture) || !options.contains(picture)) return Outcome.IGNORED;
        if (picture == question().answer()) {
            // An empty `tried` means no wrong pick came first, so this one counts toward
            // `firstTry`.
            if (tried.isEmpty()) firstTry++;
            answered = true;
            return Outcome.RIGHT;
        }
        tried.add(picture);
        return Outcome.WRONG;
    }

    /** Advances to the next question; {@code false} when there are none left to show. */
    public boolean next() {
        // Does nothing until the current question is answered, and never moves past the last
        // question; `restart` is the only way on from there.
        if (!answered || isLast()) return false;
        current++;
        ask();
        return true;
    }
}
