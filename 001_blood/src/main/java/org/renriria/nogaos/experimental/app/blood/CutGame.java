package org.renriria.nogaos.experimental.app.blood;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;

/**
 * The cut and the platelets for the clotting board. A placed platelet sits
 * on a spot of the cut; an unplaced one sits at its home. The cut is
 * plugged once every spot of it is filled.
 */
public final class CutGame {

    /** How close to a free spot of the cut a platelet must come to stick there. */
    public static final double SNAP = 36;

    /** How close to a platelet's home a press must be to pick it up. */
    public static final double GRAB = 24;

    /** The cut, running across the piece of skin. */
    public static final List<Point2D> SPOTS = List.of(
            p(232, 160), p(274, 148), p(316, 166), p(358, 150), p(400, 168), p(442, 152), p(484, 164));

    /** Where the unused platelets sit. */
    public static final List<Point2D> HOMES = List.of(
            p(150, 300), p(205, 292), p(260, 304), p(315, 294), p(370, 306), p(425, 292), p(480, 302),
            p(535, 294), p(590, 304));

    /**
     * Every element of spotOf is NOWHERE or a valid spot index. Because place refuses filled
     * spots, no spot ever holds two platelets.
     */
    private static final int NOWHERE = -1;

    // spotOf[platelet] == the cut spot it is stuck to, or NOWHERE.
    private final int[] spotOf = new int[HOMES.size()];

    public CutGame() {
        reset();
    }

    public void reset() {
        Arrays.fill(spotOf, NOWHERE);
    }

    public int spotOf(final int platelet) {
        return spotOf[platelet];
    }

    public boolean isPlaced(final int platelet) {
        return spotOf[platelet] != NOWHERE;
    }

    public boolean isFilled(final int spot) {
        for (final int taken : spotOf) {
            if (taken == spot) {
                return true;
            }
        }
        return false;
    }

    /** Which unplaced platelet covers the point, in the drawing's coordinates. */
    public int plateletAt(final double x, final double y) {
        int best = NOWHERE;
        // Only homes within GRAB = 24 count. Homes lie about 55 apart, so two homes never both
        // qualify.
        double bestDistance = GRAB;
        for (int i = 0; i < HOMES.size(); i++) {
            final double distance = HOMES.get(i).distance(x, y);
            if (!isPlaced(i) && distance <= bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The closest unfilled spot of the cut, if any is within the snap. */
    public int freeSpotNear(final double x, final double y) {
        int best = NOWHERE;
        // Spots lie about 43 apart, so with SNAP = 36 a point can be in reach of two spots. The
        // nearer one wins, and the later one on a tie.
        double bestDistance = SNAP;
        for (int i = 0; i < SPOTS.size(); i++) {
            final double distance = SPOTS.get(i).distance(x, y);
            if (!isFilled(i) && distance <= bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * True if the platelet ends up stuck to the spot, false if it cannot be
     * stuck there. Sticking fewer than seven still leaves the cut open.
     */
    public boolean place(final int platelet, final int spot) {
        // Out-of-range indices return false rather than throwing, as do an already placed platelet
        // and a filled spot.
        if (platelet < 0 || platelet >= spotOf.length || spot < 0 || spot >= SPOTS.size()
                || isPlaced(platelet) || isFilled(spot)) {
            return false;
        }
        spotOf[platelet] = spot;
        return true;
    }

    public int filled() {
        // This counts placed platelets. Since each spot holds at most one, this equals the number
        // of filled spots.
        int filled = 0;
        for (final int spot : spotOf) {
            if (spot != NOWHERE) {
                filled++;
            }
        }
        return filled;
    }

    public int left() {
        // This goes from 7 down to 0.
        return SPOTS.size() - filled();
    }

    public boolean isPlugged() {
        return left() == 0;
    }

    private static Point2D p(final double x, final double y) {
        return new Point2D.Double(x, y);
    }

}
