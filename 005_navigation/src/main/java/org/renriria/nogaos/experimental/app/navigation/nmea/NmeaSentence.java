package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One NMEA 0183 sentence: a talker- or vendor-prefixed type and its fields. Instances from
 * {@link #parse} exist only after the checksum has passed.
 *
 * <p>Missing fields read as the empty string.
 */
public record NmeaSentence(char start, String talker, String type, List<String> fields) {

  public NmeaSentence {
    fields = List.copyOf(fields);
  }

  /**
   * Parses and verifies one line. {@code null} when the line is not a sentence we understand closely
   * enough to trust: no {@code $}/{@code !}, no or short checksum, a mismatched checksum, an
   * address with characters other than capitals and digits, or an address that is too short to
   * name both a talker and a type.
   *
   * <p>{@code P} addresses (vendor sentences) carry no talker to split off, so {@code PUBX,00,...}
   * parses as type {@code UBX} with {@code 00} as its first field.
   */
  public static @Nullable NmeaSentence parse(final String line) {
    // The last start character wins, so debris or a cut-off sentence ahead of it on the same line
    // is ignored.
    var start = Math.max(line.lastIndexOf('$'), line.lastIndexOf('!'));
    if (start < 0) {
      return null;
    }
    var star = line.indexOf('*', start);
    // Exactly two checksum characters must follow the star, with only whitespace after them.
    if (star < 0 || star + 3 > line.length() || !line.substring(star + 3).isBlank()) {
      return null;
    }
    // Character.digit answers -1 for a non-hex character, which makes the combined value negative;
    // lowercase hex is accepted.
    var expected =
        (Character.digit(line.charAt(star + 1), 16) << 4)
            | Character.digit(line.charAt(star + 2), 16);
    if (expected < 0 || checksum(line.substring(start + 1, star)) != expected) {
      return null;
    }

    var parts = split(line, start + 1, star);
    var address = parts.get(0);
    for (var i = 0; i < address.length(); i++) {
      char c = address.charAt(i);
      if (!(c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
        return null;
      }
    }
    String talker;
    String type;
    // A non-vendor address needs five characters so the type keeps at least three after the
    // two-letter talker, as in GPGGA.
    if (address.length() >= 2 && address.charAt(0) == 'P') {
      talker = "P";
      type = address.substring(1);
    } else if (address.length() >= 5) {
      talker = address.substring(0, 2);
      type = address.substring(2);
    } else {
      return null;
    }
    return new NmeaSentence(line.charAt(start), talker, type, parts.subList(1, parts.size()));
  }

  /**
   * The {@code index}-th field of the body, or {@code ""} when absent.
   *
   * @param index zero-based field number
   */
  public String field(final int index) {
    return index >= 0 && index < fields.size() ? fields.get(index) : "";
  }

  /**
   * XOR of every character between {@code $} and {@code *}.
   *
   * @param body the characters strictly between {@code $} and {@code *}
   */
  public static int checksum(final String body) {
    var sum = 0;
    for (var i = 0; i < body.length(); i++) {
      sum ^= body.charAt(i);
    }
    return sum;
  }

  /** Splits {@code line[from..to)} on commas, preserving empty fields. */
  private static List<String> split(final String line, final int from, final int to) {
    var parts = new ArrayList<String>();
    var begin = from;
    // Running to the end inclusive flushes the last field, so "A,,B" gives three fields and a
    // trailing comma gives a trailing empty one.
    for (var i = from; i <= to; i++) {
      if (i == to || line.charAt(i) == ',') {
        parts.add(line.substring(begin, i));
        begin = i + 1;
      }
    }
    return parts;
  }
}
