package org.renriria.nogaos.experimental.app.radio.tuning;

/**
 * Where the stick sits for a tuning: on the whole megahertz nearest the station,
 * kept inside the tunable range.
 */
public final class Centre {
  public static final long GridHz = 1_000_000L;

  /** The fraction of the captured band a station may sit in and still play. */
  public static final double Usable = 0.8;

  private Centre() {
  }

  public static long forStation(long stationHz) {
    // Half a megahertz rounds up: 145_500_000 gives 146_000_000, while 145_499_999 gives
    // 145_000_000.
    long nearest = Math.floorDiv(stationHz + GridHz / 2, GridHz) * GridHz;
    return Math.max(Band.LowestHz, Math.min(Band.HighestHz, nearest));
  }

  /** True where a station still plays, so no restart is worth it. */
  public static boolean holds(long centreHz, long stationHz) {
    // Half of the usable part of the captured band.
    return Math.abs(stationHz - centreHz) <= 960_000.0;
  }
}
