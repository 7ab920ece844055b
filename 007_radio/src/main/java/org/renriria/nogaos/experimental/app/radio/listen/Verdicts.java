package org.renriria.nogaos.experimental.app.radio.listen;

import org.renriria.nogaos.api.hostprograms.HostProgramStart;

/** What a refused start or an ended capture program means for listening. */
public final class Verdicts {

  /** rtl_sdr's exit code when it finds no device or cannot open it. */
  public static final int NoDeviceExit = 1;

  /** A capture restarted by a retune that ends within this long may retry once. */
  public static final long RetryWithinMillis = 2_000;

  private Verdicts() {}

  /** The outcome of a start the host refused. */
  public static Outcome refused(HostProgramStart start) {
    return switch (start) {
      case HostProgramStart.NotAllowed _ -> Outcome.of(Outcome.Kind.NotAllowed);
      case HostProgramStart.NotInstalled _ -> Outcome.of(Outcome.Kind.NotInstalled);
      case HostProgramStart.TooMany _ -> Outcome.of(Outcome.Kind.TooMany);
      case HostProgramStart.StartFailed failed -> new Outcome(Outcome.Kind.StartFailed, null, failed.detail());
      // Never handed a start that went through; it would end nothing.
      case HostProgramStart.Started _ -> Outcome.of(Outcome.Kind.Stopped);
    };
  }

  /**
   * Whether to start the capture again: once, when it was restarted by a retune and ended soon
   * after tuning, since the device may still have been held by the program before it.
   */
  public static boolean retry(int code, boolean autoStarted, long msSinceTuning, boolean retried) {
    return autoStarted && !retried && msSinceTuning <= RetryWithinMillis;
  }

  /** The outcome of a capture program that ended by itself with this exit code. */
  public static Outcome ended(int code) {
    return code == NoDeviceExit
        ? new Outcome(Outcome.Kind.NoReceiver, code, null)
        : new Outcome(Outcome.Kind.EndedByItself, code, null);
  }
}
