package org.renriria.nogaos.experimental.app.radio.tuning;

import org.renriria.nogaos.experimental.app.radio.dsp.Squelch;

/**
 * What the display shows and the hardware is asked for. A band clamps and snaps,
 * [any] is one reach over all of it, and a frequency lands in the block that holds
 * it or, outside them all, in [any].
 */
public final class Dial {

  /** What a typed frequency came to: where it tuned, or why not. */
  public enum Typed {Tuned, NotANumber, OutOfRange}

  private Band band;
  private Mode mode;
  private long frequencyHz;
  private int squelch;
  private int gainDb;

  /** What [any] carries between one visit and the next. */
  private Mode anyMode = Mode.NarrowFm;

  public Dial(Band band, Mode mode, long frequencyHz, int squelch, int gainDb) {
    this.band = band;
    // Clamped to the band but not snapped; a band with its own mode overrides the mode passed in.
    this.frequencyHz = band.clamp(frequencyHz);
    var own = band.mode();
    this.mode = own != null ? own : mode;
    // Starting in [any] seeds the mode it returns to later.
    if (band == Band.Any) anyMode = this.mode;
    this.squelch = clampSquelch(squelch);
    this.gainDb = Tuning.clampGain(gainDb);
  }

  /** Nothing stored yet: start on the FM broadcast band. */
  public static Dial initial() {
    return new Dial(Band.FmBroadcast, Mode.WideFm, Band.FmBroadcast.startHz(), 0,
        Tuning.DefaultGainDb);
  }

  public Band band() {
    return band;
  }

  public Mode mode() {
    return mode;
  }

  public long frequencyHz() {
    return frequencyHz;
  }

  public int squelch() {
    return squelch;
  }

  public int gainDb() {
    return gainDb;
  }

  /** What is asked of the hardware. */
  public Tuning tuning() {
    return new Tuning(frequencyHz, mode, gainDb);
  }

  /** A band's own mode rides along; [any] keeps the last one chosen there. */
  public void chooseBand(Band chosen) {
    // Choosing the current band changes nothing, not even an off-raster frequency.
    if (chosen == band) return;
    band = chosen;
    var own = chosen.mode();
    mode = own != null ? own : anyMode;
    // Inside a fixed block the frequency moves to its nearest raster point and [any] keeps it
    // exact; outside, it goes to the nearer edge.
    if (chosen.contains(frequencyHz)) {
      frequencyHz = chosen == Band.Any ? frequencyHz : onGrid(chosen, frequencyHz);
    } else {
      frequencyHz = chosen.clamp(frequencyHz);
    }
  }

  public void chooseMode(Mode chosen) {
    // Fixed blocks keep their own mode, so a choice there is ignored.
    if (band == Band.Any) {
      mode = chosen;
      anyMode = chosen;
    }
  }

  /** A step press along the band's raster. */
  public void step(int direction) {
    frequencyHz = band.step(frequencyHz, direction);
  }

  /**
   * Tune to a frequency: into its block where that block's mode is the one wanted,
   * else into [any] with the wanted mode.
   */
  public void tune(long hz, Mode wanted) {
    var holding = Band.of(hz);
    var own = holding.mode();
    // A mode the block does not use sends the dial to [any]: 156_800_000 wanted in Am tunes [any],
    // not marine.
    if (own != null && own == wanted) {
      band = holding;
      mode = own;
    } else {
      band = Band.Any;
      mode = wanted;
      anyMode = wanted;
    }
    // Clamped to the whole range, never snapped, whichever band results.
    frequencyHz = Band.Any.clamp(hz);
  }

  /** Parse what was typed as MHz and tune there if it is in range. */
  public Typed type(String text) {
    var hz = Frequencies.parseMhz(text);
    if (hz == null) return Typed.NotANumber;
    // Range is checked before tuning, so an out-of-range entry leaves the dial where it was.
    if (hz < Band.LowestHz || hz > Band.HighestHz) return Typed.OutOfRange;
    tuneTo(hz);
    return Typed.Tuned;
  }

  /**
   * Tune to a frequency in the mode of the block that holds it; outside the blocks,
   * in the mode [any] last used.
   */
  public void tuneTo(long hz) {
    var holding = Band.of(hz);
    var own = holding.mode();
    tune(hz, own != null ? own : anyMode);
  }

  public void setSquelch(int level) {
    squelch = clampSquelch(level);
  }

  public void setGain(int db) {
    gainDb = Tuning.clampGain(db);
  }

  public static int clampSquelch(int level) {
    return Math.max(0, Math.min(Squelch.Max, level));
  }

  /** The band's raster point nearest [hz], ties going down, kept inside the band. */
  private static long onGrid(Band band, long hz) {
    // Unlike Band.snap, a tie goes down: 100_050_000 on FM gives 100_000_000.
    long offset = hz - band.minHz();
    long below = band.minHz() + Math.floorDiv(offset, band.stepHz()) * band.stepHz();
    long above = below + band.stepHz();
    return band.clamp(hz - below <= above - hz ? below : above);
  }
}
