// Stand-in of the host API: an open serial port.
package org.renriria.nogaos.api.serial;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * An open port fed from a file or fifo: a thread reads the file, and {@link #read} hands its bytes on no faster
 * than the rate allows (ten bits a byte). The file's end, or a failing read, is the device gone.
 */
public final class SerialConnection implements AutoCloseable {

    private static final byte[] End = new byte[0];

    private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>(64);
    private final Thread feeder;
    private final long bytesPerSecond;
    private final long opened = System.nanoTime();
    private byte[] pending = new byte[0];
    private int offset;
    private long delivered;
    private boolean gone;
    private volatile boolean closed;
    private volatile @Nullable InputStream stream;

    SerialConnection(Path file, int baud) {
        this.bytesPerSecond = Math.max(1, baud / 10);
        this.feeder = Thread.ofPlatform().name("serial " + file.getFileName()).daemon().unstarted(() -> feed(file));
        feeder.start();
    }

    private void feed(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            stream = in;
            byte[] buffer = new byte[256];
            for (int n = in.read(buffer); n >= 0 && !closed; n = in.read(buffer)) {
                if (n > 0) {
                    chunks.put(Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException | InterruptedException e) {
            // Either way the device is gone.
        }
        try {
            if (!closed) {
                chunks.put(End);
            }
        } catch (InterruptedException e) {
            // Closed meanwhile: nobody reads any more.
        }
    }

    /**
     * Reads what has arrived, waiting at most the timeout.
     *
     * @return the bytes read, 0 when none came in time
     * @throws IOException when the port is closed or the device is gone
     */
    public int read(byte[] buffer, int timeoutMs) throws IOException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        try {
            for (;;) {
                if (closed) {
                    throw new IOException("the port is closed");
                }
                if (gone) {
                    throw new IOException("the device is gone");
                }
                long left = deadline - System.nanoTime();
                if (offset == pending.length) {
                    byte[] next = chunks.poll(Math.max(0, left), TimeUnit.NANOSECONDS);
                    if (next == null) {
                        return 0;
                    }
                    if (next == End) {
                        gone = true;
                        continue;
                    }
                    pending = next;
                    offset = 0;
                }
                long allowed = (System.nanoTime() - opened) * bytesPerSecond / 1_000_000_000L - delivered;
                if (allowed > 0) {
                    int n = (int) Math.min(allowed, Math.min(buffer.length, pending.length - offset));
                    System.arraycopy(pending, offset, buffer, 0, n);
                    offset += n;
                    delivered += n;
                    return n;
                }
                long wait = 1_000_000_000L / bytesPerSecond;
                if (wait > left) {
                    TimeUnit.NANOSECONDS.sleep(Math.max(0, left));
                    return 0;
                }
                TimeUnit.NANOSECONDS.sleep(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /** Closes the port; a read after it fails. */
    @Override
    public void close() {
        closed = true;
        feeder.interrupt();
        InputStream in = stream;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Closed either way.
            }
        }
    }
}
