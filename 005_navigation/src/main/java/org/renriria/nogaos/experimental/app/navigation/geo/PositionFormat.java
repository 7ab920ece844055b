package org.renriria.nogaos.experimental.app.navigation.geo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Human notation of a position: degrees, decimal minutes and the
 * hemisphere, three decimals of a minute (~1.85 m on the ground).
 */
public final class PositionFormat {

  private PositionFormat() {
  }

  /** 43°46.993'N 7°35.546'E */
  public static String format(final Position position) {
    return formatLatitude(position.latitude()) + " " + formatLongitude(position.longitude());
  }

  /** One axis alone, for lists that have their own latitude/longitude
   * columns. The sign is the hemisphere (zero counts as North). */
  public static String formatLatitude(final double latitude) {
    // -0.0 is not below zero and prints N. A tiny negative latitude that rounds to 00°00.000'
    // still prints S.
    return formatAxis(latitude, 2, latitude < 0 ? 'S' : 'N');
  }

  public static String formatLongitude(final double longitude) {
    return formatAxis(longitude, 3, longitude < 0 ? 'W' : 'E');
  }

  /** Reads the ways a navigator naturally writes a position: "43°46.993'N
   * 7°35.546'E", "43°46' 59.58"N 007°35'32.76"E", "43.78322 7.59243",
   * "43.78322/7.59243" - hemisphere letters (W may be written O) all
   * before or all after their numbers, per coordinate a degree plus at
   * most minutes and seconds, decimals on the last part only, and the
   * separators a human keyboard produces (spaces, ",", ";", "/").
   * Null (never an exception) whenever the text does not unmistakably
   * parse: no invented interpretation. */
  @Nullable
  public static Position parse(final String text) {
    final var tokens = tokens(text);
    if (tokens == null) {
      return null;
    }
    final var chunks = new ArrayList<List<Token>>();
    final var hemispheres = new ArrayList<Character>();
    if (!split(tokens, chunks, hemispheres)) {
      return null;
    }
    // A successful split always leaves exactly two non-empty chunks.
    final var firstAxis = axis(chunks.get(0));
    final var secondAxis = axis(chunks.get(1));
    if (firstAxis == null || secondAxis == null) {
      return null;
    }
    final double latitude;
    final double longitude;
    // Without letters the order is latitude then longitude, and the signs come from the numbers.
    if (hemispheres.isEmpty()) {
      latitude = firstAxis;
      longitude = secondAxis;
    } else {
      // Hemisphere letters fix the assignment per axis, in either order.
      final var first = hemispheres.get(0);
      final var second = hemispheres.get(1);
      // Exactly one N/S letter is required. Two letters of the same axis leave the assignment
      // unresolvable.
      if (isLatitudeLetter(first) && !isLatitudeLetter(second)) {
        latitude = signed(firstAxis, first);
        longitude = signed(secondAxis, second);
      } else if (!isLatitudeLetter(first) && isLatitudeLetter(second)) {
        latitude = signed(secondAxis, second);
        longitude = signed(firstAxis, first);
      } else {
        return null;
      }
    }
    // Checked here rather than left to Position, which would throw on latitude and wrap longitude.
    // 180 passes here and becomes -180 there.
    if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
      return null;
    }
    return new Position(latitude, longitude);
  }

  private static String formatAxis(final double degrees, final int wholeDigits, final char hemisphere) {
    // Everything in integer milli-minutes: rounding and carry propagate as
    // integers and can never print an impossible "60.000'".
    final var milliMinutes = Math.round(Math.abs(degrees) * 60_000);
    final var wholeDegrees = milliMinutes / 60_000;
    final var remainder = milliMinutes % 60_000;
    // Degrees are padded to two digits for latitude and three for longitude: 7° prints as 007.
    return String.format(Locale.ROOT, "%0" + wholeDigits + "d°%02d.%03d'%c",
                         wholeDegrees, remainder / 1000, remainder % 1000, hemisphere);
  }

  private record Token(char kind, String text) {
  } // '#' = number, 'H' = hemisphere, ',' = component separator

  @Nullable
  private static List<Token> tokens(final String text) {
    final var tokens = new ArrayList<Token>();
    // Upper-cased so that lower-case hemisphere letters are accepted.
    final var upper = text.strip().toUpperCase(Locale.ROOT);
    var index = 0;
    while (index < upper.length()) {
      final var c = upper.charAt(index);
      // A number is digits with at most one dot and directly attached
      // signs ("-7.59", even after degree marks: "43°46' -7.76666"), so a
      // sign is part of the number only when a digit follows it.
      final var signedNumber = (c == '-' || c == '+')
          && index + 1 < upper.length() && Character.isDigit(upper.charAt(index + 1));
      if (Character.isDigit(c) || signedNumber) {
        int end = index + 1;
        boolean dot = false;
        // A dot joins the number only once and only when a digit follows. A stray dot then matches
        // no class, and the whole text is rejected: "43." or "1.2.3".
        while (end < upper.length()) {
          final var d = upper.charAt(end);
          if (Character.isDigit(d)) {
            end++;
          } else if (d == '.' && !dot && end + 1 < upper.length()
              && Character.isDigit(upper.charAt(end + 1))) {
            dot = true;
            end++;
          } else {
            break;
          }
        }
        tokens.add(new Token('#', upper.substring(index, end)));
        index = end;
      } else if (c == 'N' || c == 'S' || c == 'E' || c == 'W' || c == 'O') {
        // O is stored as W, so later code sees only N, S, E and W.
        tokens.add(new Token('H', c == 'O' ? "W" : String.valueOf(c)));
        index++;
      } else if (c == ',' || c == ';' || c == '/') {
        tokens.add(new Token(',', ","));
        index++;
      } else if (Character.isWhitespace(c) || c == '°' || c == 'º' || c == '\''
          || c == '′' || c == '"' || c == '″' || c == '’' || c == '”') {
        // Degree, minute and second marks are skipped like spaces, so their placement is not
        // checked: "43'46°" reads as 43°46'.
        index++;
      } else {
        return null;
      }
    }
    return tokens;
  }

  /** Fills chunks with the numeric components of the two axes: split by
   * hemisphere letters (all prefix or all suffix) when present, otherwise
   * by a single separator or into two equal halves. */
  private static boolean split(final List<Token> tokens, final List<List<Token>> chunks,
                               final List<Character> hemispheres) {
    int numbers = 0;
    int letters = 0;
    for (final var token : tokens) {
      if (token.kind() == 'H') {
        letters++;
      }
    }
    if (letters == 2) {
      // One letter per axis, either before (prefix) or after (suffix) its
      // numbers; which convention follows from the first token.
      final var prefixConvention = tokens.get(0).kind() == 'H';
      var chunk = new ArrayList<Token>();
      for (final var token : tokens) {
        if (token.kind() == 'H') {
          if (prefixConvention && !chunk.isEmpty()) {
            chunks.add(chunk); // complete axis text before the next prefix letter
            chunk = new ArrayList<Token>();
          }
          hemispheres.add(token.text().charAt(0));
          if (!prefixConvention) {
            chunks.add(chunk); // suffix letter closes the axis; fresh one
            chunk = new ArrayList<Token>();
          }
        } else if (token.kind() == '#') {
          if (token.text().startsWith("-") || token.text().startsWith("+")) {
            return false; // hemisphere and sign must not mix
          }
          chunk.add(token);
          numbers++;
        }
      }
      if (!chunk.isEmpty()) {
        if (!prefixConvention) {
          return false;
        }
        chunks.add(chunk);
      }
      return chunks.size() == 2 && !chunks.get(0).isEmpty() && !chunks.get(1).isEmpty();
    }
    if (letters != 0) {
      return false; // a letter for only one axis, or too many: unparseable
    }
    boolean seenComma = false;
    var first = new ArrayList<Token>();
    var second = new ArrayList<Token>();
    for (final var token : tokens) {
      if (token.kind() == ',') {
        // One component separator ("lat, lon" as it reads) - more than one
        // is ambiguity, which is rejected rather than guessed.
        if (seenComma) {
          return false;
        }
        seenComma = true;
        continue;
      }
      (seenComma ? second : first).add(token);
      numbers++;
    }
    if (seenComma) {
      if (first.isEmpty() || second.isEmpty()) {
        return false;
      }
      chunks.add(first);
      chunks.add(second);
      return true;
    }
    // Without a hemisphere, the numbers split in half only when exactly
    // that halving was typed: degree[ min[ sec]] once per axis, signed
    // decimal degrees once per axis.
    if (numbers == 0 || numbers % 2 != 0 || numbers > 6) {
      return false;
    }
    // With no separator every token is a number, so numbers indexes tokens directly: "43 46 7 35"
    // splits into [43 46] and [7 35].
    first = new ArrayList<>(tokens.subList(0, numbers / 2));
    chunks.add(first);
    chunks.add(new ArrayList<Token>(tokens.subList(numbers / 2, numbers)));
    return true;
  }

  @Nullable
  private static Double axis(final List<Token> components) {
    // At most degrees, minutes and seconds.
    if (components.isEmpty() || components.size() > 3) {
      return null;
    }
    double degrees = 0;
    boolean negative = false;
    for (var index = 0; index < components.size(); index++) {
      var text = components.get(index).text();
      if (text.startsWith("-") || text.startsWith("+")) {
        if (index > 0) {
          return null; // only the degree carries the sign
        }
        // The sign is kept apart from the value so that "-0 30" still gives -0.5. A parsed -0 on
        // its own would lose it.
        negative = text.startsWith("-");
        text = text.substring(1);
      }
      final boolean last = index == components.size() - 1;
      if (!last && text.contains(".")) {
        return null; // decimals are allowed on the last part alone
      }
      final double value;
      try {
        value = Double.parseDouble(text);
      } catch (final NumberFormatException invalid) {
        return null;
      }
      // Only minutes and seconds are capped; degrees are range-checked in parse.
      if (index > 0 && value >= 60) {
        return null; // 43°60' is no coordinate
      }
      // Each part is divided by 60 once per position: 43, 46, 59.58 gives 43 + 0.766667 + 0.01655
      // = 43.78322.
      degrees += value / Math.pow(60, index);
    }
    // The sign applies to the whole sum: "-7 35" is -7.5833, not -6.4167.
    return negative ? -degrees : degrees;
  }

  private static boolean isLatitudeLetter(final char hemisphere) {
    return hemisphere == 'N' || hemisphere == 'S';
  }

  private static double signed(final double magnitude, final char hemisphere) {
    // Magnitudes here are unsigned, since split rejects signs alongside letters.
    return hemisphere == 'S' || hemisphere == 'W' ? -magnitude : magnitude;
  }
}
