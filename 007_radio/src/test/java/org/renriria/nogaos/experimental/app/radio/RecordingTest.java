/*
 * Drives a `Recorder` through its states with a fixed clock and a list as keeper, then writes
 * takes through `RecordingShelf` and reads them back as WAV files, and checks how `Playhead`
 * clamps positions. One second is 48,000 bytes of PCM: feeding `second` once adds 1000 ms, and
 * 96,000 bytes are listed as 2 seconds.
 */
package org.renriria.nogaos.experimental.app.radio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.gui.Waveform;
import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.experimental.app.radio.record.Playhead;
import org.renriria.nogaos.experimental.app.radio.record.Recorder;
import org.renriria.nogaos.experimental.app.radio.record.RecordingShelf;

/** The recorder's states and takes, and the WAV shelf the recordings dialog reads. */
class RecordingTest {

    private final byte[] second = new byte[48_000];
    private final List<Recorder.Take> takes = new ArrayList<>();
    /**
     * A constant clock gives every take the same start, and each kept take lands in `takes`.
     */
    private final Recorder recorder = new Recorder(() -> 1_000_000L, takes::add);

    @Test
    void whenSomeoneTalksWaitsForTheSquelchAndTakesAreCutAndKept() {
        recorder.setLabel("Channel 16");
        recorder.arm();
        // While armed, audio fed with `false` leaves it waiting; the next feed with `true` starts
        // the take.
        recorder.feed(second, second.length, false);
        assertEquals(Recorder.State.Waiting, recorder.state());
        assertTrue(recorder.listening());
        recorder.feed(second, second.length, true);
        assertEquals(Recorder.State.Recording, recorder.state());
        assertEquals(1000, recorder.elapsedMillis());

        recorder.setLabel("Channel 67");
        // The first cut keeps the take under the label it began with, "Channel 16"; the second cut
        // has no audio yet and keeps nothing.
        recorder.cut();
        recorder.cut();
        // This second starts a take labelled "Channel 67", which `stop` then keeps.
        recorder.feed(second, second.length, false);
        recorder.stop();
        assertEquals(Recorder.State.Idle, recorder.state());
        assertEquals(List.of("Channel 16", "Channel 67"), takes.stream().map(Recorder.Take::label).toList());

        // Started and finished with no audio, so no third take appears.
        recorder.recordNow();
        recorder.finish();
        assertEquals(2, takes.size(), "an empty take is not kept");
    }

    @Test
    void shelfKeepsWavFilesThatReadBackAndDelete(@TempDir final Path dir) {
        // `Runnable::run` makes the shelf write on the calling thread, and UTC with a zero start
        // time fixes the names it builds.
        RecordingShelf shelf = new RecordingShelf(new AppStorage(dir), Runnable::run, ZoneOffset.UTC);
        byte[] pcm = new byte[96_000];
        // The first byte stays 0, so the first 16-bit little-endian sample is 0x4000 = 16384 (0.5
        // of full scale) and the rest are 0x4040 = 16448.
        Arrays.fill(pcm, 1, pcm.length, (byte) 0x40);
        // The same label and start twice: the second name gains " (2)", and `list` gives that name
        // first.
        shelf.keepLater(new Recorder.Take("146.1 MHz", 0, pcm));
        shelf.keepNow(new Recorder.Take("146.1 MHz", 0, pcm));

        assertEquals(List.of(new RecordingShelf.Entry("146.1 MHz 1970-01-01 00.00.00 (2).wav", 2),
                new RecordingShelf.Entry("146.1 MHz 1970-01-01 00.00.00.wav", 2)), shelf.list());
        byte[] wav = shelf.read("146.1 MHz 1970-01-01 00.00.00.wav");
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // In the WAV header, offset 22 holds the channel count, 24 the sample rate, 40 the data
        // length, and the PCM starts at 44.
        assertEquals(24_000, header.getInt(24));
        assertEquals(1, header.getShort(22));
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        // The peaks near 16448 / 32768 ≈ 0.502 clear the 0.4 bound.
        assertTrue(Waveform.decode(new ByteArrayInputStream(wav)).peaks()[0] > 0.4f);

        shelf.delete("146.1 MHz 1970-01-01 00.00.00.wav");
        assertEquals(1, shelf.list().size());
    }

    @Test
    void playheadStaysOnWholeSamplesInsideTheData() {
        // Out-of-range fractions clamp to the first or last of 1001 samples; 0.5 lands on 500.
        assertEquals(0, Playhead.offsetOf(-0.5, 1001));
        assertEquals(1000, Playhead.offsetOf(2, 1001));
        assertEquals(500, Playhead.offsetOf(0.5, 1001));
        // A fraction is capped at 1.0, and a zero-length total gives 0 instead of dividing by
        // zero.
        assertEquals(1.0, Playhead.fractionOf(5000, 1000));
        assertEquals(0.0, Playhead.fractionOf(10, 0));
        // After being due at 0 it is not due again until 50 later, not at 49.
        Playhead head = new Playhead(50);
        assertTrue(head.due(0));
        assertTrue(!head.due(49) && head.due(50));
    }
}
