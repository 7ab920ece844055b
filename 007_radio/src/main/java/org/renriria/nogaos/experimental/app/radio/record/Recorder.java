package org.renriria.nogaos.experimental.app.radio.record;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Collects the listening loop's recorded sound, s16le mono PCM at 24 kHz, into takes. Used by the
 * loop thread only. A take is handed to the keeper when the recording stops or is cut.
 */
public final class Recorder {

  /** The recorded rate. */
  public static final int SampleRate = 24_000;

  /** Bytes a millisecond: two bytes a sample. */
  private static final int BytesPerMilli = SampleRate * 2 / 1000;

  /** What the recorder does. */
  public enum State {
    /** Not recording. */
    Idle,
    /** Armed: recording starts when the squelch first opens. */
    Waiting,
    /** Taking sound. */
    Recording
  }

  /** A finished piece of recording: its label, when it began (wall clock ms) and its PCM. */
  public record Take(String label, long startedAt, byte[] pcm) {

    /** Its length in milliseconds. */
    public long millis() {
      return pcm.length / BytesPerMilli;
    }
  }

  private final LongSupplier wallClock;
  private final Consumer<Take> keeper;

  private State state = State.Idle;
  private String label = "";
  /** The take being filled, or null until the next sound arrives. */
  private @Nullable ByteArrayOutputStream take;
  private String takeLabel = "";
  private long takeStart;

  public Recorder(LongSupplier wallClock, Consumer<Take> keeper) {
    this.wallClock = wallClock;
    this.keeper = keeper;
  }

  /** The label the next take gets. */
  public void setLabel(String label) {
    this.label = label;
  }

  /** Starts recording at once; a take already running goes on. */
  public void recordNow() {
    state = State.Recording;
  }

  /** Waits for the squelch to open; a take already running is handed on first. */
  public void arm() {
    hand();
    state = State.Waiting;
  }

  /** Hands on the take and stops. */
  public void stop() {
    finish();
  }

  /** Hands on the take so far; recording goes on into a new take (at a retune or a capture end). */
  public void cut() {
    hand();
  }

  /** Hands on the take and stops, as listening ends. */
  public void finish() {
    hand();
    state = State.Idle;
  }

  /** True while waiting or recording: the loop then feeds sound. */
  public boolean listening() {
    return state != State.Idle;
  }

  /** Takes {@code length} bytes of PCM; {@code open} tells whether the squelch is open. */
  public void feed(byte[] pcm, int length, boolean open) {
    if (state == State.Waiting && open) {
      state = State.Recording;
    }
    if (state != State.Recording) {
      return;
    }
    var current = take;
    if (current == null) {
      current = new ByteArrayOutputStream();
      take = current;
      takeLabel = label;
      takeStart = wallClock.getAsLong();
    }
    current.write(pcm, 0, length);
  }

  public State state() {
    return state;
  }

  /** How long the current take has run. */
  public long elapsedMillis() {
    var current = take;
    return current == null ? 0 : current.size() / BytesPerMilli;
  }

  private void hand() {
    var current = take;
    take = null;
    // A take with no sound in it is not kept.
    if (current != null && current.size() > 0) {
      keeper.accept(new Take(takeLabel, takeStart, current.toByteArray()));
    }
  }
}
