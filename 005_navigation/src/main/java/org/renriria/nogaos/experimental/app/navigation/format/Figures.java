package org.renriria.nogaos.experimental.app.navigation.format;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * Locale-neutral formatting: the program's units are fixed (nautical miles,
 * knots, degrees), so the decimal separator is not negotiable by locale.
 * The unit labels still flow through Messages - only the composition of raw
 * figures lives here.
 */
public final class Figures {

  private static final Messages messages = Messages.of(Figures.class);

  /** Fixed, locale-neutral: times are rendered the same way everywhere. */
  private static final DateTimeFormatter Clock = DateTimeFormatter.ofPattern("HH:mm");
  private static final DateTimeFormatter ClockSeconds = DateTimeFormatter.ofPattern("HH:mm:ss");
  private static final DateTimeFormatter Day = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  /** Shown where a figure is not (yet) available. */
  public static final String None = "–";

  private Figures() {
  }

  /** Nautical miles: two decimals below ten, one from ten up. */
  public static String miles(@Nullable final Double nm) {
    if (nm == null || !Double.isFinite(nm)) {
      return None;
    }
    // The threshold tests the unrounded value, so 9.996 prints with two decimals as 10.00.
    return messages.t("unit.nm", nm < 10 ? decimals(nm, 2) : decimals(nm, 1));
  }

  /** Knots, one decimal. */
  public static String knots(@Nullable final Double knots) {
    return knots == null || !Double.isFinite(knots) ? None : messages.t("unit.kn", decimals(knots, 1));
  }

  /** 042° (true bearing, 000-359) */
  public static String bearing(@Nullable final Double degrees) {
    if (degrees == null || !Double.isFinite(degrees)) {
      return None;
    }
    // Double remainder keeps the sign, so adding 360 and taking it again lands in [0, 360).
    // Rounding can still reach 360 (359.6, or -0.4), which the final % 360 prints as 000°.
    final long normalised = Math.round(((degrees % 360) + 360) % 360) % 360;
    return String.format(Locale.ROOT, "%03d°", normalised);
  }

  /** Whole metres. */
  public static String metres(final double metres) {
    return messages.t("unit.m", decimals(metres, 0));
  }

  /** Minutes below an hour, hours and minutes below two days, days from then on. */
  public static String duration(@Nullable final Duration duration) {
    if (duration == null || duration.isNegative()) {
      return None;
    }
    // Rounded to the minute before a form is chosen: 59 min 30 s becomes 60 and shows as hours and
    // minutes, not as "60 min".
    final var minutes = Math.round(duration.toSeconds() / 60d);
    if (minutes < 60) {
      return messages.t("unit.min", minutes);
    }
    // 2880 minutes is two days. Days are whole and truncated, so 4319 minutes still shows 2.
    if (minutes >= 24 * 60 * 2) {
      return messages.t("unit.days", minutes / (24 * 60));
    }
    // Minutes are zero-padded after the hours: 125 minutes gives 2 and "05".
    return messages.t("unit.h_min", minutes / 60, String.format(Locale.ROOT, "%02d", minutes % 60));
  }

  public static String clock(@Nullable final Instant moment, final ZoneId zone) {
    return moment == null ? None : Clock.withZone(zone).format(moment);
  }

  public static String clockSeconds(@Nullable final Instant moment, final ZoneId zone) {
    return moment == null ? None : ClockSeconds.withZone(zone).format(moment);
  }

  /**
   * Unlike clock, this takes no null moment.
   */
  public static String day(final Instant moment, final ZoneId zone) {
    return Day.withZone(zone).format(moment);
  }

  /**
   * A number for an editable, parseable field: no trailing zeroes, no
   * thousands grouping.
   */
  public static String plain(@Nullable final Double value) {
    if (value == null) {
      // Blank rather than None, so an empty field is what parse reads back as null.
      return "";
    }
    final var text = decimals(value, 2);
    // Trailing zeroes are stripped only after a dot, so 100 keeps its zeroes. 2.50 becomes 2.5,
    // and 3.00 becomes 3.
    return text.contains(".") ? text.replaceAll("0+$", "").replaceAll("\\.$", "") : text;
  }

  /**
   * Parses a number typed into an editable field, tolerating either decimal
   * separator but nothing else: blank, non-finite or non-numeric input
   * yields null.
   */
  @Nullable
  public static Double parse(@Nullable final String text) {
    if (text == null || text.isBlank()) {
      return null;
    }
    try {
      // A comma is always taken as the decimal point: "1,234" reads as 1.234, never as a thousand.
      final var value = Double.parseDouble(text.strip().replace(',', '.'));
      // parseDouble accepts "NaN" and "Infinity", and those are refused here.
      return Double.isFinite(value) ? value : null;
    } catch (final NumberFormatException invalid) {
      return null;
    }
  }

  private static String decimals(final double value, final int places) {
    // Locale.ROOT keeps the dot as the decimal separator, which plain and parse both depend on.
    return String.format(Locale.ROOT, "%." + places + "f", value);
  }
}
