package org.renriria.nogaos.experimental.app.bricks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The model under construction: bricks placed on the plate, each settling on top of whatever is beneath it.
 */
public final class Build {

    private final int plate;

    private final List<Brick> bricks = new ArrayList<>();

    public Build(final int plate) {
        this.plate = plate;
    }

    public int plate() {
        return plate;
    }

    /**
     * A read-only view that reflects later adds and removals.
     */
    public List<Brick> bricks() {
        return Collections.unmodifiableList(bricks);
    }

    /** Height (in layers) of the stack at one grid cell, 0 meaning the bare plate. */
    public int heightAt(final int x, final int y) {
        // Scans every brick, so a cell with no brick over it gives 0.
        int top = 0;
        for (Brick brick : bricks) {
            if (brick.covers(x, y)) {
                top = Math.max(top, brick.z() + 1);
            }
        }
        return top;
    }

    /**
     * Where {@code piece} comes to rest if dropped with its corner over cell {@code (ax, ay)}: clamped to
     * the plate, resting on the highest cell under its footprint.
     */
    public Brick settle(final Brick piece, final int ax, final int ay) {
        // Keep the whole footprint on the plate. On an 8-cell plate, a 6-wide piece dropped at ax
        // 5 moves to x 2.
        int x = Math.max(0, Math.min(plate - piece.w(), ax));
        int y = Math.max(0, Math.min(plate - piece.d(), ay));
        // The piece rests on the tallest stack under any cell of its footprint, so it can bridge
        // gaps below it.
        int z = 0;
        for (int cx = x; cx < x + piece.w(); cx++) {
            for (int cy = y; cy < y + piece.d(); cy++) {
                z = Math.max(z, heightAt(cx, cy));
            }
        }
        return piece.at(x, y, z);
    }

    /** True when {@code brick} lies on the plate, overlaps nothing and already sits where it would settle. */
    public boolean fits(final Brick brick) {
        if (brick.x() < 0 || brick.y() < 0
                || brick.x() + brick.w() > plate || brick.y() + brick.d() > plate) {
            return false;
        }
        for (Brick other : bricks) {
            if (brick.overlaps(other)) {
                return false;
            }
        }
        // A brick passes only at the layer it would fall to from its own corner. A brick that
        // floats or sits too low fails.
        return settle(brick, brick.x(), brick.y()).z() == brick.z();
    }

    public void add(final Brick brick) {
        bricks.add(brick);
    }

    /**
     * Does nothing when empty. Otherwise it removes the most recently added brick, so undo depends
     * on the order of adds.
     */
    public void removeLast() {
        if (!bricks.isEmpty()) {
            bricks.remove(bricks.size() - 1);
        }
    }

    public void clear() {
        bricks.clear();
    }
}
