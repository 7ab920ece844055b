package org.renriria.nogaos.experimental.app.navigation.sun;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * When the sun rises, sets and stands highest at a position on a day — and, from
 * that, whether daylight is left and whether an arrival will be past dark. These
 * are planning figures, not instruments.
 *
 * A summary solar calculation, self-contained and allocation-light. Times are
 * {@link Instant}s; {@code null} means the sun never makes that event on that
 * day (high latitude in a polar summer or winter) — eg "no sunset".
 */
public final class SunTimes {

	/** Zenith for sunrise/sunset: the sun's disc, refraction, and a little headroom. */
	private static final double SunriseZenith = 90.833;

	/** Civil and nautical twilight zeniths: the start/end of dawn and dusk. */
	private static final double CivilZenith = 96.0;

	private static final double NauticalZenith = 102.0;

	public record Day(LocalDate date,
				// Nautical dawn/dusk: the horizon just visible.
				@Nullable Instant nauticalDawn,
				// Civil dawn/dusk: enough light to work the boat by.
				@Nullable Instant civilDawn,
				@Nullable Instant sunrise,
				// Local solar noon: the sun's highest crossing of the meridian.
				Instant solarNoon,
				@Nullable Instant sunset, @Nullable Instant civilDusk,
				@Nullable Instant nauticalDusk,
				// True when the sun never sets on this day — polar summer.
				boolean sunUpAllDay) { }

	private SunTimes() {
	}

	public static Day of(final Position position, final LocalDate date) {
		var solarNoon = solarNoonMinutes(position, date);
		// Whether the sun stands above the horizon at all — read it at the
		// hour of its highest crossing.
		var sun = sun(julianDay(date, solarNoon));
		var declination = sun[0];
		var apex = hourAngle(position.latitude(), declination, SunriseZenith);
		// No sunrise or sunset, and a noon altitude of 90 minus |latitude − declination| above
		// zero: the sun stays up. Polar night has the same null but a noon altitude at or below
		// zero.
		var sunUpAllDay = apex == null
					&& 90.0 - Math.abs(position.latitude() - declination) > 0.0;
		return new Day(date,
					event(position, date, NauticalZenith, false),
					event(position, date, CivilZenith, false),
					event(position, date, SunriseZenith, false),
					instant(date, solarNoon),
					event(position, date, SunriseZenith, true),
					event(position, date, CivilZenith, true),
					event(position, date, NauticalZenith, true),
					sunUpAllDay);
	}

	/**
	 * Daylight still to be had at {@code now} — the time between now and this
	 * day's sunset, or zero outside the sun's hours. {@code null} when the sun
	 * never sets today (a polar summer): the day is unlimited, which is not the
	 * same as a short one.
	 */
	public static @Nullable Duration daylightLeft(final Position position, final Instant now) {
		// The day is the date of now in the position's mean solar time, so a western evening past
		// UTC midnight, or an eastern morning before it, still reads its own day's sun.
		var day = of(position, LocalDate.ofInstant(now, meanSolarTime(position)));
		var sunrise = day.sunrise();
		var sunset = day.sunset();
		if (sunset == null || sunrise == null) {
			// A polar night gives no hours at all; a polar summer is unlimited.
			return day.sunUpAllDay() ? null : Duration.ZERO;
		}
		// Before sunrise and after sunset give zero. Between them the result is the time left
		// until sunset.
		return now.isBefore(sunrise) || now.isBefore(sunset)
					? now.isBefore(sunrise) ? Duration.ZERO
							: Duration.between(now, sunset)
					: Duration.ZERO;
	}

	/**
	 * Whether an arrival at {@code eta} is by night: before sunrise or after
	 * sunset on the day of the arrival in the position's mean solar time. Without
	 * a sunrise or sunset that day, an arrival is in the dark unless the sun
	 * stays up all day.
	 */
	public static boolean inTheDark(final Position position, final Instant eta) {
		var day = of(position, LocalDate.ofInstant(eta, meanSolarTime(position)));
		var sunrise = day.sunrise();
		var sunset = day.sunset();
		if (sunrise == null || sunset == null) {
			// A polar night is in the dark; a polar summer arrives in the light.
			return !day.sunUpAllDay();
		}
		// An arrival exactly at sunrise or sunset counts as light.
		return eta.isBefore(sunrise) || eta.isAfter(sunset);
	}

	/** The position's mean solar time as an offset from UTC: 4 minutes a degree, east ahead. */
	public static ZoneOffset meanSolarTime(final Position position) {
		return ZoneOffset.ofTotalSeconds((int) Math.round(240.0 * position.longitude()));
	}

