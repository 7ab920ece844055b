package org.renriria.nogaos.experimental.app.navigation.waypoints;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/// The places the app ships with: the towns, their ports, the comarca of each
/// town, the extra facts of each port and the attribution the file carries.
public record BundledPlaces(
        List<Town> towns,
        List<Waypoint> ports,
        Map<String, String> comarques,
        Map<String, PortFacts> portFacts,
        String attribution) {

    /**
     * The copies keep the record unchangeable. List.copyOf and Map.copyOf also throw on a null
     * list, element, key or value, so any null fails construction. The attribution is kept as
     * given.
     */
    public BundledPlaces {
        towns = List.copyOf(towns);
        ports = List.copyOf(ports);
        comarques = Map.copyOf(comarques);
        portFacts = Map.copyOf(portFacts);
    }

    /// Loads the ports and towns into the book as its bundled places.
    public void loadInto(final WaypointBook book) {
        book.loadBundled(ports, towns);
    }

    /// Answers the extra facts of a port, or `null` when it has none.
    public @Nullable PortFacts factsOf(final String portId) {
        return portFacts.get(portId);
    }

    /// Answers the comarca a town belongs to, or `null` when its file names none.
    public @Nullable String comarcaOf(final String townId) {
        return comarques.get(townId);
    }
}
