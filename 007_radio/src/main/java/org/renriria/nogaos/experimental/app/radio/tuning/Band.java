package org.renriria.nogaos.experimental.app.radio.tuning;

import org.jspecify.annotations.Nullable;

/**
 * The blocks the dial knows, each with its range, raster, start frequency and, where
 * the block has one, its fixed mode.
 */
public enum Band {
  FmBroadcast("fm", 87_500_000L, 108_000_000L, 100_000L, 100_000_000L, Mode.WideFm),
  Airband("air", 118_000_000L, 137_000_000L, 25_000L, 118_000_000L, Mode.Am),
  MarineVhf("marine", 156_000_000L, 162_025_000L, 25_000L, 156_800_000L, Mode.NarrowFm),

  /** One reach over the whole tunable range, with no mode of its own. */
  Any("any", 24_000_000L, 1_750_000_000L, 12_500L, 446_006_250L, null);

  /**
   * These must stay equal to Any's range; stored settings, stations and typed frequencies are
   * checked against them.
   */
  public static final long LowestHz = 24_000_000L;
  public static final long HighestHz = 1_750_000_000L;

  /** The grid {@link #snap} rounds to outside the fixed blocks. */
  public static final long AnySnapHz = 1_000L;

  private final String key;
  private final long minHz;
  private final long maxHz;

  private final long stepHz;
  private final long startHz;
  /** Null on [any]: there the mode picker decides. */
  private final @Nullable Mode mode;

  Band(String key, long minHz, long maxHz, long stepHz, long startHz, @Nullable Mode mode) {
    this.key = key;
    this.minHz = minHz;
    this.maxHz = maxHz;
    this.stepHz = stepHz;
    this.startHz = startHz;
    this.mode = mode;
  }

  public long minHz() {
    return minHz;
  }

  public long maxHz() {
    return maxHz;
  }

  public long stepHz() {
    return stepHz;
  }

  public long startHz() {
    return startHz;
  }

  public @Nullable Mode mode() {
    return mode;
  }

  public String key() {
    return key;
  }

  public boolean contains(long hz) {
    return hz >= minHz && hz <= maxHz;
  }

  public long clamp(long hz) {
    return Math.max(minHz, Math.min(maxHz, hz));
  }

  /**
   * Where a step from [hz] lands. A fixed block steps to the next point of its own
   * raster; [any] steps by its step size from wherever it stands.
   */
  public long step(long hz, int direction) {
    long from = clamp(hz);
    // On [any] the move is direction times stepHz; fixed blocks only ask whether direction is
    // positive.
    if (this == Any) {
      return clamp(from + direction * stepHz);
    }
    // Airband at 118_010_000: up gives 118_025_000 and down gives 118_000_000. From 118_000_000
    // itself, down gives 117_975_000, which clamps back to 118_000_000.
    long offset = from - minHz;
    long below = minHz + Math.floorDiv(offset, stepHz) * stepHz;
    if (direction > 0) {
      return clamp(below + stepHz);
    }
    return clamp(below == from ? below - stepHz : below);
  }

  /** How many raster steps the slider spans; zero on [any], which has no slider. */
  public int positions() {
    if (this == Any) return 0;
    // Integer division: FM spans 205 steps, Airband 760.
    return (int) ((maxHz - minHz) / stepHz);
  }

  public int position(long hz) {
    return (int) Math.max(0, Math.min(positions(), Math.round((double) (clamp(hz) - minHz) / stepHz)));
  }

  public long hzAt(int position) {
    return clamp(minHz + Math.max(0, Math.min(positions(), position)) * stepHz);
  }

  /**
   * The nearest raster point of the block a frequency stands in; outside the fixed
   * blocks, the nearest kilohertz.
   */
  public static long snap(long hz) {
    long inRange = Any.clamp(hz);
    var band = of(inRange);
    if (band == Any) {
      // Half a kilohertz rounds up: 145_500_500 gives 145_501_000.
      return Any.clamp(Math.floorDiv(inRange + AnySnapHz / 2, AnySnapHz) * AnySnapHz);
    }
    // Half a step rounds up too: 100_050_000 on FM gives 100_100_000.
    long offset = inRange - band.minHz;
    return band.clamp(
        band.minHz + Math.floorDiv(offset + band.stepHz / 2, band.stepHz) * band.stepHz);
  }

  /** The block a frequency stands in, or [any] where no fixed block holds it. */
  public static Band of(long hz) {
    // The fixed blocks do not overlap, so the first match is the only one.
    for (var band : values()) {
      if (band != Any && band.contains(hz)) {
        return band;
      }
    }
    return Any;
  }

  /** The block the stored config names, or the fallback. */
  public static Band ofKey(String key, Band fallback) {
    // The stored key must match exactly, case included.
    for (var band : values()) {
      if (band.key.equals(key)) {
        return band;
      }
    }
    return fallback;
  }
}
