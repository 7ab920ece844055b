package org.renriria.nogaos.experimental.app.space;

/**
 * An integer value within {@code [min, max]} that lands on a grid of {@code snapStep} and can be
 * stepped by {@code snapStep} or {@code bigStep}.
 */
public final class Dial {

    private final int min;
    private final int max;
    private final int snapStep;
    private final int bigStep;
    private int value;

    public Dial(final int min, final int max, final int value, final int snapStep, final int bigStep) {
        this.min = min;
        this.max = max;
        this.snapStep = snapStep;
        this.bigStep = bigStep;
        this.value = clamp(value);
    }

    public int value() {
        return value;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    /** Rounds a continuous input onto the grid. */
    public void set(final double target) {
        // Halves round up: with a step of 5, 12.4 gives 10 and 12.5 gives 15. The clamp comes
        // after snapping, so a bound that is off the grid can leave the value off it.
        value = clamp((int) (Math.round(target / snapStep) * snapStep));
    }

    /** One notch; with {@code big} the larger step. */
    public void step(final boolean forward, final boolean big) {
        // The size must be nonzero; floorDiv throws on zero.
        int size = big ? bigStep : snapStep;
        // Moves to the next multiple of size strictly beyond the current value in that direction.
        int next =
                forward
                        ? Math.floorDiv(value, size) * size + size
                        : -Math.floorDiv(-value, size) * size - size;
        value = clamp(next);
    }

    private int clamp(final int target) {
        return Math.max(min, Math.min(max, target));
    }
}