	private static @Nullable Instant event(final Position position, final LocalDate date,
				final double zenith, final boolean evening) {
		var solarNoon = solarNoonMinutes(position, date);
		// Refine twice: the equation of time and declination shift within the day.
		for (var pass = 0; pass < 2; pass++) {
			var sun = sun(julianDay(date, solarNoon));
			var angle = hourAngle(position.latitude(), sun[0], zenith);
			if (angle == null) {
				return null;
			}
			// 720 is noon UTC in minutes, and each degree of longitude is 4 minutes, east being
			// earlier. At 15°E this gives 660, 11:00 UTC, before the equation of time is applied.
			var noon = 720.0 - 4.0 * position.longitude() - sun[1];
			// The hour angle also converts at 4 minutes per degree: morning events fall before
			// noon, evening ones after.
			solarNoon = noon + (evening ? 4: -4) * angle;
		}
		// The minutes may fall below 0 or past 1440, which places the event on the neighbouring
		// UTC day.
		return instant(date, solarNoon);
	}

	/** The local solar noon in minutes after UTC midnight, refined twice. */
	private static double solarNoonMinutes(final Position position, final LocalDate date) {
		var noon = 720.0 - 4.0 * position.longitude();
		for (var pass = 0; pass < 2; pass++) {
			noon = 720.0 - 4.0 * position.longitude() - sun(julianDay(date, noon))[1];
		}
		return noon;
	}

	/**
	 * The sun's hour angle, in degrees, at which it is at {@code zenith} — or
	 * {@code null} when it never reaches that height today (polar day or night).
	 */
	private static @Nullable Double hourAngle(final double latitude, final double declination,
				final double zenith) {
		var phi = Math.toRadians(latitude);
		var delta = Math.toRadians(declination);
		var cosine = Math.cos(Math.toRadians(zenith)) / (Math.cos(phi) * Math.cos(delta))
					- Math.tan(phi) * Math.tan(delta);
		// NaN as much as out of range: a NaN must not reach acos and come back
		// as NaN times.
		if (cosine < -1.0 || cosine > 1.0 || Double.isNaN(cosine)) {
			return null;
		}
		return Math.toDegrees(Math.acos(cosine));
	}

	/** The sun's declination and equation of time — degrees, and minutes — for a Julian day. */
	private static double[] sun(final double jd) {
		// Julian centuries since 2451545.0, the J2000 epoch.
		var t = (jd - 2451545.0) / 36525.0;
		// Java's % keeps the sign, so a date before the epoch can give a negative value. Adding
		// 360 and taking % again lands in [0, 360).
		var l0 = ((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360.0 + 360.0) % 360.0;
		var m = 357.52911 + t * (35999.05029 - 0.0001537 * t);
		var e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
		var mr = Math.toRadians(m);
		var c = Math.sin(mr) * (1.914602 - t * (0.004817 + 0.000014 * t))
					+ Math.sin(2.0 * mr) * (0.019993 - 0.000101 * t)
					+ Math.sin(3.0 * mr) * 0.000289;
		var omega = Math.toRadians(125.04 - 1934.136 * t);
		var lambda = Math.toRadians(l0 + c - 0.00569 - 0.00478 * Math.sin(omega));
		// The ecliptic's obliquity, with its small correction.
		var epsilon0 = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813)))
					/ 60.0) / 60.0;
		var epsilon = Math.toRadians(epsilon0 + 0.00256 * Math.cos(omega));
		var declination = Math.toDegrees(Math.asin(Math.sin(epsilon) * Math.sin(lambda)));
		var y = Math.pow(Math.tan(epsilon / 2.0), 2.0);
		var l0r = Math.toRadians(l0);
		var equation = y * Math.sin(2.0 * l0r) - 2.0 * e * Math.sin(mr)
					+ 4.0 * e * y * Math.sin(mr) * Math.cos(2.0 * l0r)
					- 0.5 * y * y * Math.sin(4.0 * l0r)
					- 1.25 * e * e * Math.sin(2.0 * mr);
		// The equation comes out in radians. In degrees, times 4 gives minutes: 0.01 rad ≈ 0.573°
		// ≈ 2.29 minutes.
		return new double[] { declination, 4.0 * Math.toDegrees(equation) };
	}

	private static double julianDay(final LocalDate date, final double minutesUtc) {
		// toEpochDay counts from 1970-01-01, whose UTC midnight is Julian day 2440587.5. The
		// minutes add the day fraction, so 720 adds half a day.
		return date.toEpochDay() + 2440587.5 + minutesUtc / 1440.0;
	}

	private static Instant instant(final LocalDate date, final double minutesUtc) {
		// Rounded to whole milliseconds. Negative minutes move the instant back before the day's
		// midnight.
		return date.atStartOfDay(ZoneOffset.UTC).toInstant()
					.plusMillis(Math.round(minutesUtc * 60000.0));
	}

}
