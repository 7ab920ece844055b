// Stand-in of the host API: one running host program, read through its standard output.
package org.renriria.nogaos.api.hostprograms;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** A running program: its output, its exit code, and a way to stop it. */
public final class HostProgramRun {

    private final Process process;
    private final InputStream output;
    private final Runnable onClose;
    private boolean closed;

    HostProgramRun(Process process, Runnable onClose) {
        this.process = process;
        this.output = process.getInputStream();
        this.onClose = onClose;
    }

    /** Reads what the program wrote: the bytes read, 0 when nothing came within the time, -1 at its end. */
    public int read(byte[] buffer, int timeoutMs) throws IOException {
        long until = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            int ready = output.available();
            if (ready > 0) {
                return output.read(buffer, 0, Math.min(ready, buffer.length));
            }
            if (!process.isAlive()) {
                // What is left in the pipe, then the end.
                return output.read(buffer, 0, buffer.length);
            }
            if (System.nanoTime() >= until) {
                return 0;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }

    /** The exit code once the program has ended (waiting a moment for it), or -1 while it runs. */
    public int exitCode() {
        try {
            return process.waitFor(1, TimeUnit.SECONDS) ? process.exitValue() : -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Stops the program and everything it started. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            output.close();
        } catch (IOException ignored) {
            // Nothing more to read either way.
        }
        onClose.run();
    }
}
