// Stand-in of the host API: a file the host could not read or write.
package org.renriria.nogaos.api.storage.fs;

/** A failed file operation; unchecked. */
public class FileSystemException extends RuntimeException {

    public FileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
