package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.gui.SeekBar;
import org.renriria.nogaos.api.gui.Waveform;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.radio.listen.LineOut;
import org.renriria.nogaos.experimental.app.radio.record.Playhead;
import org.renriria.nogaos.experimental.app.radio.record.Recorder;
import org.renriria.nogaos.experimental.app.radio.record.RecordingShelf;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the recordings on the shelf and plays, saves or deletes the selected one. The list, the
 * buttons, playing and shown are touched only on the event thread. The play thread talks to it
 * only through stopRequested, pendingSeek, seeks and invokeLater.
 */
public final class RecordingsDialog {
    private static final Messages messages = Messages.of(RecordingsDialog.class);
    private static final Logger log = LoggerFactory.getLogger(RecordingsDialog.class);

    /** Waits (at most this long) for the receiver to be handed over before playing. */
    private static final long ReleaseWaitMillis = 1_000;

    // Data bytes per playback chunk.
    private static final int ChunkBytes = 4800;

    private final JInternalFrame window;
    private final Apps apps;
    private final RecordingShelf shelf;
    private final Hold hold;

    private final DefaultListModel<RecordingShelf.Entry> model = new DefaultListModel<>();
    private final JList<RecordingShelf.Entry> list = new JList<>(model);

    private static final ImageIcon PlayIcon = Icons.load("mediaplayer/play.png");
    private static final ImageIcon StopIcon = Icons.load("mediaplayer/stop.png");
    private static final ImageIcon SaveIcon = Icons.load("toolbar/save.png");
    private static final ImageIcon DeleteIcon = Icons.loadIco16("16x16-only/toolbar_delete.ico");

    private final JButton play = StepButton.of(PlayIcon, this::togglePlay);
    private final JButton saveAs = StepButton.of(SaveIcon, this::saveAs);
    private final JButton delete = StepButton.of(DeleteIcon, this::delete);
    private final SeekBar seek = new SeekBar(this::seekTo);

    private final JLabel empty = new JLabel(messages.t("recordings.empty"));
    private final String close = messages.t("recordings.close");

    /** The position the user last chose while the recording is playing (read by the play thread). */
    private final AtomicReference<@Nullable Double> pendingSeek = new AtomicReference<>();

    /** Counts seeks, so a progress report cannot overwrite a newer position. */
    private final AtomicInteger seeks = new AtomicInteger();

    /**
     * Set on the event thread, and by show once the dialog returns. The play thread reads it once
     * per chunk, so a stop takes effect after at most one more chunk.
     */
    private volatile boolean stopRequested;
    private boolean playing;
    private @Nullable String shown;

    /**
     * Hands the receiver over to the recordings while one plays, and gets it back.
     */
    public interface Hold {

        /** Asks the receiver to let go. */
        void pauseReceiver();

        /** Takes the receiver back. */
        void resumeReceiver();

        /** Whether the receiver has let go, so play-back can start. */
        boolean receiverReleased();
    }

