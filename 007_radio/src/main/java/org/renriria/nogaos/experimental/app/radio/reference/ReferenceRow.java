package org.renriria.nogaos.experimental.app.radio.reference;

import java.util.List;

import org.renriria.nogaos.experimental.app.radio.tuning.Mode;
import org.jspecify.annotations.Nullable;

/** One row of the receiver reference. A null tune means: the radio reaches it, the dial does not. */
public record ReferenceRow(String id, @Nullable Tune tune) {

  public record Tune(long frequencyHz, Mode mode) {
  }

  /**
   * Every row needs a message under each of these columns.
   */
  public static final List<String> Columns = List.of("what", "frequency", "signal", "in_app");

  /** The message key for one column of this row. */
  public String key(String column) {
    // For id "air" and column "what" this gives "reference.air.what".
    return "reference." + id + "." + column;
  }
}
