// Stand-in of the host API: printing.
package org.renriria.nogaos.api.print;

import java.nio.file.Path;

/** Prints pages; there is no printer here, so each page becomes a PNG file in a folder. */
public final class Printing {

    private final Path folder;

    public Printing(Path folder) {
        this.folder = folder;
    }
}
