/*
 * Turns an observed receiver state into a banner activity and its translated headline. of()
 * switches on the receiver phase: Off shows playback or stopped, Stopping has its own text, and
 * Starting, Tuning and On go to listening(), where recording outranks an armed recorder, which
 * outranks playback, which outranks the phase.
 */
package org.renriria.nogaos.experimental.app.radio.listen;

import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.radio.record.Recorder;

/** Chooses the activity banner's look and text from the receiver's state. */
public final class ActivityBanner {

  private static final Messages messages = Messages.of(ActivityBanner.class);

  /** What the banner shows. */
  public enum Activity {
    Stopped,
    Starting,
    Listening,
    WaitingToRecord,
    Recording,
    Playing
  }

  /** The receiver's current phase. */
  public enum Receiver {
    Off,
    Starting,
    Stopping,
    Tuning,
    On
  }

  /** An observed {@link org.renriria.nogaos.experimental.app.radio.listen.Listening receiver} state. */
  public record State(
      Receiver receiver,
      Recorder.State recorder,
      boolean playingBack) {}

  /** The banner parts. */
  public record Look(Activity activity, String headline) {}

  private ActivityBanner() {}

  /** The current banner look for the {@code state}. */
  public static Look of(State state) {
    return switch (state.receiver()) {
      case Off ->
          state.playingBack()
              ? look(Activity.Playing, "activity.playing")
              : look(Activity.Stopped, "activity.stopped");
      // Stopping reuses the Starting activity, so only the headline tells the two apart.
      case Stopping -> look(Activity.Starting, "activity.stopping");
      case Starting, Tuning, On -> listening(state);
    };
  }

  private static Look listening(State state) {
    if (state.recorder() == Recorder.State.Recording) {
      return look(Activity.Recording, "activity.recording");
    }
    if (state.recorder() == Recorder.State.Waiting) {
      return look(Activity.WaitingToRecord, "activity.waiting");
    }
    if (state.playingBack()) {
      return look(Activity.Playing, "activity.playing");
    }
    return switch (state.receiver()) {
      case Starting -> look(Activity.Starting, "activity.starting");
      case Tuning -> look(Activity.Starting, "activity.tuning");
      // Only On reaches this branch, since of() sends just Starting, Tuning and On here.
      default -> look(Activity.Listening, "activity.listening");
    };
  }

  private static Look look(Activity activity, String headline) {
    // The headline argument is a message key; the Look holds its translated text, not the key.
    return new Look(activity, messages.t(headline));
  }
}
