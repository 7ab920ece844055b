package org.renriria.nogaos.experimental.app.radio.record;

/** Where play-back stands in a recording's sound data, and when to report it. */
public final class Playhead {

  private final long intervalNanos;
  private boolean started;
  private long next;

  /** Reports at most once every {@code intervalNanos}. */
  public Playhead(long intervalNanos) {
    this.intervalNanos = intervalNanos;
  }

  /** True on the first call and then once each interval. */
  public boolean due(long nowNanos) {
    if (started && nowNanos - next < 0) {
      return false;
    }
    started = true;
    next = nowNanos + intervalNanos;
    return true;
  }

  /** The byte offset at this fraction of the data, clamped to it and kept on a whole 16-bit sample. */
  public static int offsetOf(double fraction, int dataBytes) {
    double clamped = Double.isNaN(fraction) ? 0 : Math.max(0, Math.min(1, fraction));
    int offset = (int) Math.round(clamped * Math.max(0, dataBytes));
    return Math.max(0, Math.min(dataBytes, offset)) & ~1;
  }

  /** The fraction of the data an offset stands at, 0..1. */
  public static double fractionOf(long offset, int dataBytes) {
    if (dataBytes <= 0) {
      return 0;
    }
    return Math.max(0, Math.min(1, offset / (double) dataBytes));
  }
}
