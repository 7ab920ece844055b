/*
 * Drives the receiver stack from raw NMEA text up to saved trips. Checksummed sentences are parsed
 * and fed by an NmeaDispatcher to a FixAggregator that builds a Fix. A ReadingFilter decides which
 * fixes become trip readings, and a TripRecorder produces trip text that TripFile reads back and
 * WorkingCopyKeeper keeps as a crash copy. The port test points the host serial layer at a file
 * through a system property, which is JVM-wide state and is cleared in a finally block so that
 * later tests do not see the test port.
 */
package org.renriria.nogaos.experimental.app.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.serial.SerialPortInfo;
import org.renriria.nogaos.api.serial.SerialPorts;
import org.renriria.nogaos.api.storage.cache.UserAppCache;
import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.fix.FixAggregator;
import org.renriria.nogaos.experimental.app.navigation.fix.FixQuality;
import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.renriria.nogaos.experimental.app.navigation.fix.ReceiverStatus;
import org.renriria.nogaos.experimental.app.navigation.fix.SourceKind;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaDispatcher;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaSentence;
import org.renriria.nogaos.experimental.app.navigation.source.BaudDetector;
import org.renriria.nogaos.experimental.app.navigation.source.Connection;
import org.renriria.nogaos.experimental.app.navigation.source.SerialReader;
import org.renriria.nogaos.experimental.app.navigation.store.WorkingCopyKeeper;
import org.renriria.nogaos.experimental.app.navigation.trip.EventKind;
import org.renriria.nogaos.experimental.app.navigation.trip.Reading;
import org.renriria.nogaos.experimental.app.navigation.trip.ReadingFilter;
import org.renriria.nogaos.experimental.app.navigation.trip.Trip;
import org.renriria.nogaos.experimental.app.navigation.trip.TripFile;
import org.renriria.nogaos.experimental.app.navigation.trip.TripRecorder;

/** A receiver on a serial port, the NMEA rules under it, and the trip files it records into. */
class ReceiverAndTripTest {

    /**
     * Source tag for every aggregator and fix built here; its kind is Receiver.
     */
    private static final FixSource Gps = new FixSource(SourceKind.Receiver, "gps");

    /** A sentence with its checksum. */
    private static String nmea(String body) {
        // Appends * and the checksum as two uppercase hex digits; Locale.ROOT keeps the digits
        // ASCII under any default locale.
        return String.format(Locale.ROOT, "$%s*%02X", body, NmeaSentence.checksum(body));
    }

    /**
     * The second sets both the time field and the latitude minutes, second * 10 in four digits, so
     * second 5 gives 4118.0050, 41 degrees 18.005 minutes; satellites are fixed at 08.
     */
    private static String gga(int second, int quality, String hdop) {
        return nmea(String.format(Locale.ROOT,
                "GPGGA,1200%02d.00,4118.%04d,N,00212.0000,E,%d,08,%s,12.0,M,49.0,M,,", second, second * 10, quality, hdop));
    }

    @Test
    void receiverOnAFilePortIsDetectedReadAndGoneAtTheEnd(@TempDir Path dir) throws Exception {
        var lines = new StringBuilder();
        // Six seconds of GGA and GSA pairs, each line ended by CRLF.
        for (int s = 0; s < 6; s++) {
            lines.append(gga(s, 1, "0.9")).append("\r\n");
            lines.append(nmea("GPGSA,A,3,02,05,12,15,18,21,24,29,,,,,1.6,0.9,1.3")).append("\r\n");
        }
        // A final line whose fields and checksum are both wrong; it must be counted, not end the
        // run.
        lines.append("$GPGGA,broken*00\r\n");
        Path file = Files.writeString(dir.resolve("gps.nmea"), lines);
        // With this property set, the port list is expected to include a port with id test that
        // reads the file.
        System.setProperty("host.serial.test", file.toString());
        try {
            var ports = new SerialPorts();
            SerialPortInfo port = ports.list().stream().filter(p -> p.id().equals("test")).findFirst().orElseThrow();
            // Each attempt gets 1.5 s; a file reads cleanly at any rate, so the first rate tried
            // must be the one found.
            var found = new BaudDetector(ports, Clock.systemUTC(), Duration.ofMillis(1500), 2).detect(port.id(), null);
            assertNotNull(found);
            assertEquals(9600, found.baudRate(), "the first rate tried answers");

            var connection = new Connection(FixSource.ofPort(port), found.baudRate(), found.connection(), Clock.systemUTC());
            // run blocks until the input is used up and then reports DeviceGone.
            assertEquals(SerialReader.End.DeviceGone, connection.run());
            // State is asked for just after the last sentence was read, so the fix is still
            // current.
            var state = connection.state(Instant.now());
            assertEquals(ReceiverStatus.HasFix, state.status());
            // Second 5 was last: 18.005 minutes over 60 is 0.3 + 0.005/60 degrees past 41.
            assertEquals(41.3 + 0.005 / 60, state.fix().position().latitude(), 1e-9, "the last fix");
            assertEquals(8, state.fix().satellitesUsed());
            // Only the broken final line counts; the twelve checksummed sentences do not.
            assertEquals(1, connection.dispatcher().counts().malformed());
            // A port with id replay and an empty second field is classed as Simulated rather than
            // Receiver.
            assertEquals(SourceKind.Simulated, FixSource.ofPort(new SerialPortInfo("replay", "")).kind());
        } finally {
            System.clearProperty("host.serial.test");
        }
    }

