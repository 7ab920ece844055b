package org.renriria.nogaos.experimental.app.navigation.voyage;

import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.geo.Approach;
import org.renriria.nogaos.experimental.app.navigation.sun.SunTimes;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.jspecify.annotations.Nullable;

/// The working pair a panel of the reckoning needs: "where am I" and
/// "where am I going", and the approach between them.
public final class Voyage {

    private @Nullable Fix fix;
    private @Nullable Waypoint destination;

    /// The last fix taken, the source of where we are. `null` until the first.
    public void onFix(final @Nullable Fix newFix) {
        fix = newFix;
    }

    public @Nullable Fix fix() {
        return fix;
    }

    /// Sets the destination.
    public void goTo(final Waypoint place) {
        destination = place;
    }

    /// Clears the destination.
    public void clearDestination() {
        destination = null;
    }

    public @Nullable Waypoint destination() {
        return destination;
    }

    /// The approach to the destination, or `null` when there is no fix or no
    /// destination to approach.
    ///
    /// Built from the fix's position, speed, course and time.
    public @Nullable Approach approach() {
        // Both fields are read once into locals, so the null checks and the call below see the
        // same pair.
        final @Nullable Fix now = fix;
        final @Nullable Waypoint to = destination;
        if (now == null || to == null) {
            return null;
        }
        return Approach.toward(now.position(), to.position(), now.speedKnots(), now.courseTrue(), now.time());
    }

    /// True when the estimated arrival at the destination falls in the dark there.
    ///
    /// False when there is no approach or no estimated arrival, and therefore no
    /// arrival moment for sunlight to fall or not.
    public boolean arrivesInTheDark() {
        final @Nullable Approach approach = approach();
        // The eta is asked for twice: once to rule out an unknown arrival, then to place it
        // against sunlight at the destination's position.
        final @Nullable Waypoint to = destination;
        return approach != null && to != null && approach.eta() != null
                && SunTimes.inTheDark(to.position(), approach.eta());
    }
}
