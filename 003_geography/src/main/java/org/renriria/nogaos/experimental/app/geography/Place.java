package org.renriria.nogaos.experimental.app.geography;

import java.util.List;
import java.util.Map;

/// A place on a [MapData]: a region, a context area drawn behind the regions, or a city dot.
///
/// Coordinates are degrees of longitude and latitude in `double[]{lon, lat}`.
///
/// * @param names names keyed by language; the "" key holds the code;
/// * @param kind what this place is used for;
/// * @param outlines the rings of a region or context area;
/// * @param lon the position of a city;
/// * @param lat the position of a city;
/// * @param inset whether the place is drawn with a frame around it.
public record Place(Map<String, String> names, Place.Kind kind, List<double[][]> outlines, double lon, double lat, boolean inset) {

    /// What a place means.
    ///
    /// * REGION - an area that can be picked;
    /// * CONTEXT - just a backdrop;
    /// * CITY - a dot at a position.
    public enum Kind {
        REGION,
        CONTEXT,
        CITY
    }

    /// The name in `language`; failing that, the English one; failing that, the code,
    /// and "?" if there is not even a code.
    public String name(final String language) {
        // An empty name counts as missing, so it falls through to English.
        final var wanted = names.get(language);
        if (wanted != null && !wanted.isEmpty()) {
            return wanted;
        }
        final var english = names.get("en");
        // The "" key holds the code; "?" is returned only when there is no code either.
        return english != null && !english.isEmpty() ? english : names.getOrDefault("", "?");
    }
}
