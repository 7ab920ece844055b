package org.renriria.nogaos.experimental.app.navigation.source;

import java.io.IOException;
import java.time.InstantSource;

import org.renriria.nogaos.api.serial.SerialConnection;
import org.renriria.nogaos.experimental.app.navigation.nmea.LineSink;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaLineAssembler;

/**
 * Blocks on a {@link SerialConnection}, assembling complete lines and handing them to a
 * {@link LineSink}.
 *
 * <p>A line may be spread over several reads; only the trailing partial line is held between reads.
 * It does not parse: whoever consumes the lines judges their integrity.
 *
 * <p>A short, routine timeout keeps the stop signal observable without spinning. When the port
 * itself goes away the read throws, and that ends {@link #run()}: the receiver is gone, not quiet.
 */
public final class SerialReader {

  /**
   * Short and routine, so {@link #stop()} is observed promptly without burning CPU.
   */
  public static final int ReadTimeoutMillis = 1_000;

  /** Why {@link #run()} returned. */
  public enum End {

    /** Stopped on request. */
    Stopped,

    /** The reading thread was interrupted. */
    Interrupted,

    /** A read failed without a stop having been requested: the device stopped answering. */
    DeviceGone,
  }

  private final SerialConnection connection;

  private final LineSink sink;

  private final InstantSource clock;

  private final NmeaLineAssembler assembler = new NmeaLineAssembler();

  private final byte[] buffer = new byte[1024];

  private volatile boolean stopping;

  private volatile long bytesRead;

  public SerialReader(
      final SerialConnection connection, final LineSink sink, final InstantSource clock) {
    this.connection = connection;
    this.sink = sink;
    this.clock = clock;
  }

  /** Runs until stopped, interrupted or the device is gone. Blocks — call from a dedicated thread. */
  public End run() {
    // Only this thread writes bytesRead; a local running total avoids a read-modify-write on the
    // volatile.
    var total = bytesRead;
    while (!stopping) {
      if (Thread.currentThread().isInterrupted()) {
        return End.Interrupted;
      }
      final int read;
      try {
        // The read waits at most ReadTimeoutMillis, which bounds how long a stop takes to be seen.
        read = connection.read(buffer, ReadTimeoutMillis);
      } catch (final IOException e) {
        // A read failing after a stop was requested is part of the shutdown.
        return stopping ? End.Stopped : End.DeviceGone;
      }
      if (read > 0) {
        total += read;
        // Published after every read so other threads see the cable carrying bytes.
        bytesRead = total;
        // One clock reading per read: every line completed by the same read shares its timestamp.
        assembler.feed(buffer, read, clock.instant(), sink);
      }
    }
    return End.Stopped;
  }

  /** Asks {@link #run()} to return after the current read. Safe from any thread. */
  public void stop() {
    stopping = true;
  }

  /** Bytes read off the port, lines or not — proof the cable carries something at all. */
  public long bytesRead() {
    return bytesRead;
  }

  /** Lines discarded over bad bytes or oversize since the start. */
  public long droppedLines() {
    // Read from other threads this is a plain field of the assembler and may be stale.
    return assembler.droppedLines();
  }
}
