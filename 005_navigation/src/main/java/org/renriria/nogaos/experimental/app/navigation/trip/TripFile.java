package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.renriria.nogaos.experimental.app.navigation.fix.SourceKind;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * The recording, written as plain text.
 *
 * <p>A header line naming the format and its version, then {@code name}, {@code created} and
 * {@code source} lines, then one line per reading and {@code event} lines, all in time order:
 *
 * <pre>
 * navigation-trip 1
 * name Race to the Island
 * created 2026-01-14T09:32:00Z
 * source receiver
 * 1770457200 59.329444 18.068611 5.2 270.0          seconds, latitude, longitude, speed, course
 * 1770457212 59.329120 18.070980 - -                (- for a speed or course the source withheld)
 * event &lt;seconds&gt; &lt;latitude&gt; &lt;longitude&gt; &lt;code&gt; [text]   (- - for an unknown place)
 * </pre>
 */
public final class TripFile {

	/** The extension, without the dot. */
	public static final String Extension = "trip";

	/**
	 * The header must be this word, one space, then the version. "navigation-trip1" and
	 * "navigation-tripx 1" are both refused.
	 */
	private static final String Magic = "navigation-trip";

	/** Why a file could not be turned into a {@link Trip}. */
	public enum Problem {
		/** It is not a trip at all: wrong magic word, or an unreadable version. */
		NotATrip,
		/** A trip, but one that names no source. */
		NoSource
	}

	/** A file that could not be read as a trip, and why. */
	public static final class Unreadable
		extends Exception {

		private static final long serialVersionUID = 1L;

		private final Problem problem;

		public Unreadable(final Problem problem) {
			super(problem.name());

			this.problem = problem;
		}

		public Problem problem() {
			return this.problem;
		}
	}

	private TripFile() {
	}

	/** Serialize. */
	public static String write(final Trip trip) {
		final Readings readings = trip.readings();

		// Roughly: header lines, plus an estimate per reading and per event, so the builder seldom grows.
		final StringBuilder out = new StringBuilder(200 + readings.size() * 44 + trip.events().size() * 60);

		// The version written is always 1, whatever version the trip was read with.
		out.append(Magic).append(' ').append(Trip.FormatVersion).append('\n');
		out.append("name ").append(trip.name()).append('\n');
		// The recording's start, written to the whole second unless it lies within the epoch's first second.
		out.append("created ")
			.append(trip.created().getEpochSecond() == 0 ? trip.created()
			: Instant.ofEpochSecond(trip.created().getEpochSecond())).append('\n');
		out.append("source ").append(kindWord(trip.kind()));

		if (!trip.source().isEmpty()) {
			// The reader treats everything after the kind word's first space as the source, so a
			// source with spaces reads back whole.
			out.append(' ').append(trip.source());
		}

		out.append('\n');

		// Carried, not understood: lines this version did not recognise when reading are written back
		// unchanged.
		for (final String line : trip.unknownLines()) {
			out.append(line).append('\n');
		}

		final List<TripEvent> events = trip.events();
		int e = 0;

		// One timeline: both lists are chronological, and an event is written before the first reading
		// later than it.
		for (int i = 0; i < readings.size(); i++) {
			final long time = readings.timeMillis(i);

			// Strictly earlier only: an event in the same millisecond as a reading is written
			// after it. The reader keeps readings and events in separate lists, so this order
			// matters only to someone reading the file.
			while (e < events.size() && events.get(e).time().toEpochMilli() < time) {
				event(out, events.get(e++));
			}

			reading(out, readings.get(i));
		}

		// The events after the last reading.
		while (e < events.size()) {
			event(out, events.get(e++));
		}

		return out.toString();
	}

