package org.renriria.nogaos.experimental.app.radio.record;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Executor;

import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.fs.FsPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the takes as WAV files (a 44-byte header, then s16le mono PCM at 24 kHz) in the
 * recordings folder of the app's storage. Failures are unchecked.
 */
public final class RecordingShelf {
  private static final Logger log = LoggerFactory.getLogger(RecordingShelf.class);

  /** The store's root also holds settings.ini and stations.txt, so the recordings keep to a folder. */
  private static final FsPath Folder = FsPath.Root.resolve("recordings");
  private static final String Suffix = ".wav";
  public static final int HeaderBytes = 44;
  private static final DateTimeFormatter Stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss");

  /** A kept recording: its file name, with ".wav", and its length. */
  public record Entry(String name, long seconds) {
  }

  private final AppStorage storage;
  private final Executor lane;
  private final ZoneId zone;

  public RecordingShelf(AppStorage storage, Executor lane, ZoneId zone) {
    this.storage = storage;
    this.lane = lane;
    this.zone = zone;
  }

  /** Writes the take on the shelf's lane; a failure there is logged. */
  public void keepLater(Recorder.Take take) {
    lane.execute(() -> {
      try {
        keepNow(take);
      } catch (RuntimeException e) {
        log.warn("Could not keep the recording {}: {}", take.label(), e.toString());
      }
    });
  }

  /** Writes the take at once and answers its file name. */
  public synchronized String keepNow(Recorder.Take take) {
    var base = safe(take.label()) + " " + Stamp.format(Instant.ofEpochMilli(take.startedAt()).atZone(zone));
    var name = base.strip() + Suffix;
    for (int n = 2; storage.exists(Folder.resolve(name)); n++) {
      name = base.strip() + " (" + n + ")" + Suffix;
    }
    storage.write(Folder.resolve(name), wav(take.pcm()));
    return name;
  }

  /** The recordings, by name. */
  public List<Entry> list() {
    return storage.list(Folder).stream()
        .filter(entry -> !entry.folder() && entry.name().endsWith(Suffix))
        .map(entry -> new Entry(entry.name(), seconds(storage.read(entry.path()).length)))
        .toList();
  }

  /** The whole WAV file. */
  public byte[] read(String name) {
    return storage.read(Folder.resolve(name));
  }

  public void delete(String name) {
    storage.delete(Folder.resolve(name));
  }

  /** A canonical WAV file around the PCM: RIFF, a 16-byte fmt chunk, the data chunk. */
  static byte[] wav(byte[] pcm) {
    var out = ByteBuffer.allocate(HeaderBytes + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
    out.put("RIFF".getBytes(US_ASCII)).putInt(36 + pcm.length)
        .put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1) // PCM, mono
        .putInt(Recorder.SampleRate).putInt(Recorder.SampleRate * 2) // byte rate
        .putShort((short) 2).putShort((short) 16) // block align, bits
        .put("data".getBytes(US_ASCII)).putInt(pcm.length)
        .put(pcm);
    return out.array();
  }

  private static long seconds(int fileBytes) {
    return Math.max(0, fileBytes - HeaderBytes) / (Recorder.SampleRate * 2);
  }

  /** A label that can stand in a file name. */
  private static String safe(String label) {
    var cleaned = label.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").strip();
    return cleaned.isEmpty() ? "recording" : cleaned;
  }
}