    private RecordingsDialog(final JInternalFrame window, final Apps apps, final RecordingShelf shelf,
            final Hold hold) {
        this.window = window;
        this.apps = apps;
        this.shelf = shelf;
        this.hold = hold;

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(10);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> owner, final @Nullable Object value,
                    final int index, final boolean isSelected, final boolean cellHasFocus) {
                final var shown = super.getListCellRendererComponent(owner, value, index, isSelected, cellHasFocus);
                if (value instanceof RecordingShelf.Entry entry) {
                    // The line shows the name without ".wav" and the length as m:ss.
                    setText(messages.t("recordings.line", baseName(entry.name()), length(entry.seconds())));
                }
                return shown;
            }
        });
        list.addListSelectionListener(e -> {
            showWaveform();
            enable();
        });

        label(play, messages.t("recordings.play"));
        label(saveAs, messages.t("recordings.save_as"));
        label(delete, messages.t("recordings.delete"));

        reload();
    }

    public static void show(final JInternalFrame window, final Apps apps, final RecordingShelf shelf,
            final Hold hold) {
        final var dialog = new RecordingsDialog(window, apps, shelf, hold);
        Dialogs.showOption(window, dialog.content(), messages.t("recordings.title"),
                -1, -1, null, new Object[]{dialog.close}, dialog.close);
        // Play-back ends with the window.
        dialog.stopRequested = true;
    }

    private JComponent content() {
        final var scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(496, 240));

        final var buttons = new JPanel(new GridLayout(1, 0, 4, 0));
        buttons.add(play);
        buttons.add(saveAs);
        buttons.add(delete);

        final var toolbar = new JPanel(new BorderLayout(0, 6));
        toolbar.add(buttons, BorderLayout.WEST);
        toolbar.add(seek, BorderLayout.SOUTH);

        final var content = new JPanel(new BorderLayout(8, 6));
        content.add(toolbar, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        empty.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        content.add(empty, BorderLayout.SOUTH);
        return content;
    }

    private void reload() {
        model.clear();
        final var entries = shelf.list();
        for (final var entry : entries) {
            model.addElement(entry);
        }
        // Selecting the first entry fires the selection listener, which loads its waveform and
        // enables the buttons.
        empty.setVisible(entries.isEmpty());
        if (!entries.isEmpty()) {
            list.setSelectedIndex(0);
        }
        enable();
    }

    private void enable() {
        final boolean chosen = list.getSelectedValue() != null;
        // The stop button ends the play-back, so it stays on while one runs.
        play.setEnabled(chosen || playing);
        // While a recording plays, its file can be neither saved nor deleted. The list is locked
        // too, so the selection cannot change under the play thread.
        saveAs.setEnabled(chosen && !playing);
        delete.setEnabled(chosen && !playing);
        list.setEnabled(!playing);
        seek.setEnabled(chosen || playing);
    }

    // Waveform of the selected recording

    private void showWaveform() {
        final var entry = list.getSelectedValue();
        final var name = entry == null ? null : entry.name();
        // Choosing the same recording again, or nothing again, keeps the waveform and the playhead
        // rather than decoding once more.
        if (Objects.equals(name, shown)) {
            return;
        }
        // This is set before decoding starts. A result is applied only while shown still names it,
        // so a slow decode of an earlier choice cannot replace a later one.
        shown = name;
        seek.setWaveform(null);
        seek.setFraction(0);
        if (name == null) {
            return;
        }

        // Decoding a long recording takes a while, which is why it runs on a background thread.
        apps.background().run("radio-waveform", () -> {
            final var sound = decode(name);
            SwingUtilities.invokeLater(() -> {
                if (name.equals(shown)) {
                    seek.setWaveform(sound);
                }
            });
        });
    }

    /**
     * Returns null on a read or decode failure, and the seek bar then shows no waveform.
     */
    private @Nullable Waveform decode(final String name) {
        try {
            return Waveform.decode(new ByteArrayInputStream(shelf.read(name)));
        } catch (final RuntimeException e) {
            log.warn("Could not read the recording {}: {}", name, e.toString());
            return null;
        }
    }

    // Play-back

    private void seekTo(final double fraction) {
        // A seek while nothing plays only moves the bar; togglePlay later starts from there.
        if (playing) {
            // The seek bar jumps there itself; the play thread only follows.
            pendingSeek.set(fraction);
            // The position is set before the counter rises. A report that read the counter earlier
            // is then dropped on the event thread.
            seeks.incrementAndGet();
        }
    }

    private void togglePlay() {
        if (playing) {
            stopRequested = true;
            return;
        }
        final var entry = list.getSelectedValue();
        if (entry == null) {
            return;
        }

        // From where the bar stands, not from where the last play-back ran out.
        final double from = seek.fraction();
        // The previous play-back may have left a stop request or an unused seek behind, so both
        // are cleared before the new thread starts.
        playing = true;
        stopRequested = false;
        pendingSeek.set(null);
        play.setIcon(StopIcon);
        label(play, messages.t("recordings.stop"));
        enable();
        apps.background().run("radio-playback", () -> playBack(entry.name(), from));
    }

    private void playBack(final String name, final double from) {
        boolean failed = false;
        boolean ended = false;
        // The finally below gives the receiver back on every outcome, including failure and
        // interruption.
        hold.pauseReceiver();
        try {
            // Wait a moment for the receiver to let go.
            final long until = System.nanoTime() / 1_000_000 + ReleaseWaitMillis;
            while (!hold.receiverReleased() && System.nanoTime() / 1_000_000 < until) {
                Thread.sleep(20);
            }

            final var wav = shelf.read(name);
            // The sound data follows the 44-byte WAV header.
            final int data = Math.max(0, wav.length - RecordingShelf.HeaderBytes);
            // Progress is reported every 50 ms (in nanoseconds).
            final var head = new Playhead(50_000_000L);
            final var chunk = new byte[ChunkBytes];
            final var out = LineOut.open(Recorder.SampleRate);
            try {
                int at = Playhead.offsetOf(from, data);
                while (at < data && !stopRequested) {
                    // A transfer to the buffer moves a byte, not a time, so a seek is performed by flushing and
                    // writing on.
                    final @Nullable Double jump = pendingSeek.getAndSet(null);
                    if (jump != null) {
                        at = Playhead.offsetOf(jump, data);
                        out.flush();
                        continue;
                    }
                    // The last chunk may be shorter; only count bytes of it are played.
                    final int count = Math.min(ChunkBytes, data - at);
                    System.arraycopy(wav, RecordingShelf.HeaderBytes + at, chunk, 0, count);
                    out.play(chunk, count);
                    at += count;
                    if (head.due(System.nanoTime())) {
                        // What has been written minus what is still buffered has been played.
                        report(at - out.queuedBytes(), data);
                    }
                }
                // A stop on the final chunk still counts as stopped, so the bar is not rewound.
                ended = at >= data && !stopRequested;
                if (ended) {
                    // Hear the end of the recording, then stop.
                    out.drain();
                } else {
                    // A stopped play-back places the playhead where it was heard to end.
                    report(at - out.queuedBytes(), data);
                }
            } finally {
                out.close();
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (final IOException | RuntimeException e) {
            log.warn("Could not play the recording {}: {}", name, e.toString());
            failed = true;
        } finally {
            hold.resumeReceiver();
        }

        // Copied into final locals for the lambda below.
        final boolean report = failed;
        final boolean rewind = ended;
        // Runs after every outcome, so the play button always returns from stop to play.
        SwingUtilities.invokeLater(() -> {
            playing = false;
            // A play-back to the end rewinds, as a player does, so listening again starts at the beginning.
            if (rewind) {
                seek.setFraction(0);
            }
            play.setIcon(PlayIcon);
            label(play, messages.t("recordings.play"));
            enable();
            if (report) {
                Dialogs.showMessage(list, messages.t("recordings.failed"),
                        messages.t("recordings.title"), JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    /** Places the playhead where the part heard so far ends; a seek by the user wins the day. */
    private void report(final long offset, final int data) {
        // The counter is read before pendingSeek is checked. A seek that lands after this point
        // raises seeks, and the queued update is then discarded.
        final var counted = seeks.get();
        if (pendingSeek.get() != null) {
            return;
        }
        final double fraction = Playhead.fractionOf(offset, data);
        SwingUtilities.invokeLater(() -> {
            // A report still queued after the play-back is reset (playing false) is dropped, so it
            // cannot undo the rewind.
            if (playing && seeks.get() == counted) {
                seek.setFraction(fraction);
            }
        });
    }

    // Saving and deleting

    private void saveAs() {
        final var entry = list.getSelectedValue();
        if (entry == null) {
            return;
        }
        final byte[] wav;
        try {
            wav = shelf.read(entry.name());
        } catch (final RuntimeException e) {
            log.warn("Could not read the recording {}: {}", entry.name(), e.toString());
            return;
        }
        apps.saveFileAsDialog(window, messages.t("recordings.save_as.title"),
                baseName(entry.name()), "wav", wav);
    }

    private void delete() {
        final var entry = list.getSelectedValue();
        if (entry == null) {
            return;
        }

        final int answer = Dialogs.showConfirm(list,
                messages.t("recordings.delete.message", baseName(entry.name())),
                messages.t("recordings.delete.title"), JOptionPane.YES_NO_OPTION);
        // Anything but Yes, including closing the question, leaves the recording in place.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            shelf.delete(entry.name());
        } catch (final RuntimeException e) {
            log.warn("Could not delete the recording {}: {}", entry.name(), e.toString());
        }
        // Reloads even after a failed delete, so the list shows what the shelf really holds.
        reload();
    }

    private static void label(final JButton button, final String text) {
        button.setToolTipText(text);
        button.getAccessibleContext().setAccessibleName(text);
    }

    private static String baseName(final String name) {
        final var suffix = ".wav";
        // Only a lowercase ".wav" suffix is removed.
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    /** Formats a duration as minutes and seconds, e.g. {@code 1:07}. */
    public static String length(final long seconds) {
        // For example, 67 gives "1:07", and 3600 gives "60:00", since minutes are not split into
        // hours.
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }

}