    @Test
    void sentencesNeedTheirChecksumAndGgaQualityDecidesReliability() {
        // A correct checksum over empty satellite fields still parses.
        assertNotNull(NmeaSentence.parse(nmea("GPGSA,A,3,,,,,,,,,,,,,1.6,0.9,1.3")));
        // *00 does not match this body, so parse returns null instead of throwing.
        assertNull(NmeaSentence.parse("$GPGSA,A,3,,,,,,,,,,,,,1.6,0.9,1.3*00"));
        // Anything after the two hex digits rejects the whole line.
        assertNull(NmeaSentence.parse(nmea("GPGSA,A,3") + "x"), "text after the checksum");
        // For this proprietary sentence the type is UBX: only the leading P is dropped.
        assertEquals("UBX", NmeaSentence.parse(nmea("PUBX,00")).type());

        var now = Instant.now();
        // Each row holds a GGA quality digit, the expected FixQuality and the expected reliable
        // flag: 2 is differential and trusted, 6 is estimated and not.
        for (var c : new Object[][] {{2, FixQuality.Differential, true}, {6, FixQuality.Estimated, false}}) {
            // A fresh dispatcher and aggregator per row keep one row's fix out of the next.
            var dispatcher = new NmeaDispatcher();
            var aggregator = new FixAggregator(Gps);
            // attach links the aggregator to the dispatcher before any sentence is fed.
            aggregator.attach(dispatcher);
            dispatcher.accept(gga(1, (int) c[0], "0.9"), now);
            Fix fix = aggregator.fix(now);
            assertEquals(c[1], fix.quality());
            assertEquals(c[2], fix.reliable());
        }
        var dispatcher = new NmeaDispatcher();
        var aggregator = new FixAggregator(Gps);
        aggregator.attach(dispatcher);
        dispatcher.accept(gga(1, 0, "0.9"), now);
        // With GGA quality 0 the aggregator yields no fix at all.
        assertNull(aggregator.fix(now), "quality 0 is no fix");
    }

    /**
     * The values 6.0, 90.0, null and 8 are the same in every fix here; only time, position,
     * quality and HDOP vary.
     */
    private static Fix fix(Instant at, Position where, FixQuality quality, Double hdop) {
        return new Fix(at, where, 6.0, 90.0, null, quality, 8, hdop, Gps);
    }

