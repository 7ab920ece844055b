/*
 * Turns a line-based places file into a BundledPlaces value in two stages. `read` walks the lines,
 * gathering each `[town id]` or `[port id]` block into an Entry and any pairs above the first
 * block into a file header. `build` then checks that ids are unique and that each port names a
 * town in the file, and turns the entries into port waypoints, port facts, towns with their port
 * ids, and comarques. Any malformed line, missing required key or unreadable number, position or
 * date fails the whole read with an IOException naming the line.
 */
package org.renriria.nogaos.experimental.app.navigation.waypoints;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renriria.nogaos.api.i18n.Language;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

public final class BundledPlacesReader {

    /// Where the places file lives, in the app itself.
    public static final String Catalonia = "/org/renriria/nogaos/experimental/app/navigation/places/catalonia.places";

    private BundledPlacesReader() {}

    /// Reads the places of Catalonia in the given language.
    ///
    /// Fails when the file is missing from the app.
    public static BundledPlaces catalonia(final Language language) throws IOException {
        // Try-with-resources closes the stream once parsing ends; `getResourceAsStream` yields
        // null rather than throwing when the resource is absent, so that case gets its own check.
        try (final InputStream stream = BundledPlacesReader.class.getResourceAsStream(Catalonia)) {
            if (stream == null) {
                throw new IOException("the places file is missing from the app: " + Catalonia);
            }
            return read(stream, language);
        }
    }

    /// Reads the places from a stream: `[town id]` and `[port id]` headers, each
    /// followed by its `key = value` lines; pairs above the first header belong
    /// to the file itself.
    public static BundledPlaces read(final InputStream stream, final Language language) throws IOException {
        final List<Entry> records = new ArrayList<>();
        final Map<String, String> header = new HashMap<>();

        @Nullable Entry current = null;
        // The reader is never closed here, so `read` leaves closing the stream to its caller.
        final BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        int lineNumber = 0;
        for (@Nullable String line = in.readLine(); line != null; line = in.readLine()) {
            lineNumber++;
            final String text = line.strip();
            // Blank lines and lines whose first non-blank character is `#` are skipped, though
            // they still count toward line numbers in messages.
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            if (text.startsWith("[")) {
                if (!text.endsWith("]")) {
                    throw new IOException("line " + lineNumber + ": a header without its ']'");
                }
                // The brackets are dropped and the rest split on runs of whitespace, so `[town
                // sitges]` gives ["town", "sitges"]; `[town]` or `[]` gives one part and fails
                // below.
                final String[] parts = text.substring(1, text.length() - 1).strip().split("\\s+", -1);
                if (parts.length != 2 || (!parts[0].equals("town") && !parts[0].equals("port"))) {
                    throw new IOException("line " + lineNumber + ": not a [town id] or [port id] header");
                }
                current = new Entry(parts[0], parts[1], lineNumber);
                records.add(current);
            } else {
                final int equals = text.indexOf('=');
                // `indexOf` gives -1 when there is no `=` and 0 when the line starts with one, so
                // both a missing separator and an empty key are refused.
                if (equals <= 0) {
                    throw new IOException("line " + lineNumber + ": not a key = value line");
                }
                final String key = text.substring(0, equals).strip();
                // A later line with the same key overwrites the earlier one in the same block; an
                // empty value is kept here and later read as absent by `optional`.
                final String value = text.substring(equals + 1).strip();
                (current == null ? header : current.values).put(key, value);
            }
        }
        return build(records, header, language);
    }

