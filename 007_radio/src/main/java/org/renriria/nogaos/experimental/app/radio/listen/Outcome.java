package org.renriria.nogaos.experimental.app.radio.listen;

import org.jspecify.annotations.Nullable;

/**
 * How listening ended: the kind, the capture program's exit code and a detail message, where
 * known.
 */
public record Outcome(Kind kind, @Nullable Integer exitCode, @Nullable String detail) {

  /**
   * The exit code and detail are null where none is known.
   */
  public enum Kind {

    /** Stopped on request. */
    Stopped,

    /** The capture program was not allowed to run. */
    NotAllowed,

    /** The capture program is not installed. */
    NotInstalled,

    TooMany,

    /** No receiver was found. */
    NoReceiver,

    /** The capture program ended by itself. */
    EndedByItself,

    /** The capture program failed to start. */
    StartFailed,

    /** No sound output could be opened. */
    NoSound
  }

  /** An outcome of {@code kind} with no exit code or detail. */
  public static Outcome of(Kind kind) {
    // Used for outcomes such as Stopped that carry neither code nor detail.
    return new Outcome(kind, null, null);
  }
}