	/**
	 * Deserialize.  Lines that cannot be read as readings or events are skipped; a file without the
	 * magic header or without a source is refused.
	 *
	 * @param name the name to use when the file carries none
	 */
	public static Trip read(final String text, final String name)
		throws Unreadable {
		// The limit of -1 keeps trailing empty pieces. Example: "a\nb\n" splits to ["a", "b", ""],
		// so last is 2 and only "b" is read after the header. A final line cut off before its
		// line-break is dropped.
		final String[] lines = text.split("\n", -1);
		int last = lines.length - 1;

		// The last piece of the split is either empty or a line without its line-break; neither is read.
		final String head = lines[0].strip();

		if (!head.startsWith(Magic + ' ')) {
			throw new Unreadable(Problem.NotATrip);
		}

		final int version;

		try {
			// Only a whole integer is accepted: "1.0" or "one" is NotATrip. Versions above 1 are
			// read, and their unknown lines are carried.
			version = Integer.parseInt(head.substring(Magic.length() + 1).strip());
		} catch (final NumberFormatException e) {
			throw new Unreadable(Problem.NotATrip);
		}

		if (version < 1) {
			throw new Unreadable(Problem.NotATrip);
		}

		String recordedName = name;
		@Nullable Instant created = null;
		@Nullable SourceKind kind = null;
		String source = "";

		final List<Reading> readings = new ArrayList<>();
		final List<TripEvent> events = new ArrayList<>();
		final List<String> unknown = new ArrayList<>();

		for (int i = 1; i < last; i++) {
			// Tolerates CRLF files by dropping one trailing carriage return.
			final String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];

			if (line.isBlank()) {
				continue;
			}

			final char open = line.charAt(0);

			// A reading line is recognised only by a leading digit. A line starting with '-'
			// (seconds before the epoch) falls through to the words and is kept as an unknown
			// line.
			if (open >= '0' && open <= '9') {
				final @Nullable Reading reading = reading(line);

				if (reading != null) {
					readings.add(reading);
				}

				continue;
			}

			final int space = line.indexOf(' ');
			final String word = space < 0 ? line : line.substring(0, space);
			final String rest = space < 0 ? "" : line.substring(space + 1).strip();

			switch (word) {
				case "name" -> {
					if (!rest.isEmpty()) {
						recordedName = rest;
					}
				}

				// A later created line replaces an earlier one, and an unreadable one sets it back
				// to null.
				case "created" -> created = instant(rest);

				case "source" -> {
					final int gap = rest.indexOf(' ');
					// An unrecognised kind word gives null, which ends in NoSource unless a later
					// source line names a known kind.
					kind = kindOf(gap < 0 ? rest : rest.substring(0, gap));
					source = gap < 0 ? "" : rest.substring(gap + 1).strip();
				}

				case "event" -> {
					final @Nullable TripEvent event = event(rest);

					if (event != null) {
						events.add(event);
					}
				}

				// Kept with their line-break already stripped; write adds it back after the source
				// line.
				default -> unknown.add(line);
			}
		}

		if (kind == null) {
			throw new Unreadable(Problem.NoSource);
		}

		// Order by time, whatever order the file arrived in.  The sort is stable, so two readings
		// carrying one second keep the order the file gave them.
		readings.sort((a, b) -> a.time().compareTo(b.time()));

		// The trip's beginning is its created line; the first reading's time only where there is none.
		final Instant start = created != null ? created : readings.isEmpty() ? Instant.EPOCH : readings.get(0).time();
		final Trip trip = new Trip(recordedName, start, version, kind, source, unknown);

		for (final Reading reading : readings) {
			trip.load(reading);
		}

		for (final TripEvent event : events) {
			trip.add(event);
		}

