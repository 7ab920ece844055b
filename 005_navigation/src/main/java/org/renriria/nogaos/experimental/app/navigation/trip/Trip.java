package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.renriria.nogaos.experimental.app.navigation.fix.SourceKind;
import org.jspecify.annotations.Nullable;

/**
 * One recording: a header, the trace and the events on it.
 * <p/>
 * The header's {@link SourceKind} stamps what the book <em>is</em>: the first
 * reading deposited decides the kind, and after that only a source of the same
 * kind may deposit again.
 */
public final class Trip {

	/**
	 * The format written now. A file of a newer version is not continued.
	 */
	public static final int FormatVersion = 1;

	/** Readings further apart in time than this start a new line. */
	public static final Duration Gap = Duration.ofMinutes(10);

	private final String name;
	private final Instant created;
	private final int version;

	private SourceKind kind;
	private String source;
	/**
	 * Capacity Integer.MAX_VALUE, so the trace is not trimmed the way a smaller capacity would be.
	 */
	private final Readings readings = new Readings(Integer.MAX_VALUE);
	private final List<TripEvent> events = new ArrayList<>();
	private final List<String> unknownLines;
	// A change-stamp the view polls instead of being notified of every deposit.
	private long revision;

	public Trip(final String name, final Instant created, final SourceKind kind, final String source) {
		this(name, created, FormatVersion, kind, source, List.of());
	}

	public Trip(final String name, final Instant created,
				final int version, final SourceKind kind, final String source,
				final List<String> unknownLines) {
		this.name = TripFile.oneLine(name);
		this.created = created;
		this.version = version;
		this.kind = kind;
		this.source = TripFile.oneLine(source);
		// Copied, so later changes to the caller's list do not show here.
		this.unknownLines = List.copyOf(unknownLines);
	}

	public String name() {
		return name;
	}

	public Instant created() {
		return created;
	}

	public int version() {
		return version;
	}

	public SourceKind kind() {
		return kind;
	}

	/** True for a trip whose trace was generated rather than measured. */
	public boolean simulated() {
		return kind == SourceKind.Simulated;
	}

	/** What the book is of — the provenance it owes its reader. */
	public String source() {
		return source;
	}

	public Readings readings() {
		return readings;
	}

	public List<TripEvent> events() {
		return Collections.unmodifiableList(events);
	}

	/** Lines this reader did not recognise, kept to write back unchanged. */
	public List<String> unknownLines() {
		return unknownLines;
	}

	/**
	 * Whether this format can be continued at all: not one written by a later
	 * version. Whether to continue is the {@link Resumption guard's}.
	 */
	public boolean continuable() {
		return version <= FormatVersion;
	}

	/**
	 * Whether a reading from {@code from} may be deposited here: an empty book
	 * takes what arrives, while one with readings takes only its own kind.
	 */
	public boolean accepts(final FixSource from) {
		// An empty book accepts any kind, whatever the constructor stamped. The kind is restamped
		// on the first add.
		return readings.isEmpty() || from.kind() == kind;
	}

	/**
	 * Deposits {@code reading} if it falls in time order and from a source this
	 * book accepts: an empty book stamps itself with {@code from}'s kind and
	 * source, after which only that kind may deposit again.
	 * <p/>
	 * A reading out of time order never enters: sorting it in would re-state
	 * history.
	 */
	public boolean add(final Reading reading, final FixSource from) {
		if (!accepts(from)) {
			return false;
		}
		// The stamp comes before readings.add. On an empty trace that add cannot refuse for order,
		// so the stamp never outlives a refused reading.
		if (readings.isEmpty()) {
			kind = from.kind();
			source = TripFile.oneLine(from.label());
		}
		if (!readings.add(reading)) {
			return false;
		}
		// Only a deposit that landed advances the revision.
		revision++;
		return true;
	}

	/**
	 * Deposits a reading read back from the book: nothing is judged, and the
	 * provenance rides the file's own header.
	 */
	public void load(final Reading reading) {
		// No source check and no restamp, so kind and source stay as the header set them. A
		// reading out of order is dropped silently.
		if (readings.add(reading)) {
			revision++;
		}
	}

	/** Logs an event where its instant places it among the events. */
	public void add(final TripEvent event) {
		var at = events.size();
		// Walks back from the end, so an event arriving in order costs one comparison. Equal times
		// go after the events already there.
		while (at > 0 && events.get(at - 1).time().isAfter(event.time())) {
			at--;
		}
		events.add(at, event);
		revision++;
	}

	/** The last recorded reading, if any. */
	public @Nullable Reading last() {
		return readings.last();
	}

	/**
	 * A change-stamp that advances whenever the book gains anything a view
	 * might draw.
	 */
	public long revision() {
		return revision;
	}

	/**
	 * Which readings begin a new line of the book: the first, and those more
	 * than {@link #Gap} after the reading before.
	 */
	public boolean[] lineStarts() {
		var n = readings.size();
		var starts = new boolean[n];
		var gap = Gap.toMillis();
		for (var i = 0; i < n; i++) {
			// Strictly more than Gap, so readings exactly ten minutes apart stay on one line. This
			// matches ReadingFilter's jump test, which applies up to and including Gap.
			starts[i] = i == 0
						|| readings.timeMillis(i) - readings.timeMillis(i - 1) > gap;
		}
		return starts;
	}

}
