package org.renriria.nogaos.experimental.app.navigation.waypoints;

import java.util.UUID;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/// A place worth finding the way back to.
public record Waypoint(

        /// The place's identity.
        String id,

        /// A name for the panel, stripped of surrounding blanks.
        String name,

        Position position,

        /// What kind of place it is.
        WaypointKind kind,

        /// Bundled places are read-only.
        Origin origin,

        /// The harbour's details -- `PortDetails.None` for places the user enters.
        PortDetails port,

        /// The town this place belongs to, or `null` when it names none.
        @Nullable
        String townId

) {

    /**
     * A null name fails here. A blank town id becomes null, so WaypointBook.portsOf never matches
     * a place by a blank town.
     */
    public Waypoint {
        name = name.strip();
        townId = blankToNull(townId);
    }

    /// Entered by the user: gets a fresh random identity of its own.
    public static Waypoint entered(final String name, final Position position, final WaypointKind kind) {
        // A random UUID, so two entered places never share an id by chance.
        return own(UUID.randomUUID().toString(), name, position, kind);
    }

    /// Entered by the user with an identity chosen by the caller.
    public static Waypoint own(final String id, final String name, final Position position, final WaypointKind kind) {
        // User places never carry port details or a town.
        return new Waypoint(id, name, position, kind, Origin.User, PortDetails.None, null);
    }

    /// May this place be saved, shared or deleted by the user?
    public boolean editable() {
        return origin == Origin.User;
    }

    /// Blank text is absence; anything else comes back stripped.
    public static @Nullable String blankToNull(final @Nullable String text) {
        // "  Sitges " comes back as "Sitges"; "   " comes back as null.
        return text == null || text.isBlank() ? null : text.strip();
    }
}
