package org.renriria.nogaos.experimental.app.navigation.waypoints;

import java.util.List;

import org.jspecify.annotations.Nullable;

/// The facts about one harbour beyond what its marker needs. Blank text is
/// stored as `null`.
public record PortFacts(

        /// The harbour's website, or `null` when none is listed.
        @Nullable String website,

        /// Who manages the harbour, or `null` when nobody is listed.
        @Nullable String managedBy,

        /// The berths the harbour holds.
        @Nullable Integer berths,

        /// The longest boat the harbour accepts, as printed.
        @Nullable String boatLength,

        /// The depth at the entrance, as printed.
        @Nullable String entranceDepth,

        /// True when the harbour sells fuel.
        boolean fuel,

        /// Where the position came from.
        @Nullable String positionSource,

        /// The sources behind the figures, in the order the file lists them.
        List<String> sources

) {

    /**
     * Berths and fuel are not text and are left as given. The sources list is copied, so it cannot
     * be changed, and a null list or element fails. No sources is an empty list, never null.
     */
    public PortFacts {
        website = Waypoint.blankToNull(website);
        managedBy = Waypoint.blankToNull(managedBy);
        boatLength = Waypoint.blankToNull(boatLength);
        entranceDepth = Waypoint.blankToNull(entranceDepth);
        positionSource = Waypoint.blankToNull(positionSource);
        sources = List.copyOf(sources);
    }
}
