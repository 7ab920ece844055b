package org.renriria.nogaos.experimental.app.trig;

/**
 * A turn in whole degrees, kept between a smallest and a largest value: the one number a picture and a slider both
 * read and write.
 */
public final class Dial {

    private final int min;
    private final int max;
    private final int bigStep;

    private int value;

    /**
     * @param min the smallest turn, in degrees.
     * @param max the largest turn, in degrees.
     * @param value the turn it starts at.
     * @param bigStep how far a SHIFT + arrow moves it, in degrees.
     */
    public Dial(final int min, final int max, final int value, final int bigStep) {
        this.min = min;
        this.max = max;
        this.bigStep = bigStep;
        // A starting value outside the range is pulled in too.
        this.value = clamp(value);
    }

    /** @return the current turn, in degrees. */
    public int value() {
        return value;
    }

    /** @return the smallest turn the dial allows. */
    public int min() {
        return min;
    }

    /** @return the largest turn the dial allows. */
    public int max() {
        return max;
    }

    /**
     * Turn to a value, rounded to whole degrees and kept within range.
     *
     * @param degrees the new turn.
     */
    public void set(final double degrees) {
        // Math.round rounds halves up, so 44.5 becomes 45.
        value = clamp((int) Math.round(degrees));
    }

    /**
     * Follow a pointer that only reports its angle modulo a full turn.
     *
     * <p>Of the angle given and the two shifted a whole turn each way, the one nearest the current turn is taken, so
     * the arm keeps going the way it was already turned instead of jumping at the point where the reported angle wraps.
     *
     * @param angle where the pointer is, in degrees.
     */
    public void follow(final double angle) {
        // With the dial at 350 and the pointer at 5, the candidates are 5, -355 and 365. 365 is
        // nearest, and on a 0 to 360 dial it clamps to 360 instead of jumping back to 5.
        double best = angle;
        for (int turn = -1; turn <= 1; turn += 2) {
            double candidate = angle + turn * 360.0;
            // The comparison is strict, so a tie keeps the angle as given.
            if (Math.abs(candidate - value) < Math.abs(best - value)) {
                best = candidate;
            }
        }
        set(best);
    }

    /**
     * Take it a step round, the keys' way.
     *
     * @param forward towards the largest turn, or towards the smallest.
     * @param big whether SHIFT is held.
     */
    public void step(final boolean forward, final boolean big) {
        int n = big ? bigStep : 1;
        // At either end a step in that direction leaves the value unchanged.
        value = clamp(value + (forward ? n : -n));
    }

    private int clamp(final int degrees) {
        return Math.max(min, Math.min(max, degrees));
    }
}
