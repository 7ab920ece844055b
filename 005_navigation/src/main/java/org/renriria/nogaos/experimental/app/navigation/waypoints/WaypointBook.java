package org.renriria.nogaos.experimental.app.navigation.waypoints;

import java.util.ArrayList;
import java.util.List;

/// The places the screen opens with, and the ones added while it is running.
///
/// The bundled places and towns come in from wherever the caller read them, and
/// nothing is ever written back into them. The user's own are handed in whole
/// and can be added to and removed from.
public final class WaypointBook {

    private final List<Waypoint> bundled = new ArrayList<>();

    private final List<Town> towns = new ArrayList<>();

    private final List<Waypoint> own = new ArrayList<>();

    /// Replaces the bundled places and towns.
    ///
    /// @throws IllegalArgumentException when one of the places is not bundled;
    ///     nothing is replaced then.
    public void loadBundled(final List<Waypoint> places, final List<Town> bundledTowns) {
        // Every place is checked before anything is cleared, so a rejected list leaves the book as
        // it was. Towns are not checked for origin.
        for (final Waypoint place : places) {
            if (place.origin() != Origin.Bundled) {
                throw new IllegalArgumentException("not a bundled place: " + place.name());
            }
        }
        bundled.clear();
        bundled.addAll(places);
        towns.clear();
        towns.addAll(bundledTowns);
    }

    /// Every place, bundled ones first.
    ///
    /// A new list, so a caller who filters it never touches the book itself.
    public List<Waypoint> all() {
        final List<Waypoint> all = new ArrayList<>(bundled.size() + own.size());
        all.addAll(bundled);
        all.addAll(own);
        return all;
    }

    /// The user's own places.
    public List<Waypoint> own() {
        // A copy, so callers cannot change the book through it.
        return List.copyOf(own);
    }

    /// The bundled towns.
    public List<Town> towns() {
        return List.copyOf(towns);
    }

    /// The bundled places that name the town as theirs, in the order they were loaded.
    public List<Waypoint> portsOf(final Town town) {
        final List<Waypoint> ports = new ArrayList<>();
        for (final Waypoint place : bundled) {
            // The town's id goes first because a place's townId may be null, and equals(null) is
            // false.
            if (town.id().equals(place.townId())) {
                ports.add(place);
            }
        }
        return ports;
    }

    /// Keeps a place of the user's.
    ///
    /// @throws IllegalArgumentException when handed a bundled place to keep --
    ///     nothing may write itself into the bundled set.
    public void add(final Waypoint place) {
        // Ids are not checked, so two own places may share one; remove then takes both.
        requireOwn(place);
        own.add(place);
    }

    /// Removes the user's places with the given id; true when any was removed.
    public boolean remove(final String id) {
        // Only the user's list is searched, so bundled places can never be removed.
        return own.removeIf(place -> place.id().equals(id));
    }

    /// Replaces the user's places whole.
    ///
    /// Places that are not of the user's origin are skipped.
    public void loadOwn(final List<Waypoint> places) {
        // Unlike add, which throws, this drops places of any other origin without a word. The old
        // list is cleared first.
        own.clear();
        for (final Waypoint place : places) {
            if (place.origin() == Origin.User) {
                own.add(place);
            }
        }
    }

    private static void requireOwn(final Waypoint place) {
        if (!place.editable()) {
            throw new IllegalArgumentException("a bundled place is read-only: " + place.name());
        }
    }
}
