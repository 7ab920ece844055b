package org.renriria.nogaos.experimental.app.navigation.nmea;

import java.time.Instant;

/**
 * Accumulates a serial byte stream into {@code CR}/{@code LF}-terminated lines.
 *
 * <p>Reads land where they land: a sentence can arrive spread over several reads. The assembler
 * keeps one fixed buffer. A byte that is not printable ASCII is noise and spoils the line it is
 * part of; a line that would not fit spoils itself as it goes. A spoiled line is dropped at its
 * terminator, or when a {@code $} or {@code !} opens a new sentence, and counted.
 *
 * <p>Use from a single thread; {@link #droppedLines} is a plain write and a stale read is a
 * telemetry blip.
 */
public final class NmeaLineAssembler {

  /** NMEA 0183 caps a sentence at 82 characters; the slack absorbs real-world overshoot. */
  public static final int MaxLineLength = 256;

  private final char[] line = new char[MaxLineLength];

  private int length;

  private boolean spoiled;

  private long droppedLines;

  /** Feeds the first {@code length} bytes of {@code bytes}, handing each complete line to {@code
   * sink}. */
  public void feed(final byte[] bytes, final int length, final Instant receivedAt, final LineSink sink) {
    for (var i = 0; i < length; i++) {
      // Masking turns a signed byte into 0..255, so high-bit bytes land above 0x7E instead of
      // below 0x20.
      var b = bytes[i] & 0xFF;
      // With CR LF, the second terminator finds an empty buffer and emits nothing; empty lines
      // never reach the sink.
      if (b == '\r' || b == '\n') {
        if (spoiled) {
          droppedLines++;
        } else if (this.length > 0) {
          // The timestamp is that of the read that completed the line, not the one that began it.
          sink.accept(new String(line, 0, this.length), receivedAt);
        }
        this.length = 0;
        spoiled = false;
      } else if (b < 0x20 || b > 0x7E) {
        // NUL, DEL, high-bit noise: line noise inside this line.
        spoiled = true;
      } else if (spoiled && (b == '$' || b == '!')) {
        // The line is already spoiled and this byte opens a fresh sentence. Drop the spoiled
        // line and start clean here.
        droppedLines++;
        spoiled = false;
        this.length = 0;
        line[this.length++] = (char) b;
      } else if (!spoiled) {
        // Exactly 256 characters still fit; the 257th printable byte spoils the line.
        if (this.length == MaxLineLength) {
          // Too long for any valid sentence: spoil it so the rest of it is not passed on.
          spoiled = true;
        } else {
          line[this.length++] = (char) b;
        }
      }
    }
  }

  /** Lines discarded because of a bad byte or excessive length since the start. */
  public long droppedLines() {
    return droppedLines;
  }
}
