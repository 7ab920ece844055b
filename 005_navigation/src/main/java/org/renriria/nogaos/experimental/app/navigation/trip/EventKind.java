package org.renriria.nogaos.experimental.app.navigation.trip;

import org.jspecify.annotations.Nullable;

/** The kinds of event a trip records. */
public enum EventKind {

	SourceConnected("connected"),
	SourceDisconnected("disconnected"),

	/** External power was withdrawn while recording. */
	Unplugged("unplugged"),
	FixLost("fix-lost"),
	FixRegained("fix-regained"),
	WaypointStored("waypoint"),
	DestinationSet("destination"),
	DestinationCleared("destination-cleared"),

	/** Recording continued after an interruption. */
	Continued("continued");

	/**
	 * Written to the trip file, so a changed code no longer matches the token in earlier files.
	 * Codes must differ, because ofCode returns the first match.
	 */
	private final String code;

	EventKind(final String code) {
		this.code = code;
	}

	/** The token written to the trip file. */
	public String code() {
		return code;
	}

	public static @Nullable EventKind ofCode(final String code) {
		for (var kind: values()) {
			if (kind.code.equals(code)) {
				return kind;
			}
		}
		// An unknown token yields null, and the caller decides what to do with it.
		return null;
	}

}