		return trip;
	}

	// region Lines

	private static void reading(final StringBuilder out, final Reading reading) {
		// Whole seconds only: a reading at 12.7 s reads back at 12 s.
		out.append(reading.time().getEpochSecond()).append(' ');
		position(out, reading.position());
		// One decimal each, so a speed of 12.34 reads back as 12.3.
		out.append(' ').append(figure(reading.speedKnots())).append(' ').append(figure(reading.courseTrue())).append(
			'\n');
	}

	private static void event(final StringBuilder out, final TripEvent event) {
		out.append("event ").append(event.time().getEpochSecond()).append(' ');

		final @Nullable Position at = event.position();

		if (at == null) {
			out.append("- -");
		} else {
			position(out, at);
		}

		out.append(' ').append(event.kind().code());

		if (!event.text().isEmpty()) {
			out.append(' ').append(event.text());
		}

		out.append('\n');
	}

	private static void position(final StringBuilder out, final Position position) {
		// Six decimals is about a tenth of a metre of latitude. The root locale keeps the decimal
		// point a dot, which the single-space split in the reader depends on.
		out.append(String.format(Locale.ROOT, "%.6f %.6f", position.latitude(), position.longitude()));
	}

	/**
	 * Speed or course to one decimal place, or {@code -} when withheld.  Formatted with the root
	 * locale so the file reads the same on any machine.
	 */
	private static String figure(final @Nullable Double value) {
		return value == null ? "-" : String.format(Locale.ROOT, "%.1f", value);
	}

	private static String kindWord(final SourceKind kind) {
		// Every kind but Simulated is written as receiver.
		return kind == SourceKind.Simulated ? "simulated" : "receiver";
	}

	private static @Nullable SourceKind kindOf(final String word) {
		if ("receiver".equals(word)) {
			return SourceKind.Receiver;
		}

		return "simulated".equals(word) ? SourceKind.Simulated : null;
	}

	/** A reading line, or {@code null} if it cannot be read. */
	private static @Nullable Reading reading(final String line) {
		// The split is on a single space: two spaces between fields leave an empty part that fails
		// to parse and refuses the line. Parts after the fifth are ignored.
		final String[] parts = line.strip().split(" ", -1);

		if (parts.length < 5) {
			return null;
		}

		try {
			final @Nullable Position position = position(parts[1], parts[2]);

			if (position == null) {
				return null;
			}

			// Instant.ofEpochSecond throws DateTimeException for seconds outside Instant's range,
			// and that is caught below.
			return new Reading(Instant.ofEpochSecond(Long.parseLong(parts[0])), position, number(parts[3]),
				number(parts[4]));
		} catch (final NumberFormatException | DateTimeException e) {
			return null;
		}
	}

	/** An event line without its leading word, or {@code null} if it cannot be read. */
	private static @Nullable TripEvent event(final String rest) {
		// A limit of 5 keeps the text, spaces and all, as the fifth part. Example: "100 - - 3 went
		// ashore at noon" gives the text "went ashore at noon".
		final String[] parts = rest.split(" ", 5);

		if (parts.length < 4) {
			return null;
		}

		final @Nullable EventKind kind = EventKind.ofCode(parts[3]);

		if (kind == null) {
			return null;
		}

		try {
			final Instant time = Instant.ofEpochSecond(Long.parseLong(parts[0]));
			// Only the latitude field is checked for "-". The longitude field is then not read at
			// all.
			final @Nullable Position at = "-".equals(parts[1]) ? null : position(parts[1], parts[2]);

			return new TripEvent(time, at, kind, parts.length > 4 ? parts[4] : "");
		} catch (final NumberFormatException | DateTimeException e) {
			return null;
		}
	}

	private static @Nullable Position position(final String lat, final String lon) {
		final double latitude = Double.parseDouble(lat);
		final double longitude = Double.parseDouble(lon);

		// Checked before the constructor: a coordinate out of range (or not a number) refuses the line
		// rather than aborting the load.
		if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
			return new Position(latitude, longitude);
		}

		return null;
	}

	/** An ISO-8601 instant, or {@code null} if the text is not one. */
	private static @Nullable Instant instant(final String text) {
		try {
			return Instant.parse(text);
		} catch (final DateTimeException e) {
			return null;
		}
	}

	/** A speed or course, where {@code -} is what a source withheld. */
	private static @Nullable Double number(final String text) {
		if ("-".equals(text)) {
			return null;
		}

		final double value = Double.parseDouble(text);
		// "Infinity" and "NaN" parse, but are taken as withheld rather than kept.
		return Double.isFinite(value) ? value : null;
	}

	/** The text as one line: line-breaks and tabs become spaces, and the ends are stripped. */
	public static String oneLine(final String text) {
		return text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').strip();
	}

	// endregion
}