    @Test
    void readingFilterKeepsOnlyFarEnoughLaterAndPlausibleFixes() {
        var filter = new ReadingFilter();
        var t0 = Instant.parse("2026-06-01T10:00:00Z");
        var here = new Position(41.3, 2.2);
        var last = new Reading(t0, here, 6.0, 90.0);
        // 20 m east: metres over 1852 * 60 per degree of longitude at the equator, widened by
        // 1/cos(41.3 degrees).
        var east20m = new Position(41.3, 2.2 + 20 / (1852.0 * 60 * Math.cos(Math.toRadians(41.3))));

        // With no last reading, a good fix is accepted.
        assertTrue(filter.accepts(fix(t0, here, FixQuality.Autonomous, 0.9), null));
        // Estimated quality is refused even when the fix is far enough away and late enough.
        assertFalse(filter.accepts(fix(t0.plusSeconds(10), east20m, FixQuality.Estimated, 0.9), last));
        // HDOP 5.1 is refused while 5.0 below is accepted, so the limit of 5.0 is inclusive.
        assertFalse(filter.accepts(fix(t0.plusSeconds(10), east20m, FixQuality.Autonomous, 5.1), last));
        // 4 s after the last reading is too soon; the 10 s in the other cases is enough.
        assertFalse(filter.accepts(fix(t0.plusSeconds(4), east20m, FixQuality.Autonomous, 0.9), last));
        // 0.00005 degrees of longitude at 41.3 degrees is about 4.2 m, too close; 20 m is far
        // enough.
        assertFalse(filter.accepts(fix(t0.plusSeconds(10), new Position(41.3, 2.20005), FixQuality.Autonomous, 0.9), last));
        assertTrue(filter.accepts(fix(t0.plusSeconds(10), east20m, FixQuality.Autonomous, 5.0), last));

        // A jump of a mile in ten seconds is refused four times, then believed.
        var farAway = new Position(41.3 + 1 / 60.0, 2.2);
        // The filter keeps state between calls: the same jump of a mile in 10 s, about 360 kn, is
        // refused four times and accepted on the fifth.
        for (int i = 0; i < 4; i++) {
            assertFalse(filter.accepts(fix(t0.plusSeconds(10), farAway, FixQuality.Autonomous, 0.9), last));
        }
        assertTrue(filter.accepts(fix(t0.plusSeconds(10), farAway, FixQuality.Autonomous, 0.9), last));
    }

    @Test
    void recordedTripSurvivesItsFileAndItsCrashCopy(@TempDir Path dir) throws Exception {
        var t0 = Instant.parse("2026-06-01T10:00:00Z");
        var recorder = new TripRecorder(new Trip("Sitges", t0, SourceKind.Receiver, "gps"));
        recorder.event(EventKind.SourceConnected, "gps", t0);
        for (int i = 0; i < 5; i++) {
            // Five fixes 10 s apart, each 0.001 degrees of longitude east of the one before.
            recorder.fix(fix(t0.plusSeconds(10L * i), new Position(41.3, 2.2 + 0.001 * i), FixQuality.Autonomous, 0.9), Gps);
        }
        // A null fix records loss of the fix; it becomes the last event in the file.
        recorder.fix(null, Gps);
        // Four steps of 0.001 degrees at 41.3 degrees: 4 * 0.001 * 60 * cos(41.3 degrees) is about
        // 0.18 NM.
        assertEquals(4 * 0.001 * 60 * Math.cos(Math.toRadians(41.3)), recorder.distanceNm(), 0.01);
        String text = recorder.takeText();

        // The name comes back from the text, Sitges, not from the second argument.
        Trip back = TripFile.read(text, "ignored");
        assertEquals("Sitges", back.name());
        // All five fixes passed the filter and became readings.
        assertEquals(5, back.readings().size());
        assertEquals(EventKind.SourceConnected, back.events().get(0).kind());
        assertEquals(EventKind.FixLost, back.events().get(back.events().size() - 1).kind());
        // Text without the trip header is NotATrip.
        assertEquals(TripFile.Problem.NotATrip,
                assertThrows(TripFile.Unreadable.class, () -> TripFile.read("hello\n", "x")).problem());
        assertEquals(TripFile.Problem.NoSource,
                assertThrows(TripFile.Unreadable.class, () -> TripFile.read("navigation-trip 1\nname x\n", "x")).problem());

        // Runnable::run does the save work on the calling thread, so the copy is on disk when save
        // returns.
        var keeper = new WorkingCopyKeeper(new UserAppCache(dir), Runnable::run);
        keeper.save("/trips/sitges.trip", recorder.takeCopyText());
        // A second save to the same destination replaces the first copy.
        keeper.save("/trips/sitges.trip", text + "");
        // A new keeper over the same cache directory finds the copy, as it would after a restart.
        var copy = new WorkingCopyKeeper(new UserAppCache(dir), Runnable::run).find();
        assertEquals("/trips/sitges.trip", copy.destination());
        assertEquals(text, copy.tripText());
        keeper.discard();
        assertNull(keeper.find());
    }
}
