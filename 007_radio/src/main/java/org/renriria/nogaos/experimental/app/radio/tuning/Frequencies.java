package org.renriria.nogaos.experimental.app.radio.tuning;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** Turning typed text into hertz and hertz back into megahertz text. */
public final class Frequencies {
  private static final BigDecimal Million = BigDecimal.valueOf(1_000_000L);

  private Frequencies() {
  }

  /**
   * A bare number is MHz; a trailing "mhz" or "m" is dropped and a comma counts as a
   * decimal point. Null when the text is not a positive frequency.
   */
  public static @Nullable Long parseMhz(String text) {
    // Spaces are removed anywhere, and "mhz" is tried before "m".
    var value = text.strip().toLowerCase(Locale.ROOT).replace(" ", "");
    if (value.endsWith("mhz")) value = value.substring(0, value.length() - 3);
    else if (value.endsWith("m")) value = value.substring(0, value.length() - 1);
    value = value.replace(',', '.');

    // Plain digits and one point only: no sign, no exponent.
    // ".5" and "5." both pass; a lone point does not.
    if (value.isEmpty() || !value.matches("[0-9]*\\.?[0-9]*") || value.equals(".")) {
      return null;
    }
    try {
      // Rounded half up to whole hertz: "100,1 MHz" gives 100_100_000.
      var hz = new BigDecimal(value).multiply(Million).setScale(0, RoundingMode.HALF_UP);
      // Zero, and anything beyond a long, comes back null.
      if (hz.signum() <= 0 || hz.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
        return null;
      }
      return hz.longValueExact();
    } catch (NumberFormatException | ArithmeticException e) {
      return null;
    }
  }

  /**
   * Hertz as megahertz with the given decimal separator, trailing zeros dropped
   * down to [minDecimals].
   */
  public static String formatMhz(long hz, int minDecimals, char separator) {
    // BigDecimal divides without floating point: 99.940995 stays 99.940995.
    var text = BigDecimal.valueOf(hz).divide(Million)
        .setScale(6, RoundingMode.UNNECESSARY).toPlainString();
    // Whole hertz over a million has at most six decimals, so UNNECESSARY never throws.
    int point = text.indexOf('.');
    // Trailing zeros are trimmed down to minDecimals and a bare point goes: 145_500_000 with 3
    // gives "145.500", 100_000_000 with 0 gives "100".
    int end = text.length();
    while (end > point + 1 + minDecimals && text.charAt(end - 1) == '0') end--;
    if (end == point + 1) end = point;
    text = text.substring(0, end);
    return text.replace('.', separator);
  }

  /** The reading a band asks for: the broadcast block works in tenths, the rest in kilohertz. */
  public static int decimalsFor(Band band) {
    return band == Band.FmBroadcast ? 1 : 3;
  }
}
