// Stand-in of the host API: an app's own storage, kept in a folder under host.home.
package org.renriria.nogaos.api.storage.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.renriria.nogaos.api.storage.fs.FileSystemException;
import org.renriria.nogaos.api.storage.fs.FsPath;

/** Files of one app, named by paths from its root. */
public final class AppStorage {

    /** One file or folder of a listing. */
    public record Entry(String name, boolean folder, FsPath path) {
    }

    private final Path root;

    public AppStorage(Path root) {
        this.root = root;
    }

    private Path file(FsPath path) {
        return root.resolve(path.value().substring(1));
    }

    public boolean exists(FsPath path) {
        return Files.exists(file(path));
    }

    public byte[] read(FsPath path) {
        try {
            return Files.readAllBytes(file(path));
        } catch (IOException e) {
            throw new FileSystemException("Cannot read " + path, e);
        }
    }

    /** Writes the file, making its folders. */
    public void write(FsPath path, byte[] content) {
        try {
            Path target = file(path);
            Files.createDirectories(target.getParent());
            Files.write(target, content);
        } catch (IOException e) {
            throw new FileSystemException("Cannot write " + path, e);
        }
    }

    /** What the folder holds, by name; nothing when it does not exist. */
    public List<Entry> list(FsPath folder) {
        Path dir = file(folder);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> new Entry(p.getFileName().toString(), Files.isDirectory(p),
                            folder.resolve(p.getFileName().toString())))
                    .sorted((a, b) -> a.name().compareTo(b.name()))
                    .toList();
        } catch (IOException e) {
            throw new FileSystemException("Cannot list " + folder, e);
        }
    }

    public void delete(FsPath path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new FileSystemException("Cannot delete " + path, e);
        }
    }
}
