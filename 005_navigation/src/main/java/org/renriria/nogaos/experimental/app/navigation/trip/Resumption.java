package org.renriria.nogaos.experimental.app.navigation.trip;

import java.util.List;

import org.renriria.nogaos.api.serial.SerialPortInfo;
import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.jspecify.annotations.Nullable;

/**
 * The decisions behind resuming a trip, decided once so the screen only asks.
 * <p/>
 * Nothing here turns a source back on by itself.
 */
public final class Resumption {

	/** Which family of source a resumed recording would open. */
	public enum Source {
		Receiver, Simulator
	}

	private Resumption() {
	}

	/**
	 * May {@code trip} be continued, given the source {@code from} that would
	 * feed it (absent, when nothing currently would)?
	 */
	public static boolean continuable(final Trip trip, final @Nullable FixSource from) {
		// With no source to feed it, only the format decides. With a source, the trip must also
		// accept its kind.
		return trip.continuable() && (from == null || trip.accepts(from));
	}

	/** The family a resumed recording of {@code trip} comes in — decided by the book, not the rig. */
	public static Source sourceFor(final Trip trip) {
		return trip.simulated() ? Source.Simulator: Source.Receiver;
	}

	/**
	 * The remembered port if it is still present, otherwise the only port there
	 * is — and otherwise none.
	 */
	public static @Nullable SerialPortInfo port(final List<SerialPortInfo> ports,
				final @Nullable String remembered) {
		for (var port: ports) {
			if (port.id().equals(remembered)) {
				return port;
			}
		}
		// Otherwise a single port is chosen even when a different one was remembered. No ports, or
		// several, give null.
		return ports.size() == 1 ? ports.get(0): null;
	}

}
