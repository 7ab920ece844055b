package org.renriria.nogaos.experimental.app.bricks;

/**
 * One brick in grid cell coordinates: corner at {@code x,y}, layer {@code z} above the plate surface,
 * size {@code w} studs along x and {@code d} along y in a single layer.
 */
public record Brick(int x, int y, int z, int w, int d, BrickColor color) {

    /**
     * Half-open on both axes: a brick at x=1 with w=6 covers cells 1 to 6, not 7.
     */
    public boolean covers(final int cx, final int cy) {
        return cx >= x && cx < x + w && cy >= y && cy < y + d;
    }

    /** Whether {@code other} occupies exactly this footprint and layer, whatever its colour. */
    public boolean sameFootprint(final Brick other) {
        return x == other.x && y == other.y && z == other.z && w == other.w && d == other.d;
    }

    /**
     * Only bricks in the same layer can overlap, and the strict comparisons mean bricks that
     * merely touch along an edge do not overlap.
     */
    public boolean overlaps(final Brick other) {
        return z == other.z
                && x < other.x + other.w
                && other.x < x + w
                && y < other.y + other.d
                && other.y < y + d;
    }

    /** This brick lying sideways: footprint turned by 90 degrees, position and layer kept. */
    public Brick turned() {
        return new Brick(x, y, z, d, w, color);
    }

    /** The same size and rotation, moved so its corner sits at cell {@code (x, y)} in layer {@code z}. */
    public Brick at(final int x, final int y, final int z) {
        return new Brick(x, y, z, w, d, color);
    }
}
