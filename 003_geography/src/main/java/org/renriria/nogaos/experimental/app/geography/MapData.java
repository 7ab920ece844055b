/*
 * Turns a GeoJSON FeatureCollection into a record of places. A Point feature becomes a CITY, and a
 * Polygon or MultiPolygon becomes a REGION, or a CONTEXT place when its kind property is
 * "context". Features that can't be used are dropped, and parsing fails only when none remain.
 * Titles and region words are maps from language code to text; title resolves one through Place's
 * name lookup, and regions and cities filter the places by kind.
 */
package org.renriria.nogaos.experimental.app.geography;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A parsed map: its regions and cities in geographic coordinates, and the credit to show with it,
 * read from GeoJSON.
 */
public record MapData(
        String id,
        // Keyed by language code, plus "" for the default.
        Map<String, String> title,
        // Per-language overrides for the word used for the map's regions.
        Map<String, String> regionsWord,
        String credit,
        List<Place> places) {

    /** Parses one GeoJSON FeatureCollection. A feature is a polygon (region) or a point (city). */
    public static MapData parse(final String id, final String geoJson) {
        final Object root = Json.parse(geoJson);
        final List<Place> places = new ArrayList<>();
        // place returns null for any feature it can't use, so one bad feature does not reject the
        // map.
        for (final Object feature : Json.list(Json.member(root, "features"))) {
            final Place place = place(feature);
            if (place != null) {
                places.add(place);
            }
        }
        if (places.isEmpty()) {
            // MapLibrary catches this as a RuntimeException and skips the file.
            throw new IllegalArgumentException("No polygons or points in " + id);
        }
        final Map<String, String> title = languages(Json.member(root, "title"));
        if (title.isEmpty()) {
            // With no title in the file, the id becomes the title under the default key "".
            title.put("", id);
        }
        // Places are copied into an immutable list; a missing credit becomes "".
        return new MapData(
                id,
                title,
                languages(Json.member(root, "regions")),
                Json.string(Json.member(root, "credit"), ""),
                List.copyOf(places));
    }

    /** The title in the given language. */
    public String title(final String language) {
        // Wraps the title map in a CONTEXT Place with no outline, so titles fall back across
        // languages exactly as place names do.
        return new Place(this.title, Place.Kind.CONTEXT, List.of(), 0, 0, false).name(language);
    }

    /** The places of kind region, leaving out context and cities. */
    public List<Place> regions() {
        return this.places.stream().filter(place -> place.kind() == Place.Kind.REGION).toList();
    }

    public List<Place> cities() {
        return this.places.stream().filter(place -> place.kind() == Place.Kind.CITY).toList();
    }

    private static @Nullable Place place(final @Nullable Object feature) {
        final Object properties = Json.member(feature, "properties");
        final Object geometry = Json.member(feature, "geometry");
        final String type = Json.string(Json.member(geometry, "type"), "");
        final Object coordinates = Json.member(geometry, "coordinates");
        // The map always has the three keys "", "en" and "ca", holding "" when the property is
        // missing.
        final Map<String, String> names = new LinkedHashMap<>();
        names.put("", Json.string(Json.member(properties, "name"), ""));
        names.put("en", Json.string(Json.member(properties, "name_en"), ""));
        names.put("ca", Json.string(Json.member(properties, "name_ca"), ""));
        final boolean context = "context".equals(Json.string(Json.member(properties, "kind"), ""));
        // Only a JSON boolean true marks an inset; any other value counts as false.
        final boolean inset = Boolean.TRUE.equals(Json.member(properties, "inset"));
        return switch (type) {
            case "Point" -> {
                final List<Object> point = Json.list(coordinates);
                // The first coordinate is stored first and the second second, matching GeoJSON's
                // longitude-then-latitude order. A point with fewer than two values is dropped.
                yield point.size() < 2
                        ? null
                        : new Place(names, Place.Kind.CITY, List.of(), Json.number(point.get(0), 0),
                        Json.number(point.get(1), 0), false);
            }
            // A Polygon is wrapped as a one-polygon list so that region treats it like a
            // MultiPolygon. Missing coordinates give a polygon with no rings, which region skips,
            // so it returns null.
            case "Polygon" -> region(names, context, inset, List.of(coordinates == null ? List.of() : coordinates));
            case "MultiPolygon" -> region(names, context, inset, Json.list(coordinates));
            default -> null; // Unknown geometries are skipped, not fatal.
        };
    }

    /**
     * Keeps each polygon's outer ring and drops any holes. A ring with fewer than 3 points is
     * skipped, but a single coordinate with fewer than 2 numbers rejects the whole feature.
     */
    private static @Nullable Place region(
            final Map<String, String> names,
            final boolean context,
            final boolean inset,
            final List<Object> polygons) {
        final List<double[][]> outlines = new ArrayList<>();
        for (final Object polygon : polygons) {
            final List<Object> rings = Json.list(polygon);
            if (rings.isEmpty()) {
                continue;
            }
            // Only the outer ring is kept.
            final List<Object> ring = Json.list(rings.get(0));
            final double[][] outline = new double[ring.size()][2];
            for (int i = 0; i < ring.size(); i++) {
                final List<Object> point = Json.list(ring.get(i));
                if (point.size() < 2) {
                    return null;
                }
                outline[i][0] = Json.number(point.get(0), 0);
                outline[i][1] = Json.number(point.get(1), 0);
            }
            if (outline.length >= 3) {
                outlines.add(outline);
            }
        }
        // Null when no ring survived, so place drops the feature.
        return outlines.isEmpty()
                ? null
                : new Place(
                names,
                context ? Place.Kind.CONTEXT : Place.Kind.REGION,
                List.copyOf(outlines),
                0,
                0,
                inset);
    }

    /**
     * A translatable member is either a plain string (default language only) or an object of
     * language codes.
     */
    private static Map<String, String> languages(final @Nullable Object value) {
        // A string gives {"": text}, and an object keeps every key and value through
        // String.valueOf. Any other value, null included, gives an empty map.
        final Map<String, String> out = new LinkedHashMap<>();
        if (value instanceof final Map<?, ?> map) {
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                out.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        } else if (value instanceof final String text) {
            out.put("", text);
        }
        return out;
    }
}
