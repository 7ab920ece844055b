package org.renriria.nogaos.experimental.app.geography;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jspecify.annotations.Nullable;

public final class Quiz {

    public static final int TRIES = 3;   // misses before a region is given away
    public static final int MAX_QUESTIONS = 15;

    /** How a question ended. */
    public enum Outcome { FIRST_TRY, LATER, GIVEN_AWAY }

    private final List<Place> questions;
    private final Map<Place, Outcome> settled = new LinkedHashMap<>();
    private int index;
    private int misses;

    public Quiz(final List<Place> candidates, final Random random) {
        final List<Place> shuffled = new ArrayList<>(candidates);
        Collections.shuffle(shuffled, random);
        // Without repeats unless candidates has them. If a place recurs, it keeps only its last
        // outcome.
        this.questions = List.copyOf(shuffled.subList(
            0, Math.min(MAX_QUESTIONS, shuffled.size())));
    }

    /** The region the kid is supposed to point at, or null when the quiz is over. */
    public @Nullable Place current() {
        return index < questions.size() ? questions.get(index) : null;
    }

    /**
     * The kid picked something; report what came of it.
     *
     * @return the outcome once the question is settled, or null when
     *     they may keep trying.
     */
    public @Nullable Outcome answer(final @Nullable Place picked) {
        final @Nullable Place asked = current();
        if (asked == null) {
            return null;
        }
        if (asked.equals(picked)) {
            return settle(asked, misses == 0 ? Outcome.FIRST_TRY : Outcome.LATER);
        }
        misses++;
        // A null pick counts as a miss, and the third miss settles the question.
        return misses >= TRIES ? settle(asked, Outcome.GIVEN_AWAY) : null;
    }

    private Outcome settle(final Place asked, final Outcome outcome) {
        settled.put(asked, outcome);
        index++;
        misses = 0;
        return outcome;
    }

    public boolean finished() {
        return index >= questions.size();
    }

    public int total() {
        return questions.size();
    }

    /** 1-based number of the question currently shown. */
    public int asked() {
        // Clamped so that after the last question it still reads 15 of 15, not 16.
        return Math.min(index + 1, questions.size());
    }

    public int triesLeft() {
        return TRIES - misses;
    }

    public int score() {
        int count = 0;
        for (final Outcome outcome : settled.values()) {
            if (outcome == Outcome.FIRST_TRY) {
                count++;
            }
        }
        return count;
    }

    public @Nullable Outcome outcomeOf(final Place place) {
        return settled.get(place);
    }

    /** 0..3 stars for the score, by fraction of all questions. */
    public int stars() {
        final int score = score();
        final int total = total();
        if (total == 0) {
            return 0;
        }
        if (score >= total) {
            return 3;
        }
        // Integer form of "at least 80%", avoiding fractions: with 15 questions, 12 right gives
        // 120 >= 120, so 2 stars.
        if (score * 10 >= total * 8) {
            return 2;
        }
        // At least half: 8 of 15 gives 16 >= 15 for 1 star, while 7 gives 14 and no star.
        return score * 2 >= total ? 1 : 0;
    }
}
