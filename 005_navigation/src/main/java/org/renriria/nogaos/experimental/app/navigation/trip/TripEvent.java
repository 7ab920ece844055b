package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Instant;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * One event on the timeline: a moment, a place, what happened, and an optional line of text.  The
 * place is {@code null} for events whose position is unknown, and is written as dashes rather than
 * dragged to somewhere expedient.
 */
public record TripEvent(Instant time, @Nullable Position position, EventKind kind, String text) {

	/**
	 * Clean the text now, not at write time: a text with a line-break in it could not be carried as
	 * one {@code event} line of the file.
	 */
	public TripEvent {
		// Tabs and carriage returns become spaces too. Spaces inside the text are kept, because
		// the reader takes everything after the event code as the text.
		text = TripFile.oneLine(text);
	}
}
