package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * A fixed-size rolling log of the raw lines read from the GPS; once full, the oldest
 * line is dropped for each new one.
 */
public final class LineLog implements LineSink {
    private final String[] lines;
    private int next;
    private int size;
    private long total;

    /**
     * A capacity below 1 becomes 1, so the modulo arithmetic never divides by zero.
     */
    public LineLog(final int capacity) {
        lines = new String[Math.max(1, capacity)];
    }

    @Override
    public synchronized void accept(final String line, final Instant receivedAt) {
        lines[next] = line;
        // next is always the slot to write, which is also the oldest line once the buffer is full.
        next = (next + 1) % lines.length;
        size = Math.min(size + 1, lines.length);
        total += 1;
    }

    /** Lines received in total, including any that have since rolled out of the buffer. */
    public synchronized long total() {
        return total;
    }

    /** The retained lines, oldest first. */
    public synchronized List<String> snapshot() {
        final List<String> copy = new ArrayList<>(size);
        // For example, with capacity 4, size 4 and next 1, the oldest line is at index 1 and the
        // output wraps 1, 2, 3, 0.
        final int start = (next - size + lines.length) % lines.length;
        for (int i = 0; i < size; i++) {
            copy.add(lines[(start + i) % lines.length]);
        }
        return copy;
    }

    /**
     * total is kept across clear; the old strings stay in the array but snapshot no longer reaches
     * them.
     */
    public synchronized void clear() {
        next = 0;
        size = 0;
    }
}
