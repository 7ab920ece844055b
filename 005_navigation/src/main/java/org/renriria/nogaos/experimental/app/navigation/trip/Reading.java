package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Instant;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/** One deposited reading: the position and how the instruments described it. */
public record Reading(
			Instant time,
			Position position,

			/** Speed over ground in knots, when the fix carried it. */
			@Nullable Double speedKnots,

			/** Course over ground, degrees true, when the fix carried it. */
			@Nullable Double courseTrue) {
}
