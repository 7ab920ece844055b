// Stand-in of the host API: what the host hands to one started app.
package org.renriria.nogaos.api.apps;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.Timer;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jspecify.annotations.Nullable;
import org.renriria.nogaos.api.hostprograms.HostPrograms;
import org.renriria.nogaos.api.net.InternetAccess;
import org.renriria.nogaos.api.print.Printing;
import org.renriria.nogaos.api.serial.SerialPorts;
import org.renriria.nogaos.api.speech.Speech;
import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.cache.UserAppCache;
import org.renriria.nogaos.api.storage.fs.FileSystemException;
import org.renriria.nogaos.api.storage.fs.FsPath;

/**
 * The host's services for one started app. Settings are system properties: {@code host.home} (where data lives,
 * by default ~/.apphost) and {@code host.withhold} (capability names the host does not grant).
 */
public final class Apps {

    /** A file the user picked or started the app with, already read. */
    public record OpenedFile(byte[] content, FsPath path, String name) {
    }

    /** Where a file was written. */
    public record SavedFile(FsPath path, String name) {
    }

    private final String appId;
    private final @Nullable Path opened;
    private final Map<Capability, Object> services = new EnumMap<>(Capability.class);
    private final List<Timer> timers = new ArrayList<>();
    private final BackgroundTasks background = new BackgroundTasks();
    private int cascade;

    /** Made by the host for the app with this id, shown in this window, started with this file (or none). */
    public Apps(String appId, JInternalFrame window, @Nullable Path opened) {
        this.appId = appId;
        this.opened = opened;
        window.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                timers.forEach(Timer::stop);
                background.stopAll();
            }
        });
    }

    /** The folder the host keeps its data in. */
    public static Path home() {
        return Path.of(System.getProperty("host.home", System.getProperty("user.home") + "/.apphost"));
    }

    /** The service, or an exception when the host does not grant it. */
    public <T> T require(Capability capability) {
        T service = tryRequire(capability);
        if (service == null) {
            throw new IllegalStateException("The host does not grant " + capability);
        }
        return service;
    }

    /** The service, or null when the host does not grant it. */
    @SuppressWarnings("unchecked")
    public synchronized <T> @Nullable T tryRequire(Capability capability) {
        for (String name : System.getProperty("host.withhold", "").split(",")) {
            if (name.strip().equalsIgnoreCase(capability.name())) {
                return null;
            }
        }
        return (T) services.computeIfAbsent(capability, this::make);
    }

    private Object make(Capability capability) {
        Path home = home();
        return switch (capability) {
            case AppStorage -> new AppStorage(home.resolve("shared").resolve(appId));
            case UserAppStorage -> new AppStorage(home.resolve("user").resolve(appId));
            case UserAppCache -> new UserAppCache(home.resolve("cache").resolve(appId));
            case HostPrograms -> new HostPrograms();
            case SerialPorts -> new SerialPorts();
            case Print -> new Printing(home.resolve("printed"));
            case SPEECH -> new Speech();
            case INTERNET -> new InternetAccess();
        };
    }

    /** A new, unstarted Swing timer, stopped when the window closes. */
    public Timer timer(int delayMs, ActionListener listener) {
        Timer timer = new Timer(delayMs, listener);
        timers.add(timer);
        return timer;
    }

    public BackgroundTasks background() {
        return background;
    }

    /** Places a further window of the app a step below and right of the last. */
    public void applyCascadePosition(JInternalFrame frame) {
        cascade = (cascade + 1) % 10;
        frame.setLocation(40 + 24 * cascade, 40 + 24 * cascade);
    }

    /** The file the app was started with, or null. */
    public @Nullable OpenedFile openedFile() {
        return opened == null ? null : read(opened);
    }

    /** Asks for a file with one of the extensions and reads it; null when the user cancels. */
    public @Nullable OpenedFile openFileDialog(Component owner, String title, Set<String> extensions) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        if (!extensions.isEmpty()) {
            chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions),
                    extensions.stream().map(e -> e.startsWith(".") ? e.substring(1) : e).toArray(String[]::new)));
        }
        if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return read(chooser.getSelectedFile().toPath());
    }

    /** Writes the content over the file. */
    public void saveFile(FsPath path, byte[] content) {
        write(Path.of(path.value()), content);
    }

    /** Asks where to write the content and writes it; null when the user cancels. */
    public @Nullable SavedFile saveFileAsDialog(Component owner, String title, String suggestedName, String extension,
                                                byte[] content) {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        if (!ext.isEmpty()) {
            chooser.setFileFilter(new FileNameExtensionFilter(ext, ext));
        }
        chooser.setSelectedFile(new java.io.File(suggestedName));
        if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        Path target = chooser.getSelectedFile().toPath().toAbsolutePath();
        if (!ext.isEmpty() && !target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("." + ext)) {
            target = target.resolveSibling(target.getFileName() + "." + ext);
        }
        write(target, content);
        return new SavedFile(FsPath.of(target.toString()), target.getFileName().toString());
    }

    private static OpenedFile read(Path file) {
        Path path = file.toAbsolutePath();
        try {
            return new OpenedFile(Files.readAllBytes(path), FsPath.of(path.toString()), path.getFileName().toString());
        } catch (IOException e) {
            throw new FileSystemException("Cannot read " + path, e);
        }
    }

    private static void write(Path target, byte[] content) {
        try {
            Files.write(target, content);
        } catch (IOException e) {
            throw new FileSystemException("Cannot write " + target, e);
        }
    }
}
