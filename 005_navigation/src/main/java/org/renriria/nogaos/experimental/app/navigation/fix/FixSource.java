package org.renriria.nogaos.experimental.app.navigation.fix;

import org.renriria.nogaos.api.serial.SerialPortInfo;

/**
 * Identity of whatever produced a {@link Fix}. A serial port is a receiver, except the
 * replay port, which is marked simulated.
 *
 * @param kind  receiver vs simulated
 * @param label display name: the port description (or id) for ports, a fixed name for the
 *              simulator; blank labels become {@code "unknown"}
 */
public record FixSource(SourceKind kind, String label) {

    /** The replay port's id. */
    public static final String ReplayPortId = "replay";

    /** The simulator's source. */
    public static final FixSource Simulator = new FixSource(SourceKind.Simulated, "Simulator");

    public FixSource {
        // Labels are stripped, and blank or whitespace-only labels become "unknown". A null label
        // throws on strip().
        label = label.strip().isEmpty() ? "unknown" : label.strip();
    }

    /** The source a sentence-carrying port represents: receiver, except the replay port. */
    public static FixSource ofPort(final SerialPortInfo port) {
        // The id comparison is exact and case-sensitive. Only "replay" is simulated.
        final var kind = ReplayPortId.equals(port.id()) ? SourceKind.Simulated : SourceKind.Receiver;
        // A blank description falls back to the id. If the id is blank too, the constructor turns
        // it into "unknown".
        return new FixSource(kind, port.description().isBlank() ? port.id() : port.description());
    }

    public boolean simulated() {
        return kind == SourceKind.Simulated;
    }

}
