/*
 * Starts the radio app in a bare `JInternalFrame` and drives it as a user would, by setting combo
 * boxes, typing into the text field, clicking menu items and sending a mouse click to the
 * panorama. Controls are found by walking the component tree depth first, and the dial readout is
 * picked out as the large label ending in " MHz". Each Swing touch goes through `invokeAndWait`,
 * so by the time a step returns its events have been handled and the readout can be checked.
 * `host.home` points at a temp directory, so settings written on close can be read back from
 * there.
 */
package org.renriria.nogaos.experimental.app.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.experimental.app.radio.marine.MarineChannel;
import org.renriria.nogaos.experimental.app.radio.reference.ReceiverReference;
import org.renriria.nogaos.experimental.app.radio.reference.ReferenceRow;
import org.renriria.nogaos.experimental.app.radio.tuning.Band;
import org.renriria.nogaos.experimental.app.radio.tuning.Dial;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;
import org.renriria.nogaos.experimental.app.radio.ui.PanoramaView;

/** The main window's jobs, driven through its own controls and menus, headless. */
class RadioWindowTest {

    @TempDir Path dir;

    private final JInternalFrame frame = new JInternalFrame();
    private App app;

    @Test
    void tunesByBandChannelStepTypingAndClickAndKeepsTheSettings() throws Exception {
        // Settings are written beneath this home, at `user/radio/settings.ini`.
        System.setProperty("host.home", dir.toString());
        onEdt(() -> app = new RadioAppInfo().start(frame, new Apps("radio", frame, null)));
        // Choosing the marine band tunes straight to channel 16, 156.800 MHz.
        onEdt(() -> bandBox().setSelectedItem(Band.MarineVhf));
        assertEquals("156.800 MHz", readout());
        assertTrue(texts().contains("Channel 16"));

        // Selected by an equal channel value rather than by the box's own instance.
        onEdt(() -> channelBox().setSelectedItem(new MarineChannel(6, 156_300_000)));
        assertEquals("156.300 MHz", readout());
        // Stepping up from channel 6 at 156.300 MHz goes to the next channel by frequency, 67 at
        // 156.375 MHz.
        onEdt(() -> menu("Step up").doClick(0));
        assertEquals("156.375 MHz", readout(), "the next channel up, 67");

        // With no band chosen, a typed frequency is checked only against the receiver's whole
        // range.
        onEdt(() -> bandBox().setSelectedItem(Band.Any));
        type("abc");
        assertTrue(texts().stream().anyMatch(t -> t.contains("not a frequency")));
        type("2000");
        assertTrue(texts().stream().anyMatch(t -> t.contains("from 24 to 1750 MHz")));
        // Accepted though it uses a decimal comma and a lower-case unit.
        type("145,8 mhz");
        assertEquals("145.800 MHz", readout());

        // A click a quarter of the way across the 2.4 MHz panorama around 146 MHz.
        onEdt(() -> {
            PanoramaView panorama = find(frame, PanoramaView.class, p -> true);
            panorama.setSize(640, 200);
            // Assumes the plot starts 30 px in and is 40 px narrower than the view: x = 30 + 600 /
            // 4 = 180. A quarter of 2.4 MHz is 0.6 MHz, so with the panorama centred on 146 MHz
            // the click lands on 144.8 + 0.6 = 145.4 MHz.
            int x = 30 + (640 - 40) / 4;
            panorama.dispatchEvent(new MouseEvent(panorama, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
                    x, 50, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals("145.400 MHz", readout());

        // Closing the window is what writes the settings file read next.
        onEdt(frame::doDefaultCloseAction);
        String settings = Files.readString(dir.resolve("user/radio/settings.ini"));
        assertTrue(settings.contains("band = any") && settings.contains("frequency = 145400000"), settings);
    }

    @Test
    void listeningWhereTheHostWithholdsProgramsShowsTheNotAllowedNotice() throws Exception {
        System.setProperty("host.home", dir.toString());
        // The host is told to withhold `HostPrograms`; the `finally` clears it so other tests
        // still get host programs.
        System.setProperty("host.withhold", "HostPrograms");
        try {
            onEdt(() -> app = new RadioAppInfo().start(frame, new Apps("radio", frame, null)));
            onEdt(() -> menu("Listen / Stop").doClick(0));
            assertTrue(texts().stream().anyMatch(t -> t.contains("does not allow the program rtl_sdr")));
            assertTrue(texts().contains("Stopped"));
        } finally {
            System.clearProperty("host.withhold");
        }
    }

    @Test
    void everyReferenceRowHasItsTextsAndTunesTheDialIntoItsBand() {
        // For each reference row, every column needs a non-empty text, and any row that names a
        // tuning must land a dial started on FM broadcast at exactly that frequency and mode.
        var messages = org.renriria.nogaos.api.i18n.Messages.of(RadioAppInfo.class);
        for (ReferenceRow row : ReceiverReference.Rows) {
            for (String column : ReferenceRow.Columns) assertTrue(!messages.t(row.key(column)).isEmpty());
            if (row.tune() == null) continue;
            // A fresh dial per row, so no row's result depends on the row before it.
            Dial dial = new Dial(Band.FmBroadcast, Mode.WideFm, 100_000_000, 0, 25);
            dial.tune(row.tune().frequencyHz(), row.tune().mode());
            assertEquals(row.tune().mode(), dial.mode(), row.id());
            assertEquals(row.tune().frequencyHz(), dial.frequencyHz(), row.id());
        }
    }

    private void type(final String text) throws Exception {
        onEdt(() -> {
            JTextField field = find(frame, JTextField.class, f -> true);
            field.setText(text);
            field.postActionEvent();
        });
    }

    @SuppressWarnings("unchecked")
    private JComboBox<Band> bandBox() {
        // The band box is told apart from the channel box by the type of its first item.
        return find(frame, JComboBox.class, box -> box.getItemAt(0) instanceof Band);
    }

    @SuppressWarnings("unchecked")
    private JComboBox<MarineChannel> channelBox() {
        return find(frame, JComboBox.class, box -> box.getItemCount() > 0 && box.getItemAt(0) instanceof MarineChannel);
    }

    /**
     * Searches the items of every app menu; with no match the test fails with the missing label.
     */
    private JMenuItem menu(final String label) {
        for (AppMenu menu : app.menus()) {
            for (Component item : menu.toMenu().getMenuComponents()) {
                if (item instanceof JMenuItem entry && label.equals(entry.getText())) return entry;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private String readout() throws Exception {
        // A one-element array, because the lambda run on the event thread cannot assign a local.
        String[] text = new String[1];
        // The font size check tells the big readout apart from smaller labels that also end in "
        // MHz".
        onEdt(() -> text[0] = find(frame, JLabel.class, l -> l.getText().endsWith(" MHz") && l.getFont().getSize() > 40)
                .getText());
        return text[0];
    }

    private List<String> texts() throws Exception {
        List<String> texts = new ArrayList<>();
        onEdt(() -> collect(frame, JLabel.class, l -> true).forEach(l -> texts.add(l.getText())));
        return texts;
    }

    private static <T> T find(final Container root, final Class<T> type, final Predicate<T> test) {
        // The first match in depth-first order; with none, `orElseThrow` fails the test.
        return collect(root, type, test).stream().findFirst().orElseThrow();
    }

    /**
     * Each child is checked before its own children, so matches come out in depth-first order,
     * parent first.
     */
    private static <T> List<T> collect(final Container root, final Class<T> type, final Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) found.add(type.cast(child));
            if (child instanceof Container inner) found.addAll(collect(inner, type, test));
        }
        return found;
    }

    private static void onEdt(final Runnable work) throws Exception {
        // Blocks until the work has run on the event thread; an exception there reaches the test
        // wrapped by `invokeAndWait`.
        SwingUtilities.invokeAndWait(work);
    }
}
