package org.renriria.nogaos.experimental.app.radio.listen;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** The sound card line the demodulated stream is played to: mono 16-bit little-endian PCM. */
public final class LineOut implements SoundOut {

  /** The silence written ahead of a chunk when the buffer has run dry. */
  public static final int CushionMillis = 100;

  private final SourceDataLine line;
  private final byte[] cushion;

  private LineOut(SourceDataLine line, int sampleRate) {
    this.line = line;
    // For example, 48000 Hz gives 4800 samples, or 9600 bytes.
    this.cushion = new byte[sampleRate * CushionMillis / 1000 * 2]; // 16-bit samples
  }

  /** Opens the requested line, or fails. */
  public static LineOut open(int sampleRate) throws IOException {
    // Signed 16-bit PCM, one channel, little-endian.
    var format = new AudioFormat(sampleRate, 16, 1, true, false);
    try {
      var line = AudioSystem.getSourceDataLine(format);
      // A quarter second in bytes. For example, 48000 Hz gives 24000 bytes, or 12000 samples.
      line.open(format, sampleRate / 4 * 2); // A quarter second of buffer
      line.start();
      return new LineOut(line, sampleRate);
    } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
      throw new IOException("no sound output: " + e.getMessage(), e);
    }
  }

  @Override
  public void play(byte[] pcm, int length) {
    // Free space equal to the whole buffer means nothing is queued. The cushion gives playback 100
    // ms of slack before the new chunk.
    if (line.available() >= line.getBufferSize()) {
      line.write(cushion, 0, cushion.length); // Buffer ran dry - pad it with silence first
    }
    line.write(pcm, 0, length);
  }

  /** Drops everything buffered. */
  public void flush() {
    line.flush();
  }

  /** Waits for the buffer to empty. */
  public void drain() {
    line.drain();
  }

  /** How many bytes wait in the buffer to be played. */
  public int queuedBytes() {
    // Clamped so a reading with available above the buffer size never goes negative.
    return Math.max(0, line.getBufferSize() - line.available());
  }

  @Override
  public void close() {
    // Flushing before closing drops queued audio instead of playing it out.
    line.stop();
    line.flush();
    line.close();
  }
}
