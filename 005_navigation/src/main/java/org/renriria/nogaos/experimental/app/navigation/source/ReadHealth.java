package org.renriria.nogaos.experimental.app.navigation.source;

import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Whether a port that was opened is producing anything at all.
 *
 * <p>Bytes are the byte counter's job and sentences are the dispatcher's: this class keeps their
 * running totals only to learn when each last grew, and asks how long since either showed. That
 * separates a port that is silent from one that delivers bytes nobody can read.
 */
public final class ReadHealth {

  /**
   * Where the reader stands at the moment of the answer.
   */
  public enum Status {

    /** No bytes inside the patience window. */
    Silent,

    /** Bytes are arriving and no valid sentence has followed for too long: the baud is the suspect. */
    Unreadable,

    /** Bytes are arriving and valid sentences with them. */
    Reading,
  }

  /** How long bytes or sentences may stay away before the status changes. */
  public static final Duration Patience = Duration.ofSeconds(5);

  /**
   * -1 means no baseline yet, so totals already present at the first call are not taken for
   * growth.
   */
  private long bytes = -1;

  private long sentences = -1;

  private @Nullable Instant lastBytesAt;

  private @Nullable Instant lastSentenceAt;

  private @Nullable Instant since;

  /** Observes the two cumulative counters; the first call only records them as a baseline. */
  public Status update(
      final long bytesRead, final long validSentences, final Instant now) {
    if (since == null) {
      since = now;
    }
    if (bytesRead > bytes && bytes >= 0) {
      lastBytesAt = now;
    }
    if (validSentences > sentences && sentences >= 0) {
      lastSentenceAt = now;
    }
    bytes = bytesRead;
    sentences = validSentences;
    var bytesAt = lastBytesAt;
    // Strictly more than Patience: a gap of exactly five seconds still counts as arriving. The
    // first call always answers Silent.
    if (bytesAt == null || Duration.between(bytesAt, now).compareTo(Patience) > 0) {
      return Status.Silent;
    }
    var sentenceAt = lastSentenceAt;
    // With no sentence ever, the wait counts from the first call: bytes without sentences for over
    // five seconds since then read as Unreadable.
    return Duration.between(sentenceAt != null ? sentenceAt : since, now).compareTo(Patience) > 0
        ? Status.Unreadable
        : Status.Reading;
  }
}
