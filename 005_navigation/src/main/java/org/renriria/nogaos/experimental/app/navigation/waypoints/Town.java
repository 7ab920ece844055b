package org.renriria.nogaos.experimental.app.navigation.waypoints;

import java.util.List;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;

/// A town: a place the book keeps apart from the harbours, carrying its own
/// position and the ids of the ports it holds.
public record Town(String id, String name, Position position, Origin origin, List<String> portIds) {

    /**
     * The copy keeps the town unchangeable; a null port id fails.
     */
    public Town {
        portIds = List.copyOf(portIds);
    }
}
