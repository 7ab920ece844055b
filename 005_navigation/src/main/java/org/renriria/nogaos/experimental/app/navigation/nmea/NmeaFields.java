package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.LocalDate;
import java.time.LocalTime;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * The value grammar NMEA sentences are written in: plain decimals, NMEA's own coordinate notation,
 * the {@code time} and {@code date} fields, and the single status letter. Every method answers {@code null} (or
 * {@code '\0'} for the letter) for anything malformed, so a receiver feeding garbage degrades to
 * missing data rather than an exception.
 */
public final class NmeaFields {

  private NmeaFields() {}

  /** A plain decimal number: optional sign, digits, optional fraction. No exponents. */
  public static @Nullable Double decimal(final String field) {
    // Over 20 characters answers null before any scan.
    if (field.isEmpty() || field.length() > 20) {
      return null;
    }
    var seen = false;
    for (var i = 0; i < field.length(); i++) {
      char c = field.charAt(i);
      if (c >= '0' && c <= '9') {
        seen = true;
      } else if (c == '.' || (i == 0 && (c == '-' || c == '+'))) {
        // accepted
      } else {
        return null;
      }
    }
    // A field of only signs and dots, such as "-" or ".", has no digit and is refused.
    if (!seen) {
      return null;
    }
    try {
      // Extra dots, as in "1.2.3", pass the scan and are caught below.
      double value = Double.parseDouble(field);
      return Double.isFinite(value) ? value : null;
    } catch (final NumberFormatException e) {
      return null;
    }
  }

  /** A non-negative integer: digits only, no sign, no fraction. */
  public static @Nullable Integer integer(final String field) {
    // Nine digits at most keep the sum inside an int: 999,999,999 is below 2,147,483,647.
    if (field.isEmpty() || field.length() > 9) {
      return null;
    }
    var value = 0;
    for (var i = 0; i < field.length(); i++) {
      char c = field.charAt(i);
      if (c < '0' || c > '9') {
        return null;
      }
      value = value * 10 + (c - '0');
    }
    return value;
  }

  /** A coordinate pair written as {@code ddmm.mmmm} with a {@code N/S} and an {@code E/W}. */
  public static @Nullable Position position(
      final String latitude,
      final String northSouth,
      final String longitude,
      final String eastWest) {
    @Nullable Double lat = angle(latitude, 90);
    @Nullable Double lon = angle(longitude, 180);
    if (lat == null || lon == null) {
      return null;
    }
    double signedLat;
    if ("N".equals(northSouth)) {
      signedLat = lat;
    } else if ("S".equals(northSouth)) {
      signedLat = -lat;
    } else {
      return null;
    }
    double signedLon;
    if ("E".equals(eastWest)) {
      signedLon = lon;
    } else if ("W".equals(eastWest)) {
      signedLon = -lon;
    } else {
      return null;
    }
    return new Position(signedLat, signedLon);
  }

  /** UTC time written as {@code hhmmss[.sss]}. */
  public static @Nullable LocalTime time(final String field) {
    if (field.length() < 6) {
      return null;
    }
    @Nullable Integer hours = integer(field.substring(0, 2));
    @Nullable Integer minutes = integer(field.substring(2, 4));
    // Everything after hhmm is seconds, so "123519.25" gives 12:35:19.25. The decimal grammar
    // allows a sign, hence the range check.
    @Nullable Double seconds = decimal(field.substring(4));
    if (hours == null
        || minutes == null
        || seconds == null
        || hours > 23
        || minutes > 59
        || seconds < 0
        || seconds >= 61) {
      return null;
    }
    // A leap second written as 60 is held just below the next minute.
    long nanos = Math.min(Math.round(seconds * 1e9), 59_999_999_999L);
    return LocalTime.of(hours, minutes).plusNanos(nanos);
  }

  /** Date written as {@code ddmmyy}. Years below 80 are read as 2000 and later. */
  public static @Nullable LocalDate date(final String field) {
    if (field.length() != 6) {
      return null;
    }
    @Nullable Integer day = integer(field.substring(0, 2));
    @Nullable Integer month = integer(field.substring(2, 4));
    @Nullable Integer year = integer(field.substring(4, 6));
    if (day == null
        || month == null
        || year == null
        || month < 1
        || month > 12
        || day < 1) {
      return null;
    }
    // A yy field cannot say which century is meant; 80..99 are taken as the 1900s.
    int fullYear = year >= 80 ? 1900 + year : 2000 + year;
    var first = LocalDate.of(fullYear, month, 1);
    // The day is checked against the actual month, so 290224 is accepted and 290223 refused.
    return day > first.lengthOfMonth() ? null : first.withDayOfMonth(day);
  }

  /** A single status letter; {@code '\0'} when the field is not exactly one character. */
  public static char letter(final String field) {
    return field.length() == 1 ? field.charAt(0) : (char) 0;
  }

  private static @Nullable Double angle(final String field, final int maxDegrees) {
    @Nullable Double raw = decimal(field);
    if (raw == null || raw < 0) {
      return null;
    }
    // Degrees are the digits above the last two integer digits: 4807.038 gives 48 degrees and
    // 7.038 minutes, about 48.1173.
    double degrees = Math.floor(raw / 100);
    double minutes = raw - degrees * 100;
    if (minutes >= 60 || degrees > maxDegrees) {
      return null;
    }
    double value = degrees + minutes / 60;
    // The degree test alone lets 9030 through as 90.5; this refuses it.
    return value <= maxDegrees ? value : null;
  }
}
