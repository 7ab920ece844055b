package org.renriria.nogaos.experimental.app.bricks;

import java.util.List;

/**
 * One thing to build: a plate size and the pieces in the order a booklet shows them.
 */
public record BuildSet(String key, int plate, List<Brick> steps) {

    /** The house: three layers of walls, a stepped grey roof and an orange brick on top. */
    public static BuildSet house() {
        BrickColor r = BrickColor.RED;
        BrickColor y = BrickColor.YELLOW;
        BrickColor g = BrickColor.GRAY;
        // Bricks are listed layer by layer from 0 to 6, so each one settles on the layer it names.
        // Layers 0 and 1 leave cells 3 and 4 at y 1 open, and the 6 by 1 front brick in layer 2
        // spans that gap.
        return new BuildSet("set.house", 8, List.of(
                new Brick(1, 6, 0, 6, 1, r),
                new Brick(1, 2, 0, 1, 4, r),
                new Brick(6, 2, 0, 1, 4, r),
                new Brick(1, 1, 0, 2, 1, r),
                new Brick(5, 1, 0, 2, 1, r),
                new Brick(1, 6, 1, 6, 1, r),
                new Brick(1, 2, 1, 1, 4, y),
                new Brick(6, 2, 1, 1, 4, y),
                new Brick(1, 1, 1, 2, 1, r),
                new Brick(5, 1, 1, 2, 1, r),
                new Brick(1, 6, 2, 6, 1, r),
                new Brick(1, 2, 2, 1, 4, r),
                new Brick(6, 2, 2, 1, 4, r),
                new Brick(1, 1, 2, 6, 1, r),
                new Brick(1, 1, 3, 6, 2, g),
                new Brick(1, 3, 3, 6, 2, g),
                new Brick(1, 5, 3, 6, 2, g),
                new Brick(2, 2, 4, 4, 2, g),
                new Brick(2, 4, 4, 4, 2, g),
                new Brick(3, 3, 5, 2, 2, g),
                new Brick(3, 3, 6, 1, 1, BrickColor.ORANGE)));
    }
}
