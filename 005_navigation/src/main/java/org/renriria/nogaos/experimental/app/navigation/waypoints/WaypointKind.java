package org.renriria.nogaos.experimental.app.navigation.waypoints;

import org.jspecify.annotations.Nullable;

/// What a place is.
public enum WaypointKind {

    /**
     * A plain point with no kind of its own.
     */
    Waypoint("waypoint"),

    /// A harbour: a berth you can tie up at.
    Port("port"),

    /// Shelter to hole up in without tying up.
    Anchorage("anchorage"),

    /// A shoal or a reef to keep clear of.
    Hazard("hazard");

    /// What the store keeps, and what no translation ever touches.
    private final String code;

    WaypointKind(final String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /// The kind a stored code names, ignoring case; `null` when none does.
    public static @Nullable WaypointKind of(final @Nullable String code) {
        for (final var kind : values()) {
            // equalsIgnoreCase(null) is false, so a null code answers null. "PORT" finds Port.
            if (kind.code.equalsIgnoreCase(code)) {
                return kind;
            }
        }
        return null;
    }
}
