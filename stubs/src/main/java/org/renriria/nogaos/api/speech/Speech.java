// Stand-in of the host API: speech synthesis. It hands on to the espeak-ng program of the machine
// (Debian's espeak-ng package): ready when that program is installed, silent when it is not.
package org.renriria.nogaos.api.speech;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDesktopPane;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/** Speaks text aloud, one text at a time. */
public final class Speech {

    private static final String PROGRAM = "espeak-ng";

    private @Nullable Process speaking;

    /** True when the voice of the language can speak at once: here, when espeak-ng is installed. */
    public boolean isReady(String lang) {
        return installed();
    }

    /** Warms the voice up on a background thread, so the first text starts sooner. */
    public void prepare(String lang) {
        if (installed()) {
            Thread.ofPlatform().daemon().name("speech-prepare").start(() -> {
                try {
                    // -q speaks nothing: it only loads the voice.
                    run(List.of(PROGRAM, "-q", "-v", lang, "ready")).waitFor();
                } catch (IOException | InterruptedException e) {
                    // A failed warm-up only means a slower first text.
                }
            });
        }
    }

    /**
     * Makes the voices of the languages ready, showing any loading on the desktop, then answers on the event
     * thread whether they all are. espeak-ng brings its voices with it, so there is nothing to load here.
     */
    public void ensureReady(JDesktopPane desktop, List<String> langs, Consumer<Boolean> onReady) {
        boolean ready = langs.stream().allMatch(this::isReady);
        SwingUtilities.invokeLater(() -> onReady.accept(ready));
    }

    /** Speaks the text in the language; onDone runs on the event thread when it has been spoken. */
    public synchronized void speak(String text, String lang, Runnable onDone) {
        Process process;
        try {
            process = run(List.of(PROGRAM, "-v", lang, text));
        } catch (IOException e) {
            return;
        }
        speaking = process;
        process.onExit().thenRun(() -> {
            synchronized (this) {
                // A text cut short by stop() is not done.
                if (speaking != process) {
                    return;
                }
                speaking = null;
            }
            SwingUtilities.invokeLater(onDone);
        });
    }

    /** Stops the text being spoken, if any. */
    public synchronized void stop() {
        Process process = speaking;
        speaking = null;
        if (process != null) {
            process.destroy();
        }
    }

    private static Process run(List<String> command) throws IOException {
        return new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    private static boolean installed() {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (!dir.isEmpty() && new File(dir, PROGRAM).canExecute()) {
                return true;
            }
        }
        return false;
    }
}
