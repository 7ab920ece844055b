/*
 * Checks the navigation arithmetic and two text formats against fixed figures. The figures are
 * great-circle distance and initial bearing, distance, bearing, VMG and arrival time toward a
 * target, and daylight reckoned on the boat's own local day. The formats are a GPX round trip of
 * own waypoints and an INI round trip of settings that must also tolerate hand edits. Each test
 * builds its inputs from the shared Barcelona position and asserts only on returned values, so the
 * tests share no mutable state and can run in any order.
 */
package org.renriria.nogaos.experimental.app.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.renriria.nogaos.experimental.app.navigation.geo.Approach;
import org.renriria.nogaos.experimental.app.navigation.geo.Earth;
import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.gpx.GpxReader;
import org.renriria.nogaos.experimental.app.navigation.gpx.GpxWriter;
import org.renriria.nogaos.experimental.app.navigation.settings.Settings;
import org.renriria.nogaos.experimental.app.navigation.sun.SunTimes;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointKind;

/** Great-circle figures, destination figures, and the own-places and settings files. */
class GeoAndFilesTest {

    /**
     * Shared start point; the cases below treat the first argument of Position as latitude and the
     * second as longitude, both in degrees.
     */
    private static final Position Barcelona = new Position(41.3851, 2.1734);

    @Test
    void greatCircleMatchesKnownDistancesAndBearings() {
        // One degree of latitude is the mean radius times pi/180: 111.195 km, about 60.04 NM.
        var north = new Position(42.3851, 2.1734);
        // The 0.01 m tolerance leaves no room for an ellipsoid, so distanceMetres must work on a
        // sphere of radius Earth.MeanRadiusMetres.
        assertEquals(Earth.MeanRadiusMetres * Math.PI / 180, GreatCircle.distanceMetres(Barcelona, north), 0.01);
        // 111195 m divided by 1852 m per nautical mile gives 60.04 NM.
        assertEquals(60.04, GreatCircle.distanceNm(Barcelona, north), 0.01);
        // Barcelona to Madrid is about 505 km.
        assertEquals(505_000, GreatCircle.distanceMetres(Barcelona, new Position(40.4168, -3.7038)), 3_000);
        // A quarter of the equator.
        assertEquals(Earth.MeanRadiusMetres * Math.PI / 2,
                GreatCircle.distanceMetres(new Position(0, 0), new Position(0, 90)), 0.01);

        // Bearings are degrees clockwise from north: due north gives 0 and the reverse leg gives
        // 180.
        assertEquals(0, GreatCircle.initialBearing(Barcelona, north), 1e-9);
        assertEquals(180, GreatCircle.initialBearing(north, Barcelona), 1e-9);
        assertEquals(90, GreatCircle.initialBearing(new Position(0, 0), new Position(0, 1)), 1e-9);
        // Due west must come out as 270, so the result lies in 0 to 360 rather than -180 to 180.
        assertEquals(270, GreatCircle.initialBearing(new Position(0, 1), new Position(0, 0)), 1e-9);
        // Coincident points must give exactly 0 for both bearing and distance, compared with no
        // tolerance, not NaN or a rounding residue.
        assertEquals(0, GreatCircle.initialBearing(Barcelona, Barcelona));
        assertEquals(0, GreatCircle.distanceMetres(Barcelona, Barcelona));
    }

    @Test
    void destinationFiguresFollowCourseAndSpeed() {
        // A fixed instant lets the ETA be compared exactly below.
        var now = Instant.parse("2026-06-01T10:00:00Z");
        // 0.2 degrees of latitude is 12 minutes of arc, 12 NM.
        var target = new Position(41.3851 + 0.2, 2.1734); // 12 NM north
        // The test passes 6.0 as speed in knots and 0.0 as course in degrees, so the boat heads
        // straight at the target.
        var heading = Approach.toward(Barcelona, target, 6.0, 0.0, now);
        assertEquals(12.0, heading.distanceNm(), 0.01);
        assertEquals(0.0, heading.bearing(), 1e-9);
        // With course and bearing equal, the whole 6 kn counts toward the target; the reverse
        // course below counts all of it away, -6.
        assertEquals(6.0, heading.vmgKnots(), 1e-9);
        // 12 NM at a VMG of 6 kn is 2 h, 7200 s; the 10 s tolerance absorbs the rounding of the 12
        // NM figure.
        assertEquals(7200, heading.timeToGo().toSeconds(), 10, "12 NM at 6 kn is two hours");
        // The ETA must be exactly the given now plus timeToGo, not a fresh clock reading.
        assertEquals(now.plus(heading.timeToGo()), heading.eta());

        var away = Approach.toward(Barcelona, target, 6.0, 180.0, now);
        assertEquals(-6.0, away.vmgKnots(), 1e-9);
        // A negative VMG means no arrival, so eta is null rather than a time in the past.
        assertNull(away.eta());
        // With no speed and no course, VMG is null rather than zero.
        assertNull(Approach.toward(Barcelona, target, null, null, now).vmgKnots());
    }

