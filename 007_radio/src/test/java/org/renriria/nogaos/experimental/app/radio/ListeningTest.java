/*
 * Runs the listening loop on a daemon thread against a capture file written before each test, and
 * watches it through shared collections. The `events` queue gets each started `Tuning` and each
 * ending `Outcome`, `heard` gathers the PCM the loop plays, and `takes` gathers every recording
 * take it hands over. Tests change station by calling `retuner.want` while the loop runs, then
 * poll `events` to wait until the loop has taken the change. Two system properties point the host
 * programs at `../stubs/bin` and the capture file; both are cleared after each test.
 */
package org.renriria.nogaos.experimental.app.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.hostprograms.HostPrograms;
import org.renriria.nogaos.experimental.app.radio.dsp.Monitor;
import org.renriria.nogaos.experimental.app.radio.dsp.Squelch;
import org.renriria.nogaos.experimental.app.radio.listen.Listening;
import org.renriria.nogaos.experimental.app.radio.listen.Outcome;
import org.renriria.nogaos.experimental.app.radio.listen.SoundOut;
import org.renriria.nogaos.experimental.app.radio.record.Recorder;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;
import org.renriria.nogaos.experimental.app.radio.tuning.Retuner;
import org.renriria.nogaos.experimental.app.radio.tuning.Tuning;

/** The listening loop on the stand-in rtl_sdr (stubs/bin), which streams a made-up capture. */
class ListeningTest {

    /**
     * A fresh directory for each test, holding `capture.cu8` and, in the failure test, standing
     * empty as a programs path.
     */
    @TempDir Path dir;

    /**
     * Shared by both threads: the test calls `want` and the loop reads it, and `centreHz` reports
     * where the capture is centred.
     */
    private final Retuner retuner = new Retuner();
    /**
     * The loop's `SoundOut` writes here on the loop thread and `toneAfter` reads on the test
     * thread, so both sides lock on it.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /**
     * A blocking queue so the test can wait with a timeout; a run gives its started tuning first
     * and its outcome last.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * A copy-on-write list because the loop thread adds takes while the test reads the size.
     */
    private final List<Recorder.Take> takes = new CopyOnWriteArrayList<>();

    @BeforeEach
    void capture() throws Exception {
        // WBFM 1 kHz at +300 kHz, AM 500 Hz at +100 kHz.
        byte[] wide = Signals.iq(0.5, 300_000, 1000, 75_000);
        // Same duration as `wide`, so both arrays have 2,400,000 bytes and can be mixed index by
        // index.
        byte[] am = Signals.iq(0.5, 100_000, 500, 0);
        // Halving each unsigned byte before adding keeps the sum in 0..254; for example 255/2 +
        // 255/2 = 127 + 127 = 254, so neither station overflows the u8 range.
        for (int k = 0; k < wide.length; k++) wide[k] = (byte) ((wide[k] & 0xff) / 2 + (am[k] & 0xff) / 2);
        Files.write(dir.resolve("capture.cu8"), wide);
        // Made absolute because `../stubs/bin` only resolves against the test's working directory.
        System.setProperty("host.programs.path", Path.of("../stubs/bin").toAbsolutePath().toString());
        System.setProperty("host.env.RTL_SDR_IQ_FILE", dir.resolve("capture.cu8").toString());
    }

    @AfterEach
    void clear() {
        // Cleared so a later test never inherits a programs path or capture file from this one.
        System.clearProperty("host.programs.path");
        System.clearProperty("host.env.RTL_SDR_IQ_FILE");
    }

    @Test
    void listensFollowsRetunesRecordsAndStops() throws Exception {
        // 100.3 MHz lies 300 kHz above the 100 MHz centre the retuner picks, where the wide FM
        // station of the capture sits.
        Listening loop = start(new Tuning(100_300_000, Mode.WideFm, 25));
        // The first event is the started tuning; the longer wait covers the program starting up.
        assertEquals(new Tuning(100_300_000, Mode.WideFm, 25), events.poll(10, TimeUnit.SECONDS));
        assertEquals(1000, toneAfter(1500), 30);

        // Within the captured band only the shift and the demodulator change; the centre stays.
        loop.wishRecording(Listening.RecordingWish.RecordNow);
        // 100.1 MHz is 100 kHz above the centre, on the AM station, and well inside the 2.4 MHz
        // capture, so the centre stays at 100 MHz.
        retuner.want(new Tuning(100_100_000, Mode.Am, 25), now());
        assertEquals(new Tuning(100_100_000, Mode.Am, 25), events.poll(5, TimeUnit.SECONDS));
        assertEquals(100_000_000, retuner.centreHz());
        assertEquals(500, toneAfter(1200), 15);
        // Recording was asked for before the retune, so the retune cuts exactly one take.
        assertEquals(1, takes.size(), "the take is cut at the retune");

        // Beyond it the capture restarts on the new centre.
        retuner.want(new Tuning(101_300_000, Mode.WideFm, 25), now());
        // 101.3 MHz is 1.3 MHz from 100 MHz, more than half the 2.4 MHz capture, so the capture
        // restarts centred on 101 MHz.
        assertEquals(new Tuning(101_300_000, Mode.WideFm, 25), events.poll(5, TimeUnit.SECONDS));
        assertEquals(101_000_000, retuner.centreHz());
        // Gives the restarted capture time to run so the recording is seen to carry on across the
        // restart.
        Thread.sleep(500);
        assertEquals(Recorder.State.Recording, loop.recordingState());

        loop.stop();
        assertEquals(Outcome.of(Outcome.Kind.Stopped), events.poll(5, TimeUnit.SECONDS));
        assertEquals(3, takes.size(), "cut at the shift, at the restart, and kept at the end");
        assertTrue(takes.get(2).millis() > 0);
    }

