package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Routes parsed NMEA sentences to per-type handlers and counts what became of every
 * line. Exceptions thrown by handlers are caught, so they never escape {@link #accept}.
 */
public final class NmeaDispatcher implements LineSink {
    /**
     * Totals of lines received, sentences accepted, sentences malformed or rejected,
     * sentences of a type with no handler, and lines that were not sentences at all.
     */
    public record Counts(long lines, long sentences, long malformed, long unhandled,
                         long otherLines) {
    }

    /** Accepted and rejected tallies for one sentence type. */
    public record TypeCount(String type, long valid, long rejected) {
    }

    /**
     * Handlers for a type run in registration order; registering the same handler twice runs it
     * twice.
     */
    private final Map<String, List<SentenceHandler>> handlers = new HashMap<>();
    private final List<LineSink> otherLineHandlers = new ArrayList<>();
    private long lines;
    private long sentences;
    private long malformed;
    private long unhandled;
    private long otherLines;
    /**
     * A TreeMap keeps typeCounts sorted by name; each array holds the accepted count, then the
     * rejected count.
     */
    private final Map<String, long[]> byType = new TreeMap<>();

    /** Registers a handler for one sentence type. */
    public synchronized void on(final String type, final SentenceHandler handler) {
        handlers.computeIfAbsent(type, unused -> new ArrayList<>()).add(handler);
    }

    /** Subscribes to lines that contain neither '$' nor '!', and so are not sentences at all. */
    public synchronized void onOtherLine(final LineSink handler) {
        otherLineHandlers.add(handler);
    }

    @Override
    public synchronized void accept(final String line, final Instant receivedAt) {
        // Every call raises lines and exactly one other counter, so lines equals the sum of
        // sentences, malformed, unhandled and otherLines.
        lines++;
        // A line with neither '$' nor '!' is not a sentence: hand it to whoever wants
        // it rather than counting it malformed.
        if (line.indexOf('$') < 0 && line.indexOf('!') < 0) {
            otherLines++;
            for (final LineSink handler : otherLineHandlers) {
                try {
                    handler.accept(line, receivedAt);
                } catch (final RuntimeException ignored) {
                    // A defect in a consumer must not unwind the intake loop.
                }
            }
            return;
        }
        final NmeaSentence sentence = NmeaSentence.parse(line);
        if (sentence == null) {
            malformed++;
            return;
        }
        // A type with no handler gets no per-type tally, only the unhandled total.
        final List<SentenceHandler> interested = handlers.get(sentence.type());
        if (interested == null) {
            unhandled++;
            return;
        }
        // A sentence counts as accepted only if every handler accepted it and none threw.
        boolean accepted = true;
        // Every handler runs even after one has rejected the sentence.
        for (final SentenceHandler handler : interested) {
            try {
                accepted &= handler.handle(sentence, receivedAt);
            } catch (final RuntimeException ignored) {
                accepted = false;
            }
        }
        final long[] tally = byType.computeIfAbsent(sentence.type(), t -> new long[2]);
        if (accepted) {
            sentences++;
            tally[0]++;
        } else {
            // Handler rejections share the malformed total with lines that failed to parse; only
            // byType tells them apart.
            malformed++;
            tally[1]++;
        }
    }

    public synchronized Counts counts() {
        return new Counts(lines, sentences, malformed, unhandled, otherLines);
    }

    /** Per-type tallies, ordered by type name. */
    public synchronized List<TypeCount> typeCounts() {
        final List<TypeCount> counts = new ArrayList<>(byType.size());
        for (final Map.Entry<String, long[]> entry : byType.entrySet()) {
            counts.add(new TypeCount(entry.getKey(), entry.getValue()[0], entry.getValue()[1]));
        }
        return counts;
    }
}
