/*
 * A single-method callback that takes one NmeaSentence with its arrival instant and returns a
 * boolean.
 */
package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.Instant;

/**
 * Consumes one NMEA sentence.
 */
@FunctionalInterface
public interface SentenceHandler {

  boolean handle(NmeaSentence sentence, Instant receivedAt);
}
