package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * The trip, being made: which fixes are kept as readings, and which events have happened since.
 */
public final class TripRecorder {

	private final Trip trip;
	private final ReadingFilter filter = new ReadingFilter();

	private @Nullable Fix lastFix; // the latest fix of this run, used to place events
	private boolean fixHeld; // a fix is currently held
	private boolean fixLost; // fix lost was written; fix regained is owed on the next fix

	private long savedRevision; // the revision last written away
	private long copiedRevision; // the revision last taken as the running copy
	private double distanceNm; // the sum of consecutive readings' distances apart

	/** Events waiting for a position from the next fix; see {@link #event}. */
	private final List<TripEvent> waiting = new ArrayList<>();

	public TripRecorder(final Trip trip) {
		this.trip = trip;
		this.savedRevision = trip.revision();
		this.copiedRevision = trip.revision();

		final Readings readings = trip.readings();

		// The distance the recording itself measures: the sum of consecutive readings' distances apart.
		for (int i = 1; i < readings.size(); i++) {
			// Summed again here so that a trip being continued adds new legs to the distance it
			// already had.
			this.distanceNm += GreatCircle.distanceNm(readings.get(i - 1).position(), readings.get(i).position());
		}
	}

	/** The recording's own distance, in nautical miles. */
	public double distanceNm() {
		return this.distanceNm;
	}

	public Trip trip() {
		return this.trip;
	}

	/**
	 * Keeps or drops a fix; returns whether the trip changed.  A fix from a source the trip does not
	 * accept is ignored.  A loss of fix is written once, and fix regained when a fix first returns.
	 */
	public boolean fix(final @Nullable Fix fix, final FixSource from) {
		// A fix from another source leaves everything untouched, waiting events included.
		if (!this.trip.accepts(from)) {
			return false;
		}

		// Change is judged by the revision, so an add the trip ignores does not count as a change.
		final long before = this.trip.revision();

		if (fix == null) {
			// After a source event lastFix is null, so a missing fix there writes no loss.
			if (this.fixHeld && this.lastFix != null) {
				this.fixHeld = false;
				this.fixLost = true;
				// The loss is dated and placed at the last good fix, not at the moment it was
				// noticed.
				this.trip.add(new TripEvent(this.lastFix.time(), this.lastFix.position(), EventKind.FixLost, ""));
			}

			return this.trip.revision() != before;
		}

		// Waiting events take this fix's time and place.
		for (final TripEvent w : this.waiting) {
			// The time the event was requested is dropped; the fix's time replaces it.
			this.trip.add(new TripEvent(fix.time(), fix.position(), w.kind(), w.text()));
		}

		this.waiting.clear();

		// Written before this fix's reading, so on the timeline the regain comes first.
		if (this.fixLost) {
			this.fixLost = false;
			this.trip.add(new TripEvent(fix.time(), fix.position(), EventKind.FixRegained, ""));
		}

		this.fixHeld = true;
		this.lastFix = fix;

		final @Nullable Reading previous = this.trip.last();

		if (this.filter.accepts(fix, previous)) {
			// Distance grows only when the trip actually took the reading and there was one before
			// it.
			if (this.trip.add(new Reading(fix.time(), fix.position(), fix.speedKnots(), fix.courseTrue()), from) && previous != null) {
				this.distanceNm += GreatCircle.distanceNm(previous.position(), fix.position());
			}
		}

		return this.trip.revision() != before;
	}

	/**
	 * Records something that happened.  {@link EventKind#SourceConnected} and
	 * {@link EventKind#Continued} wait for the next fix to give them a place; every other event is
	 * placed at the last fix, else the last reading, else nowhere.
	 */
	public void event(final EventKind kind, final String text, final Instant now) {
		if (kind == EventKind.SourceConnected || kind == EventKind.Continued) {
			// A fresh start: no fix is held and no loss is owed.
			this.fixHeld = false;
			this.fixLost = false;
			this.lastFix = null;
			this.waiting.add(new TripEvent(now, null, kind, text));
			return;
		}

		// Events still waiting are written first, so the order is kept.
		this.flushWaiting();

		final @Nullable Fix fix = this.lastFix;
		final @Nullable Reading last = this.trip.last();
		final @Nullable Position at = fix != null ? fix.position() : last != null ? last.position() : null;

		this.trip.add(new TripEvent(now, at, kind, text));

		// With the source gone there is no fix left to lose, so the held state must not keep a stale
		// anchor.
		if (kind == EventKind.SourceDisconnected || kind == EventKind.Unplugged) {
			this.fixHeld = false;
			this.fixLost = false;
			this.lastFix = null;
		}
	}

	/**
	 * Writes the waiting events, placed at the last reading if there is one.
	 */
	private void flushWaiting() {
		final @Nullable Reading last = this.trip.last();

		for (final TripEvent w : this.waiting) {
			this.trip.add(new TripEvent(w.time(), last == null ? null : last.position(), w.kind(), w.text()));
		}

		this.waiting.clear();
	}

	public boolean unsaved() {
		return this.trip.revision() != this.savedRevision;
	}

	/**
	 * The text to write away; the current revision counts as saved from now on.
	 */
	public String takeText() {
		// Taken before writing; a change made afterwards leaves the recorder unsaved.
		this.savedRevision = this.trip.revision();

		return TripFile.write(this.trip);
	}

	/** Whether the running copy is behind the trip. */
	public boolean copyDue() {
		return this.trip.revision() != this.copiedRevision;
	}

	/** The text for the running copy; the current revision counts as copied from now on. */
	public String takeCopyText() {
		this.copiedRevision = this.trip.revision();

		return TripFile.write(this.trip);
	}

	/**
	 * Marks the recording as unsaved whatever its revision.
	 */
	public void markUnsaved() {
		// unsaved() then compares the trip's revision with -1, until the next takeText.
		this.savedRevision = -1;
	}
}
