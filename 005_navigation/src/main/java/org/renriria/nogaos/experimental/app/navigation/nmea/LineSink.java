package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.Instant;

/**
 * Receives raw protocol lines as they arrive, with the moment they were read.
 */
@FunctionalInterface
public interface LineSink {
    /** Consumes one raw line. */
    void accept(String line, Instant receivedAt);
}
