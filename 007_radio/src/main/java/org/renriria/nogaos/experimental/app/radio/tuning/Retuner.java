package org.renriria.nogaos.experimental.app.radio.tuning;

import org.jspecify.annotations.Nullable;

/**
 * When the radio is allowed to retune.
 *
 * <p>A frequency that stays inside the captured band is followed live; one that
 * leaves it, or a gain change, needs the capture restarted, and that waits until
 * the wanted tuning has been still for {@link #SettleMillis}.
 */
public final class Retuner {
  public static final long SettleMillis = 400;

  private @Nullable Tuning wanted;
  private @Nullable Tuning playing;
  private long centreHz;
  private long changedAt;

  /** Record what is wanted. A change of mind restarts the settle clock. */
  public synchronized void want(Tuning tuning, long nowMillis) {
    // Wanting the same tuning again leaves the settle clock running.
    if (!tuning.equals(wanted)) {
      wanted = tuning;
      changedAt = nowMillis;
    }
  }

  /**
   * The tuning to start now: at once when nothing plays, after the settle time when
   * a restart is needed, otherwise null.
   */
  public synchronized @Nullable Tuning due(long nowMillis) {
    var target = wanted;
    if (target == null || target.equals(playing)) return null;
    // Nothing plays, so the first start does not wait.
    if (playing == null) return target;
    // Changes the capture can follow go through moved instead. Wanted at 1000, a restart is due
    // from 1400.
    if (!restarts(target)) return null;
    return nowMillis - changedAt >= SettleMillis ? target : null;
  }

  /** The tuning the running capture can follow without a restart, or null. */
  public synchronized @Nullable Tuning moved() {
    var target = wanted;
    if (target == null || playing == null || target.equals(playing)) return null;
    return restarts(target) ? null : target;
  }

  /** True while what is wanted differs from what plays. */
  public synchronized boolean pending() {
    return wanted != null && !wanted.equals(playing);
  }

  public synchronized void started(Tuning tuning, long centre) {
    playing = tuning;
    centreHz = centre;
  }

  /**
   * Keeps the centre, since the capture started there is still running.
   */
  public synchronized void retuned(Tuning tuning) {
    playing = tuning;
  }

  /**
   * Keeps what is wanted, so the next due call starts it at once.
   */
  public synchronized void stopped() {
    playing = null;
  }

  public synchronized @Nullable Tuning playing() {
    return playing;
  }

  public synchronized long centreHz() {
    return centreHz;
  }

  private boolean restarts(Tuning target) {
    var now = playing;
    // A mode change alone never forces a restart; only a gain change or leaving the centre's reach
    // does.
    return now == null
        || target.gainDb() != now.gainDb()
        || !Centre.holds(centreHz, target.frequencyHz());
  }
}
