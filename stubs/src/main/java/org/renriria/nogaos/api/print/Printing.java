// Stand-in of the host API: printing.
package org.renriria.nogaos.api.print;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/** Prints pages; there is no printer here, so each page becomes a PNG file in a folder. */
public final class Printing {

    private final Path folder;

    public Printing(Path folder) {
        this.folder = folder;
    }

    /** Whether pages can be printed: the folder exists or can be made, and can be written. */
    public boolean isAvailable() {
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            return false;
        }
        return Files.isWritable(folder);
    }

    /** Prints the pages as one job: "job-1.png", "job-2.png", ... in the folder, replacing older ones. */
    public void printPages(String job, List<BufferedImage> pages) {
        String name = job.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        try {
            Files.createDirectories(folder);
            for (int i = 0; i < pages.size(); i++) {
                Path file = folder.resolve((name.isEmpty() ? "print" : name) + "-" + (i + 1) + ".png");
                if (!ImageIO.write(pages.get(i), "png", file.toFile())) {
                    throw new IOException("No PNG writer for page " + (i + 1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot print " + job + " into " + folder, e);
        }
    }
}
