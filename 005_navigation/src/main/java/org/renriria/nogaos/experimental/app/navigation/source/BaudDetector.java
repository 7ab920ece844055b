package org.renriria.nogaos.experimental.app.navigation.source;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.InstantSource;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.renriria.nogaos.api.serial.SerialConnection;
import org.renriria.nogaos.api.serial.SerialPorts;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaLineAssembler;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaSentence;
import org.jspecify.annotations.Nullable;

/**
 * Figures out which rate a port speaks by listening.
 *
 * <p>Each candidate rate is probed for real NMEA: a port open does not prove a receiver is on it,
 * and a wrong rate delivers noise, not silence. The probe hands its connection over so the open the
 * detection already paid for is not paid again.
 */
public final class BaudDetector {

  /** The rates probed, in this order, after a remembered one. */
  public static final List<Integer> Rates = List.of(9600, 4800, 38400, 115200);

  /** An open connection already known to deliver NMEA at {@link #baudRate()}. */
  public record Detected(int baudRate, SerialConnection connection) {}

  private final SerialPorts ports;

  private final InstantSource clock;

  /** How long to listen at one rate before giving up on it. */
  private final Duration listenFor;

  /** Sentences that must arrive before a rate is believed: one could be a line that survived. */
  private final int sentencesNeeded;

  public BaudDetector(final SerialPorts ports, final InstantSource clock) {
    // With these defaults each rate costs up to about 2.5 s, so a remembered rate outside Rates
    // makes a full miss about 12.5 s.
    this(ports, clock, Duration.ofMillis(2_500), 2);
  }

  public BaudDetector(
      final SerialPorts ports,
      final InstantSource clock,
      final Duration listenFor,
      final int sentencesNeeded) {
    this.ports = ports;
    this.clock = clock;
    this.listenFor = listenFor;
    // Zero or fewer would believe a rate without a single sentence.
    this.sentencesNeeded = Math.max(1, sentencesNeeded);
  }

  /**
   * Rates tried in order; {@code null} when none of them is believed or the thread is interrupted.
   *
   * @param portId the port to listen on
   * @param remembered a rate that worked before, tried ahead of the defaults; {@code null} if none
   */
  public @Nullable Detected detect(final String portId, final @Nullable Integer remembered)
      throws IOException {
    return detect(portId, remembered, rate -> {});
  }

  /**
   * Same, reporting each rate as it is probed.
   *
   * @param trying is informed before each probe
   */
  public @Nullable Detected detect(
      final String portId, final @Nullable Integer remembered, final IntConsumer trying)
      throws IOException {
    // The remembered rate goes first and is not probed twice when it is also in Rates.
    var order = new ArrayList<Integer>();
    if (remembered != null) {
      order.add(remembered);
    }
    for (int rate : Rates) {
      if (!order.contains(rate)) {
        order.add(rate);
      }
    }
    for (int rate : order) {
      if (Thread.currentThread().isInterrupted()) {
        return null;
      }
      trying.accept(rate);
      // An open that throws ends detection here; later rates are not tried.
      var connection = ports.open(portId, rate);
      // A false answer or an exception from the probe closes the connection; a returned one stays
      // open and the caller then owns it.
      var keep = false;
      try {
        if (talksNmea(connection)) {
          keep = true;
          return new Detected(rate, connection);
        }
      } finally {
        if (!keep) {
          connection.close();
        }
      }
    }
    return null;
  }

  private boolean talksNmea(final SerialConnection connection) throws IOException {
    // A fresh assembler per probe keeps partial lines from a previous rate out of this count.
    var assembler = new NmeaLineAssembler();
    var buffer = new byte[512];
    var valid = new int[1];
    var deadline = clock.instant().plus(listenFor);
    // The deadline is checked between reads, so a probe can overrun by up to one 250 ms read.
    while (clock.instant().isBefore(deadline) && !Thread.currentThread().isInterrupted()) {
      var read = connection.read(buffer, 250);
      if (read > 0) {
        assembler.feed(buffer, read, clock.instant(), (line, at) -> {
          // Parse verifies the checksum, so noise at a wrong rate rarely counts as a sentence.
          if (NmeaSentence.parse(line) != null) {
            valid[0]++;
          }
        });
        if (valid[0] >= sentencesNeeded) {
          return true;
        }
      }
    }
    return false;
  }
}
