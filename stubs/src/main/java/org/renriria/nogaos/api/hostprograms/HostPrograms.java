// Stand-in of the host API: programs of the host machine that an app may start.
package org.renriria.nogaos.api.hostprograms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/**
 * Starts known programs of the host machine. Known here: "iq" = {@code rtl_sdr -f {frequency} -g {gain} -s 2400000 -},
 * u8 I/Q on its standard output; not installed when {@code rtl_sdr} is not on PATH. Settings of the stand-in:
 * {@code host.programs.path} is searched in place of PATH, and each {@code host.env.<NAME>} is put in the
 * programs' environment.
 */
public final class HostPrograms {

    /** How many programs one app may run at once. */
    private static final int MostRunning = 4;

    private final AtomicInteger running = new AtomicInteger();

    /** Starts the program with this id, its {@code {name}} arguments filled from the values. */
    public HostProgramStart start(String id, Map<String, String> values) {
        List<String> command = switch (id) {
            case "iq" -> List.of("rtl_sdr", "-f", "{frequency}", "-g", "{gain}", "-s", "2400000", "-");
            default -> null;
        };
        if (command == null) {
            return new HostProgramStart.NotAllowed();
        }
        Path program = onPath(command.get(0));
        if (program == null) {
            return new HostProgramStart.NotInstalled();
        }
        List<String> filled = new ArrayList<>();
        filled.add(program.toString());
        for (String part : command.subList(1, command.size())) {
            if (part.startsWith("{") && part.endsWith("}")) {
                String value = values.get(part.substring(1, part.length() - 1));
                if (value == null) {
                    return new HostProgramStart.StartFailed("no value for " + part);
                }
                filled.add(value);
            } else {
                filled.add(part);
            }
        }
        if (running.incrementAndGet() > MostRunning) {
            running.decrementAndGet();
            return new HostProgramStart.TooMany();
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(filled).redirectError(ProcessBuilder.Redirect.DISCARD);
            System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("host.env."))
                    .forEach(name -> builder.environment().put(name.substring(9), System.getProperty(name)));
            Process process = builder.start();
            return new HostProgramStart.Started(new HostProgramRun(process, running::decrementAndGet));
        } catch (IOException e) {
            running.decrementAndGet();
            return new HostProgramStart.StartFailed(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static @Nullable Path onPath(String name) {
        String path = System.getProperty("host.programs.path", System.getenv().getOrDefault("PATH", ""));
        for (String folder : path.split(File.pathSeparator)) {
            if (folder.isEmpty()) {
                continue;
            }
            Path candidate = Path.of(folder, name);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
