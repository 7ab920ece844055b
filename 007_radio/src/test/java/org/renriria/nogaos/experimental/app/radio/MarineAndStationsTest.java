/*
 * Checks lookups and stepping over the bundled marine channels, and that a list of stations
 * written by `RadioStore` reads back equal through a fresh store on the same directory. Stepping
 * works on the channels sorted by frequency, so a frequency between two channels still has a
 * neighbour on each side.
 */
package org.renriria.nogaos.experimental.app.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.experimental.app.radio.marine.MarineChannel;
import org.renriria.nogaos.experimental.app.radio.marine.MarineChannels;
import org.renriria.nogaos.experimental.app.radio.stations.RadioStore;
import org.renriria.nogaos.experimental.app.radio.stations.Station;
import org.renriria.nogaos.experimental.app.radio.tuning.Band;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;

/** The bundled marine channels and their stepping; the station file. */
class MarineAndStationsTest {

    @Test
    void bundledChannelsStepByFrequency() throws Exception {
        MarineChannels channels = MarineChannels.bundled();
        assertEquals(new MarineChannel(16, 156_800_000), channels.number(16));
        assertTrue(channels.all().stream().allMatch(c -> Band.MarineVhf.contains(c.listenHz())));
        List<MarineChannel> sorted = channels.byFrequency();
        MarineChannel lowest = sorted.get(0);
        MarineChannel highest = sorted.get(sorted.size() - 1);
        // Stepping past either end of the sorted list gives null instead of wrapping round.
        assertNull(channels.step(lowest.listenHz(), -1));
        assertNull(channels.step(highest.listenHz(), 1));
        assertEquals(sorted.get(1), channels.step(lowest.listenHz(), 1));
        // By frequency, the channel after 16 at 156.800 MHz is 76 at 156.825 MHz.
        assertEquals(new MarineChannel(76, 156_825_000), channels.step(156_800_000, 1));
        // Off channel: the next one on either side, and the nearest.
        assertEquals(new MarineChannel(16, 156_800_000), channels.step(156_810_000, -1));
        assertEquals(new MarineChannel(16, 156_800_000), channels.nearest(156_810_000));
        // Not an exact channel frequency, so `indexOf` gives -1 and `at` gives null.
        assertEquals(-1, channels.indexOf(156_810_000));
        assertNull(channels.at(156_810_000));
        assertNull(MarineChannels.none().nearest(156_800_000));
    }

    @Test
    void stationsRoundTripThroughTheStationFile(@TempDir final Path dir) {
        RadioStore store = new RadioStore(new AppStorage(dir));
        List<Station> stations = List.of(
                new Station(Station.clean(" Tone\tFM\r\n "), 88_300_000, Mode.WideFm, 38),
                new Station("Channel 16", 156_800_000, Mode.NarrowFm, 25));
        assertEquals("ToneFM", stations.get(0).name());
        assertEquals("", Station.clean("\t\n "));
        store.saveStations(stations);
        // A new store on the same directory reads the saved file, so equality proves the round
        // trip.
        assertEquals(stations, new RadioStore(new AppStorage(dir)).stations());
    }
}
