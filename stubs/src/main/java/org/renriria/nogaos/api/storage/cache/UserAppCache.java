// Stand-in of the host API: an app's cache, kept in a folder under host.home.
package org.renriria.nogaos.api.storage.cache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.renriria.nogaos.api.storage.fs.FileSystemException;

/** Files an app may lose at any time, named by keys. */
public final class UserAppCache {

    private final Path root;

    public UserAppCache(Path root) {
        this.root = root;
    }

    private Path file(String key) {
        return root.resolve(key.replace('/', '_').replace('\\', '_'));
    }

    public byte @Nullable [] readBytes(String key) {
        try {
            Path file = file(key);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public @Nullable String read(String key) {
        byte[] bytes = readBytes(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public void writeBytes(String key, byte[] content) {
        try {
            Files.createDirectories(root);
            Files.write(file(key), content);
        } catch (IOException e) {
            throw new FileSystemException("Cannot write the cache entry " + key, e);
        }
    }

    public void delete(String key) {
        try {
            Files.deleteIfExists(file(key));
        } catch (IOException e) {
            throw new FileSystemException("Cannot delete the cache entry " + key, e);
        }
    }
}
