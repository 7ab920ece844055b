// Stand-in of the host API: a path in one of the host's file systems.
package org.renriria.nogaos.api.storage.fs;

import java.util.Objects;

/** An absolute path with '/' between its names, such as "/Maps/family.geojson". */
public final class FsPath {

    public static final FsPath Root = new FsPath("/");

    private final String value;

    private FsPath(String value) {
        this.value = value;
    }

    /** The path that {@link #value()} gave; a relative one is taken from the root. */
    public static FsPath of(String value) {
        String path = value.replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new FsPath(path.replaceAll("/+", "/"));
    }

    public FsPath resolve(String name) {
        return of(value + "/" + name);
    }

    /** The last name, or "" for the root. */
    public String name() {
        return value.substring(value.lastIndexOf('/') + 1);
    }

    public String value() {
        return value;
    }

    /** The path as shown to the user. */
    public String displayPath() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FsPath path && path.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
