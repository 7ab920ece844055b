package org.renriria.nogaos.experimental.app.navigation.source;

import java.time.Instant;
import java.time.InstantSource;

import org.renriria.nogaos.api.serial.SerialConnection;
import org.renriria.nogaos.experimental.app.navigation.fix.FixAggregator;
import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.renriria.nogaos.experimental.app.navigation.fix.GpsState;
import org.renriria.nogaos.experimental.app.navigation.nmea.LineLog;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaDispatcher;

/**
 * One receiver at one rate: the reader, the dispatcher and aggregator it feeds, and a log of the
 * lines its device emits.
 *
 * <p>The line log hangs off the reader directly: bounded memory that is kept whether anyone is
 * looking or not, so opening a view of it shows history instead of an empty box.
 */
public final class Connection {

  /** Lines kept in the log. */
  public static final int KeptLines = 300;

  private final FixSource source;

  private final int baudRate;

  private final SerialConnection port;

  private final NmeaDispatcher dispatcher = new NmeaDispatcher();

  private final FixAggregator aggregator;

  private final LineLog log = new LineLog(KeptLines);

  private final SerialReader reader;

  private final ReadHealth health = new ReadHealth();

  /**
   * Silent until the first state call, since status changes only there.
   */
  private ReadHealth.Status status = ReadHealth.Status.Silent;

  public Connection(
      final FixSource source,
      final int baudRate,
      final SerialConnection port,
      final InstantSource clock) {
    this.source = source;
    this.baudRate = baudRate;
    this.port = port;
    aggregator = new FixAggregator(source);
    aggregator.attach(dispatcher);
    reader =
        new SerialReader(
            port,
            (line, at) -> {
              // The log takes every assembled line before the dispatcher does, whatever the
              // dispatcher makes of it.
              log.accept(line, at);
              dispatcher.accept(line, at);
            },
            clock);
  }

  /** Runs until the reader stops; releases the port on the way out. Blocks — own thread. */
  public SerialReader.End run() {
    try {
      // The port is closed even when the reader throws; it belongs to this connection from
      // construction.
      return reader.run();
    } finally {
      port.close();
    }
  }

  public void stop() {
    // Returns at once; run ends after the current read, within about ReadTimeoutMillis.
    reader.stop();
  }

  public FixSource source() {
    return source;
  }

  public int baudRate() {
    return baudRate;
  }

  /** The aggregated state at {@code now}; also updates how this feed has been reading the port. */
  public GpsState state(final Instant now) {
    // Health advances only when state is called, so the patience window is measured between these
    // calls' timestamps.
    status = health.update(reader.bytesRead(), dispatcher.counts().sentences(), now);
    return aggregator.state(now);
  }

  /** How the port was reading at the last {@link #state} call. */
  public ReadHealth.Status health() {
    return status;
  }

  public NmeaDispatcher dispatcher() {
    return dispatcher;
  }

  public LineLog log() {
    return log;
  }
}