    /**
     * Runs two passes over the records, so a port may name a town declared further down the file.
     */
    private static BundledPlaces build(
            final List<Entry> records, final Map<String, String> header, final Language language)
            throws IOException {
        // Towns and ports share one id space: an id used twice fails, whatever
        // the kinds of the two records.
        final Map<String, Entry> towns = new LinkedHashMap<>();
        // Each town starts with an empty list, which also marks its id as a town for the port
        // lookup below.
        final Map<String, List<String>> portIdsByTown = new HashMap<>();
        final List<String> seen = new ArrayList<>();
        for (final Entry record : records) {
            if (seen.contains(record.id)) {
                throw new IOException("line " + record.line + ": the id " + record.id + " is used twice");
            }
            seen.add(record.id);
            if (record.kind.equals("town")) {
                towns.put(record.id, record);
                portIdsByTown.put(record.id, new ArrayList<>());
            }
        }

        final List<Waypoint> ports = new ArrayList<>();
        final Map<String, PortFacts> facts = new HashMap<>();
        // Any language other than Catalan reads the English note.
        final String infoKey = language == Language.Catalan ? "info.ca" : "info.en";

        for (final Entry record : records) {
            if (!record.kind.equals("port")) {
                continue;
            }
            // The town id is required, so a port with no `town` line fails even before the lookup.
            final String townId = record.required("town");
            @Nullable final List<String> townPorts = portIdsByTown.get(townId);
            if (townPorts == null) {
                throw new IOException(
                        "line " + record.line + ": the port " + record.id + " names an unknown town " + townId);
            }
            // Port ids are appended in file order, so a town's `portIds` follow the order of its
            // ports in the file.
            townPorts.add(record.id);

            // The language's note, or the English one when the file has none in it.
            @Nullable final String info =
                    record.optional(infoKey) != null ? record.optional(infoKey) : record.optional("info.en");
            // The same source text goes into the details whole and into the facts split on
            // whitespace, so `a b` becomes ["a", "b"]; a blank or missing source gives an empty
            // list.
            @Nullable final String sources = record.optional("source");
            final PortDetails details = new PortDetails(
                    record.optional("vhf"),
                    record.optional("phone"),
                    info,
                    sources,
                    record.date("source.date"));
            ports.add(new Waypoint(
                    record.id,
                    record.required("name"),
                    record.position(),
                    WaypointKind.Port,
                    Origin.Bundled,
                    details,
                    townId));
            facts.put(
                    record.id,
                    new PortFacts(
                            record.optional("website"),
                            record.optional("managed.by"),
                            record.integer("berths"),
                            record.optional("boat.length"),
                            record.optional("entrance.depth"),
                            "yes".equalsIgnoreCase(record.optional("fuel")),
                            record.optional("position.source"),
                            sources == null ? List.of() : Arrays.asList(sources.split("\\s+"))));
        }

        final List<Town> townList = new ArrayList<>();
        final Map<String, String> comarques = new HashMap<>();
        // Towns come from a LinkedHashMap, so they keep the order in which they appear in the
        // file.
        for (final Entry record : towns.values()) {
            townList.add(new Town(
                    record.id,
                    record.required("name"),
                    record.position(),
                    Origin.Bundled,
                    portIdsByTown.getOrDefault(record.id, List.of())));
            @Nullable final String comarca = record.optional("comarca");
            if (comarca != null) {
                comarques.put(record.id, comarca);
            }
        }

        // A missing or blank attribution becomes the empty string, since the record's attribution
        // is not nullable.
        @Nullable final String attribution = Waypoint.blankToNull(header.get("attribution"));
        return new BundledPlaces(townList, ports, comarques, facts, attribution == null ? "" : attribution);
    }

    /// One `[town id]` or `[port id]` block and the `key = value` lines below it.
    private static final class Entry {

        private final String kind, id;
        private final int line;
        /**
         * Filled by `read` after construction; the accessors below read only through `optional`,
         * so blank values count as absent everywhere.
         */
        private final Map<String, String> values = new HashMap<>();

        private Entry(final String kind, final String id, final int line) {
            this.kind = kind;
            this.id = id;
            this.line = line;
        }

        @Nullable
        private String optional(final String key) {
            return Waypoint.blankToNull(values.get(key));
        }

        private String required(final String key) throws IOException {
            @Nullable final String value = optional(key);
            if (value == null) {
                throw new IOException("line " + line + ": " + kind + " " + id + " has no " + key);
            }
            return value;
        }

        private Position position() throws IOException {
            // Expects exactly two whitespace-separated numbers, `41.2 1.8` giving Position(41.2,
            // 1.8); a third number or a lone one fails the count check.
            final String[] parts = required("position").split("\\s+", -1);
            try {
                if (parts.length != 2) {
                    throw new NumberFormatException("two numbers expected");
                }
                return new Position(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (final IllegalArgumentException cause) {
                throw new IOException("line " + line + ": " + kind + " " + id + " has an unreadable position", cause);
            }
        }

        @Nullable
        private Integer integer(final String key) throws IOException {
            @Nullable final String value = optional(key);
            if (value == null) {
                return null;
            }
            try {
                // The value must be a plain integer: `120` gives 120, while `120 berths` fails.
                return Integer.valueOf(value);
            } catch (final NumberFormatException cause) {
                throw new IOException("line " + line + ": " + kind + " " + id + " has an unreadable " + key, cause);
            }
        }

        @Nullable
        private LocalDate date(final String key) throws IOException {
            @Nullable final String value = optional(key);
            if (value == null) {
                return null;
            }
            try {
                // `LocalDate.parse` accepts only the ISO year-month-day form; any other layout
                // fails the read.
                return LocalDate.parse(value);
            } catch (final DateTimeParseException cause) {
                throw new IOException("line " + line + ": " + kind + " " + id + " has an unreadable " + key, cause);
            }
        }
    }
}
