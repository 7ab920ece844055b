// Stand-in of the host API: the machine's serial ports.
package org.renriria.nogaos.api.serial;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists and opens serial ports. No receiver is wired to this machine: each system property
 * {@code host.serial.<id>=<file or fifo>} lists a port whose bytes come from that file, paced at the opened rate;
 * the file's end is the device unplugged.
 */
public final class SerialPorts {

    private static final String Prefix = "host.serial.";

    /** The ports there are, by id. */
    public List<SerialPortInfo> list() {
        List<SerialPortInfo> ports = new ArrayList<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(Prefix) && name.length() > Prefix.length()) {
                ports.add(new SerialPortInfo(name.substring(Prefix.length()),
                        Path.of(System.getProperty(name)).getFileName().toString()));
            }
        }
        ports.sort(Comparator.comparing(SerialPortInfo::id));
        return ports;
    }

    /** Opens the port at this rate; its bytes start at the file's beginning. */
    public SerialConnection open(String id, int baud) throws IOException {
        String file = System.getProperty(Prefix + id);
        if (file == null) {
            throw new IOException("no such port: " + id);
        }
        Path path = Path.of(file);
        if (!Files.exists(path)) {
            throw new NoSuchFileException(file);
        }
        return new SerialConnection(path, baud);
    }
}