    @Test
    void daylightAndDarkArrivalsGoByTheDayWhereTheBoatIs() {
        // 18:00 in San Francisco on 20 June, past UTC midnight; the sun sets near 20:35.
        var sanFrancisco = new Position(37.77, -122.42);
        // 01:00 UTC on the 21st is 18:00 local on the 20th, so sunset must be taken for the local
        // date, not the UTC date.
        var evening = Instant.parse("2026-06-21T01:00:00Z");
        // 18:00 to about 20:35 local leaves about 155 minutes, give or take 10.
        assertEquals(155, SunTimes.daylightLeft(sanFrancisco, evening).toMinutes(), 10);
        assertFalse(SunTimes.inTheDark(sanFrancisco, evening));
        // 05:00 UTC is 22:00 local, after sunset.
        assertTrue(SunTimes.inTheDark(sanFrancisco, Instant.parse("2026-06-21T05:00:00Z")));
        // 07:00 in Tokyo on 22 June, before UTC midnight; the sun rose near 04:25 and sets near 19:00.
        var tokyo = new Position(35.68, 139.69);
        // 22:00 UTC on the 21st is 07:00 local on the 22nd, the day after the UTC date.
        var morning = Instant.parse("2026-06-21T22:00:00Z");
        assertFalse(SunTimes.inTheDark(tokyo, morning));
        // 07:00 to about 19:00 local is 720 minutes.
        assertEquals(720, SunTimes.daylightLeft(tokyo, morning).toMinutes(), 10);
    }

    @Test
    void ownPlacesSurviveTheGpxFile() {
        // The cases are a name full of XML-special characters, a position in the south-west
        // quadrant, and coordinates so close to zero that Double.toString would print them in
        // exponent form.
        var places = List.of(
                Waypoint.own("a-1", "Cala <Fosca> & \"Sol\"", new Position(41.85, 3.13), WaypointKind.Anchorage),
                Waypoint.own("b-2", "Reef", new Position(-12.5, -170.25), WaypointKind.Hazard),
                Waypoint.own("c-3", "Meridian", new Position(-0.00001, 0.0004), WaypointKind.Hazard));
        String gpx = GpxWriter.write(places);
        // The writer must print plain decimals: -0.00001 appears as written, where Double.toString
        // gives -1.0E-5.
        assertTrue(gpx.contains("lat=\"-0.00001\" lon=\"0.0004\""), gpx);
        var back = GpxReader.read(gpx);
        // Id, name, position and kind all come back equal, including the escaped angle brackets,
        // ampersand and quotes.
        assertEquals(places, back);
        // Even an empty list gives a file the reader accepts.
        assertTrue(GpxReader.read(GpxWriter.write(List.of())).isEmpty());
    }

    @Test
    void settingsSurviveTheIniFileAndToleratesHandEdits() {
        // Each with call returns a changed settings value: receiver port and baud, and two view
        // flags turned off.
        var settings = Settings.Default.withReceiver("gps", 4800).withGridShown(false).withPanelShown(false);
        assertEquals(settings, Settings.read(settings.write()));
        assertEquals(Settings.Default, Settings.read(Settings.Default.write()));

        // Hand-written text: comments starting with ; and #, blank lines, an indented key, spaces
        // around =, a baud that is not a number, and a flag that is neither true nor false.
        var edited = Settings.read("""
                ; written by hand
                [receiver]
                  port=usb0
                baud = fast

                # view
                [window]
                ghost =  false
                grid = maybe
                """);
        assertEquals("usb0", edited.lastPort());
        // An unparsable number gives null, not the default and not an exception.
        assertNull(edited.lastBaudRate(), "not a number");
        // Spaces around the value are trimmed before it is read as a boolean.
        assertFalse(edited.ghostShown());
        assertTrue(edited.gridShown(), "an unreadable flag keeps the default");
        // A key that is absent keeps its default, true here.
        assertTrue(edited.panelShown());
    }
}
