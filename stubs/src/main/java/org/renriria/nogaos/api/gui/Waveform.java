// Stand-in of the host API: the outline of a sound, decoded from a WAV file, for a seek bar to show.
package org.renriria.nogaos.api.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The loudest sample of each of up to {@link #Columns} equal stretches of a sound, 0 to 1. */
public final class Waveform {

    /** How many stretches a sound is cut into at most. */
    public static final int Columns = 600;

    private final float[] peaks;

    private Waveform(float[] peaks) {
        this.peaks = peaks;
    }

    /** The peaks of a 16-bit PCM WAV file; an unchecked exception when it is not one. */
    public static Waveform decode(InputStream wav) {
        byte[] bytes;
        try {
            bytes = wav.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
            throw new IllegalArgumentException("not a WAV file");
        }
        int channels = 1;
        int bits = 16;
        int at = 12;
        while (at + 8 <= bytes.length) {
            int id = buffer.getInt(at);
            int size = buffer.getInt(at + 4);
            int body = at + 8;
            if (id == 0x20746d66 && body + 16 <= bytes.length) { // "fmt "
                channels = Math.max(1, buffer.getShort(body + 2));
                bits = buffer.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                if (bits != 16) {
                    throw new IllegalArgumentException("not 16-bit PCM");
                }
                int end = size < 0 ? bytes.length : (int) Math.min(bytes.length, (long) body + size);
                return new Waveform(peaks(buffer, body, end, channels));
            }
            at = body + Math.max(0, size) + (size & 1);
        }
        throw new IllegalArgumentException("no sound data");
    }

    private static float[] peaks(ByteBuffer buffer, int from, int to, int channels) {
        int frames = (to - from) / (2 * channels);
        int columns = Math.min(Columns, frames);
        float[] peaks = new float[columns];
        for (int frame = 0; frame < frames; frame++) {
            int column = (int) ((long) frame * columns / frames);
            for (int c = 0; c < channels; c++) {
                float value = Math.abs(buffer.getShort(from + 2 * (frame * channels + c))) / 32768f;
                peaks[column] = Math.max(peaks[column], value);
            }
        }
        return peaks;
    }

    /** The peaks, oldest first. */
    public float[] peaks() {
        return peaks.clone();
    }
}
