package org.renriria.nogaos.experimental.app.radio.marine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** The marine channel list: in channel order, and in frequency order for stepping and the slider. */
public final class MarineChannels {

  /** The bundled list: one channel a line, its number and its listen frequency in Hz. */
  private static final String Resource = "channels.txt";

  private final List<MarineChannel> all;
  private final List<MarineChannel> byFrequency;

  private MarineChannels(List<MarineChannel> all) {
    this.all = List.copyOf(all);
    this.byFrequency = all.stream().sorted(Comparator.comparingLong(MarineChannel::listenHz)).toList();
  }

  /** The international channels shipped with the app. */
  public static MarineChannels bundled() throws IOException {
    try (InputStream in = MarineChannels.class.getResourceAsStream(Resource)) {
      if (in == null) {
        throw new IOException("missing resource " + Resource);
      }
      return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** No channels at all. */
  public static MarineChannels none() {
    return new MarineChannels(List.of());
  }

  /** Reads lines of "number frequency"; blank lines and lines starting with # are skipped. */
  static MarineChannels parse(String text) throws IOException {
    var channels = new ArrayList<MarineChannel>();
    for (var raw : text.split("\n")) {
      var line = raw.strip();
      if (line.isEmpty() || line.startsWith("#")) continue;
      var fields = line.split("\\s+");
      try {
        channels.add(new MarineChannel(Integer.parseInt(fields[0]), Long.parseLong(fields[1])));
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
        throw new IOException("bad channel line: " + line, e);
      }
    }
    return new MarineChannels(channels);
  }

  /** In channel order. */
  public List<MarineChannel> all() {
    return all;
  }

  /** In frequency order, lowest first. */
  public List<MarineChannel> byFrequency() {
    return byFrequency;
  }

  /** The place of the channel on exactly this frequency in {@link #byFrequency()}, or -1. */
  public int indexOf(long hz) {
    for (int index = 0; index < byFrequency.size(); index++) {
      if (byFrequency.get(index).listenHz() == hz) return index;
    }
    return -1;
  }

  /** The channel on exactly this frequency, or null. */
  public @Nullable MarineChannel at(long hz) {
    int index = indexOf(hz);
    return index < 0 ? null : byFrequency.get(index);
  }

  /** The channel with this number, or null. */
  public @Nullable MarineChannel number(int number) {
    for (var channel : all) {
      if (channel.number() == number) return channel;
    }
    return null;
  }

  /** The next channel above (direction > 0) or below the frequency, or null past either end. */
  public @Nullable MarineChannel step(long hz, int direction) {
    if (direction > 0) {
      for (var channel : byFrequency) {
        if (channel.listenHz() > hz) return channel;
      }
    } else {
      for (int index = byFrequency.size() - 1; index >= 0; index--) {
        if (byFrequency.get(index).listenHz() < hz) return byFrequency.get(index);
      }
    }
    return null;
  }

  /** The channel nearest the frequency, the lower one on a tie; null only when there are none. */
  public @Nullable MarineChannel nearest(long hz) {
    @Nullable MarineChannel best = null;
    for (var channel : byFrequency) {
      if (best == null || Math.abs(channel.listenHz() - hz) < Math.abs(best.listenHz() - hz)) best = channel;
    }
    return best;
  }
}
