package org.renriria.nogaos.experimental.app.radio.listen;

import java.io.IOException;

/** Where the demodulated sound is played; closed when done. */
public interface SoundOut extends AutoCloseable {

  /** Plays {@code length} bytes of 16-bit mono PCM. */
  void play(byte[] pcm, int length) throws IOException;

  /**
   * Redeclared without throws, so callers and try-with-resources need not handle Exception.
   */
  @Override
  void close();
}
