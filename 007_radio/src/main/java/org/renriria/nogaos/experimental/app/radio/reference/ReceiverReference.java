/*
 * A fixed table of the services the receiver can pick up, each row being an id plus an optional
 * tune of frequency and mode. The id builds the row's message keys, and a null tune marks a
 * service that has no direct tune. Notes holds two further message keys that belong with the
 * table.
 */
package org.renriria.nogaos.experimental.app.radio.reference;

import java.util.List;

import org.renriria.nogaos.experimental.app.radio.tuning.Mode;

/**
 * The services a receiver can pick up, one {@link #Rows row} each. Rows with a tune
 * can be tuned to straight from the table.
 */
public final class ReceiverReference {
  /**
   * List.of keeps the rows in the order written and cannot be modified. Every tuned frequency here
   * lies within Band.LowestHz to Band.HighestHz; for example, cb at 27_185_000 is above the 24 MHz
   * floor.
   */
  public static final List<ReferenceRow> Rows = List.of(
      new ReferenceRow("fm", new ReferenceRow.Tune(87_500_000L, Mode.WideFm)),
      new ReferenceRow("air", new ReferenceRow.Tune(118_000_000L, Mode.Am)),
      new ReferenceRow("marine", new ReferenceRow.Tune(156_800_000L, Mode.NarrowFm)),
      new ReferenceRow("pmr446", new ReferenceRow.Tune(446_006_250L, Mode.NarrowFm)),
      new ReferenceRow("ham_fm", new ReferenceRow.Tune(145_500_000L, Mode.NarrowFm)),
      new ReferenceRow("ham_ssb", null),
      new ReferenceRow("cb", new ReferenceRow.Tune(27_185_000L, Mode.NarrowFm)),
      new ReferenceRow("iss", new ReferenceRow.Tune(145_800_000L, Mode.NarrowFm)),
      new ReferenceRow("dab", null),
      new ReferenceRow("dtv", null),
      new ReferenceRow("ais", null),
      new ReferenceRow("adsb", null),
      new ReferenceRow("weather_sat", null),
      new ReferenceRow("sensors", null),
      new ReferenceRow("pagers", null),
      new ReferenceRow("tetra", null),
      new ReferenceRow("phones", null),
      new ReferenceRow("broadcast_low", null),
      new ReferenceRow("hf_other", null));

  public static final List<String> Notes =
      List.of("reference.note.receive_only", "reference.note.line_of_sight");

  /**
   * The class is never instantiated and only carries the static tables.
   */
  private ReceiverReference() {
  }
}