    @Test
    void aShiftWithinTheBandRestartsTheQuietTimer() throws Exception {
        Listening loop = start(new Tuning(100_300_000, Mode.WideFm, 25));
        loop.setSquelch(Squelch.Max);
        assertNotNull(events.poll(10, TimeUnit.SECONDS));
        Thread.sleep(1500);
        assertTrue(loop.quiet());

        retuner.want(new Tuning(100_100_000, Mode.Am, 25), now());
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        // Asked right after the retune: a shift within the band restarts the timer, so `quiet` is
        // false again.
        assertFalse(loop.quiet(), "the new station is heard for a second before it reads quiet");
        loop.stop();
    }

    @Test
    void missingProgramOrDeviceEndsWithItsNotice() throws Exception {
        // An empty directory as programs path means `rtl_sdr` cannot be found, and the only event
        // is `NotInstalled`.
        System.setProperty("host.programs.path", dir.toString());
        start(new Tuning(100_300_000, Mode.WideFm, 25));
        assertEquals(Outcome.of(Outcome.Kind.NotInstalled), events.poll(5, TimeUnit.SECONDS));

        System.setProperty("host.programs.path", Path.of("../stubs/bin").toAbsolutePath().toString());
        // With the programs back but a capture file that does not exist, the run first reports its
        // tuning and then ends with `NoReceiver`.
        System.setProperty("host.env.RTL_SDR_IQ_FILE", dir.resolve("none.cu8").toString());
        start(new Tuning(100_300_000, Mode.WideFm, 25));
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        assertEquals(new Outcome(Outcome.Kind.NoReceiver, 1, null), events.poll(5, TimeUnit.SECONDS));
    }

    private Listening start(final Tuning tuning) {
        // Wanted before the loop is built, so the loop finds a tuning as soon as it starts.
        retuner.want(tuning, now());
        Listening loop = new Listening(new HostPrograms(), retuner, rate -> new SoundOut() {
            @Override public void play(final byte[] pcm, final int length) {
                synchronized (heard) { heard.write(pcm, 0, length); }
            }
            @Override public void close() { }
        }, ListeningTest::now, millis -> {
            try {
                // The sleeper the loop uses for its waits; on interrupt it restores the flag so
                // the loop can still see it.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, new Listening.Events() {
            @Override public void started(final Tuning spec) { events.add(spec); }
            @Override public void ended(final Outcome outcome) { events.add(outcome); }
        }, new Monitor(), new Listening.Keeper() {
            @Override public void keepLater(final Recorder.Take take) { takes.add(take); }
            @Override public void keepNow(final Recorder.Take take) { takes.add(take); }
        }, System::currentTimeMillis);
        // A daemon thread, so a loop that a test leaves running does not hold the JVM open.
        Thread.ofPlatform().daemon().start(loop);
        return loop;
    }

    /** The tone of what is played over the next while. */
    private double toneAfter(final long millis) throws InterruptedException {
        // Cleared first so only audio played during this window is measured.
        synchronized (heard) { heard.reset(); }
        Thread.sleep(millis);
        byte[] pcm;
        synchronized (heard) { pcm = heard.toByteArray(); }
        // The played PCM is 16-bit little-endian, read here at 48 kHz to match `Signals.toneHz`.
        var samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        float[] audio = new float[samples.remaining()];
        for (int k = 0; k < audio.length; k++) audio[k] = samples.get(k);
        return Signals.toneHz(audio, 48_000);
    }

    /**
     * Monotonic milliseconds from `nanoTime`, used both for `want` and as the loop's clock.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}
