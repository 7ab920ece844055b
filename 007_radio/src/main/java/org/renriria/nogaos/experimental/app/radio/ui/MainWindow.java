/*
 * Builds and runs a Swing window for a receive-only radio. A Dial holds the band, mode, frequency,
 * squelch and gain, and every control that changes it ends in dialChanged, which keeps marine
 * tuning on a channel, redraws the fields through refresh and, during a run, passes the new tuning
 * to the Retuner. Listening starts a Listening loop on a background lane, and its started and
 * ended events come back through invokeLater. Two timers poll the loop and the shared Monitor for
 * the level, clipping, recorder state and spectrum frames. Saved stations live in a list mirrored
 * by the list model and written through the RadioStore.
 */
package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.apps.Capability;
import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.hostprograms.HostPrograms;
import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.radio.dsp.Clipping;
import org.renriria.nogaos.experimental.app.radio.dsp.Monitor;
import org.renriria.nogaos.experimental.app.radio.dsp.Spectrum;
import org.renriria.nogaos.experimental.app.radio.dsp.SquelchMark;
import org.renriria.nogaos.experimental.app.radio.listen.ActivityBanner;
import org.renriria.nogaos.experimental.app.radio.listen.LineOut;
import org.renriria.nogaos.experimental.app.radio.listen.Listening;
import org.renriria.nogaos.experimental.app.radio.listen.Outcome;
import org.renriria.nogaos.experimental.app.radio.marine.MarineChannel;
import org.renriria.nogaos.experimental.app.radio.marine.MarineChannels;
import org.renriria.nogaos.experimental.app.radio.record.Recorder;
import org.renriria.nogaos.experimental.app.radio.record.RecordingShelf;
import org.renriria.nogaos.experimental.app.radio.reference.ReferenceRow;
import org.renriria.nogaos.experimental.app.radio.sound.Pcm;
import org.renriria.nogaos.experimental.app.radio.stations.RadioStore;
import org.renriria.nogaos.experimental.app.radio.stations.Settings;
import org.renriria.nogaos.experimental.app.radio.stations.Station;
import org.renriria.nogaos.experimental.app.radio.tuning.Band;
import org.renriria.nogaos.experimental.app.radio.tuning.Centre;
import org.renriria.nogaos.experimental.app.radio.tuning.Dial;
import org.renriria.nogaos.experimental.app.radio.tuning.Frequencies;
import org.renriria.nogaos.experimental.app.radio.tuning.Mode;
import org.renriria.nogaos.experimental.app.radio.tuning.Retuner;
import org.renriria.nogaos.experimental.app.radio.tuning.RtlSdr;
import org.renriria.nogaos.experimental.app.radio.tuning.Tuning;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The radio app's main window. The radio only receives. */
public final class MainWindow {

    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);
    private static final Messages messages = Messages.of(MainWindow.class);

    /**
     * Caps handed to CappedColumn for the backdrop's single column; the frame itself is placed at
     * 640 by 700 and cannot be resized.
     */
    private static final int MaxWidth = 680;
    private static final int MaxHeight = 900;
    /**
     * Pixel width put into the HTML body of a notice by showNotice, so long texts wrap inside the
     * column.
     */
    private static final int NoticeWidth = 480;
    /**
     * Period of the level timer that calls showLevel; at 100 ms the meter, the overload label and
     * the recorder state are polled ten times a second.
     */
    private static final int LevelTickMillis = 100;

    // ── card names ────────────────────────────────────────────────────────────────────────────

    private static final String SlotMode = "mode";
    /**
     * Keys for the two CardLayout panels: TuneSlider and TuneField choose the tuning control in
     * tuneCards, SlotMode and SlotChannel choose the row in bandSlot; the same constant must be
     * used to add a card and to show it.
     */
    private static final String TuneSlider = "slider";
    private static final String TuneField = "field";
    private static final String SlotChannel = "channel";

    private final JInternalFrame window;
    private final Apps apps;
    private final RadioStore store;
    private final MarineChannels channels;
    private final Dial dial;
    /**
     * Passed to the Listening loop; want records the tuning asked for, and refreshBand and
     * showSpectrum read pending, playing and centreHz to see what the receiver is doing.
     */
    private final Retuner retuner = new Retuner();
    /**
     * Kept in the same order as stationModel, because removeStation uses one selected index for
     * both and saveStations writes this list.
     */
    private final List<Station> stations;

    /**
     * Decimal separator of the UI language's locale, passed to Frequencies.formatMhz for every
     * shown frequency.
     */
    private final char decimal;
    /**
     * Slider value from 0 to 100; Pcm.gainOf turns it into the loop's gain, and shutDown saves it.
     */
    private int volume;
    /**
     * Non-null from startListening until ended runs; volatile so the recordings dialog's hold
     * callbacks read the current loop.
     */
    private volatile @Nullable Listening listening;
    /**
     * True from a stop request until the ended event arrives; it blocks starting, retuning and
     * recording in that gap.
     */
    private boolean stopping;

    // ── record ────────────────────────────────────────────────────────────────────────────────

    /** Keeps finished recordings, on its own serial background lane. */
    private final RecordingShelf shelf;
    /** What the record button shows. */
    private Recorder.State recordShown = Recorder.State.Idle;
    /**
     * The last state the recorder reported, so followRecording only overrides recordShown when the
     * recorder's state actually changes and a state set by a click is not undone by an unchanged
     * poll.
     */
    private Recorder.State recordingSeen = Recorder.State.Idle;
    /** Set while the recordings dialog holds the receiver for playback. */
    private volatile boolean playbackHold;

    /** Set while we fill the fields in, so that what is filled in does not tune anything. */
    private boolean updating;

    // ── the controls ──────────────────────────────────────────────────────────────────────────

    private final JComboBox<Band> bandBox = new JComboBox<Band>(Band.values());
    private final JComboBox<Mode> modeBox = new JComboBox<Mode>(Mode.values());
    private final JLabel readout = new JLabel("", SwingConstants.CENTER);
    private final JLabel stationName = new JLabel(" ", SwingConstants.CENTER);
    private final JTextField frequencyField = new JTextField(10);
    /**
     * refresh sets its maximum and value for every band but Any, whose card hides the slider.
     */
    private final JSlider frequencySlider = new JSlider(0, 1, 0);
    private final JPanel tuneCards = new JPanel(new CardLayout());
    /**
     * Built in the constructor, after loadChannels, from every channel the list holds.
     */
    private final JComboBox<MarineChannel> channelBox;
    private final JLabel channelBoxLabel = new JLabel(messages.t("label.channel"));
    private final JPanel bandSlot = new JPanel(new CardLayout());
    /**
     * Both step buttons go through step, so on marine they move by channel and elsewhere by the
     * band's step.
     */
    private final JButton downButton = StepButton.of(StepButton.Minus, () -> step(-1));
    private final JButton upButton = StepButton.of(StepButton.Plus, () -> step(1));

    private static final ImageIcon PlayIcon = Icons.load("mediaplayer/play.png");
    private static final ImageIcon PauseIcon = Icons.load("mediaplayer/pause.png");
    /** Starts and stops the receiver. */
    private final JButton listenButton = StepButton.of(PlayIcon, this::toggleListening);

    private final JSlider volumeSlider = new JSlider(0, 100, 50);
    /**
     * Bounds and start value come from Tuning; refresh then sets it from the dial.
     */
    private final JSlider gainSlider = new JSlider(Tuning.MinGainDb, Tuning.MaxGainDb, Tuning.DefaultGainDb);
    private final JLabel gainValue = new JLabel();
    /**
     * Dragging the threshold calls squelchMoved; showLevel feeds it the loop's level.
     */
    private final SquelchMeter meter = new SquelchMeter(this::squelchMoved);
    private final JLabel notice = new JLabel();

    // ── the stations ──────────────────────────────────────────────────────────────────────────

    private final DefaultListModel<Station> stationModel = new DefaultListModel<Station>();
    private final JList<Station> stationList = new JList<Station>(stationModel);
    private final JButton removeButton = new JButton(messages.t("button.remove_station"));

    // ── the monitor: the radio spectrum and the audio spectrum ────────────────────────────────

    private final Timer levelTimer;
    private final Timer spectrumTimer;
    /**
     * Handed to the Listening loop, which fills it; the timers read its clipping and its RF and
     * audio spectra on the event thread.
     */
    private final Monitor monitor = new Monitor();
    private final SpectrumView spectrumView = new SpectrumView();
    /**
     * A click on the panorama calls clicked with the frequency under the pointer.
     */
    private final PanoramaView panorama = new PanoramaView(this::clicked);
    private final JPanel viewCards = new JPanel(new CardLayout());
    private final JRadioButton rfButton = new JRadioButton(messages.t("button.view_rf"), true);
    private final JRadioButton audioButton = new JRadioButton(messages.t("button.view_audio"));
    /**
     * refresh enables it only in WideFm mode.
     */
    private final JCheckBox filtersOff = new JCheckBox(messages.t("check.filters_off"));

    /**
     * Frame count of the last spectrum drawn; showSpectrum draws only when the count moves, and
     * showView resets it on a view switch.
     */
    private int lastFrame = -1; // the last spectrum frame drawn

    private static final ImageIcon RecordIcon = Icons.load("mediaplayer/record.png");
    private static final ImageIcon StopIcon = Icons.load("mediaplayer/stop.png");
    private final JButton recordButton = StepButton.of(RecordIcon, this::toggleRecording);
    private final JButton recordingsButton = new JButton(messages.t("button.recordings"));

    private final ActivityBand activityBand = new ActivityBand(recordingsButton);
    /**
     * Grey until the clipped fraction passes Clipping.Overload, then drawn in the danger colour by
     * showOverload.
     */
    private final JLabel overload = new JLabel(messages.t("label.overload"));

    /**
     * Order matters: the store, shelf and channels exist before the dial and channelBox read them,
     * and column wires every listener before the controls are filled in. The final refresh runs
     * with updating set, so filling the boxes does not tune anything.
     */
    public MainWindow(final JInternalFrame window, final Apps apps) {
        this.window = window;
        this.apps = apps;
        // The store and the shelf both draw on the app's user storage capability; require is used,
        // so the window is built only with that capability granted.
        this.store = new RadioStore(apps.require(Capability.UserAppStorage));
        // Recordings are kept on a serial background lane and stamped in the system time zone.
        this.shelf = new RecordingShelf(apps.require(Capability.UserAppStorage),
                apps.background().serial("radio-recordings"), ZoneId.systemDefault());
        this.channels = loadChannels();
        this.decimal = DecimalFormatSymbols.getInstance(I18n.language().locale()).getDecimalSeparator();
        Settings settings = store.settings();
        // The dial starts from the saved settings, so the window opens where it was last closed.
        this.dial = new Dial(settings.band(), settings.mode(), settings.frequencyHz(), settings.squelch(),
                settings.gainDb());
        this.volume = settings.volume();
        // A mutable copy, since addStation and removeStation change it before saving.
        this.stations = new ArrayList<Station>(store.stations());
        this.channelBox = new JComboBox<MarineChannel>(channels.all().toArray(new MarineChannel[0]));
        // Both timers are created stopped; startListening starts them and ended stops them.
        this.levelTimer = apps.timer(LevelTickMillis, e -> showLevel());
        // The spectrum timer ticks every 66 ms, faster than the level timer, and only draws frames
        // that have not been drawn yet.
        this.spectrumTimer = apps.timer(66, e -> showSpectrum());

        JPanel backdrop = new JPanel(new CappedColumn(MaxWidth, MaxHeight, 12));
        backdrop.add(column());
        JPanel content = new JPanel(new BorderLayout());
        content.add(backdrop, BorderLayout.CENTER);
        window.setContentPane(content);
        window.setBounds(10, 10, 640, 700);
        window.setResizable(false);
        window.setMaximizable(false);
        window.setIconifiable(true);
        // Disposing on close fires internalFrameClosed, which calls shutDown to stop the loop and
        // save the settings.
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        window.addInternalFrameListener(new InternalFrameAdapter() {
            @Override public void internalFrameClosed(final InternalFrameEvent e) { shutDown(); } });

        // Filled in the same order as the stations list so indexes match.
        for (Station station : stations) stationModel.addElement(station);
        volumeSlider.setValue(volume);
        meter.setThreshold(dial.squelch());
        // Runs outside refresh, so a change in value fires the gain listener and dialChanged; with
        // listening still null that only redraws.
        gainSlider.setValue(dial.gainDb());
        // Moves a saved marine frequency that is not on a channel onto the nearest one before the
        // first refresh shows it.
        keepOnChannel();
        refresh();
        // With no loop yet, this shows the receiver as off.
        refreshBand(); }

    /**
     * The menu items call the same methods as the buttons, so a shortcut and a click take the same
     * path and the same guards.
     */
    public List<AppMenu> menus() {
        return List.of(
            AppMenu.of(messages.t("menu.file"), AppMenu.item(messages.t("menu.file.close"), window::doDefaultCloseAction)),
            AppMenu.of(messages.t("menu.radio"),
                AppMenu.item(messages.t("menu.radio.listen"), "control L", this::toggleListening),
                AppMenu.item(messages.t("menu.radio.step_down"), () -> step(-1)),
                AppMenu.item(messages.t("menu.radio.step_up"), () -> step(1)),
                AppMenu.separator(),
                AppMenu.item(messages.t("menu.radio.save_station"), "control D", this::addStation),
                AppMenu.separator(),
                AppMenu.item(messages.t("menu.radio.record"), "control R", this::toggleRecording),
                AppMenu.item(messages.t("menu.radio.recordings"), this::openRecordings)),
            AppMenu.help(AppMenu.item(messages.t("menu.help.reference"), this::openReference))); }

    // ── the screen ────────────────────────────────────────────────────────────────────────────

    private JComponent column() {
        JPanel column = new JPanel(new GridBagLayout());

        Font ui = Fonts.ui();
        Font bold = Fonts.uiBold();

        // The boxes show translated names rather than the raw values.
        bandBox.setRenderer(renderer(value -> messages.t("band." + ((Band) value).key())));
        modeBox.setRenderer(renderer(value -> messages.t("mode." + ((Mode) value).key())));
        channelBox.setRenderer(renderer(value -> channelText((MarineChannel) value)));
        // Up to 16 channels show in the drop-down before it scrolls.
        channelBox.setMaximumRowCount(16);

        // Returns while refresh sets the box, so redrawing does not re-enter the dial.
        bandBox.addActionListener(e -> {
            Object chosen = bandBox.getSelectedItem();
            if (updating || !(chosen instanceof Band)) return;
            Band band = (Band) chosen;
            dial.chooseBand(band);
            // Entering marine off any channel lands on channel 16.
            if (band == Band.MarineVhf && channels.at(dial.frequencyHz()) == null) {
                MarineChannel calling = channels.number(16);
                if (calling != null) dial.tune(calling.listenHz(), Mode.NarrowFm); }
            dialChanged(); });

        modeBox.addActionListener(e -> {
            Object chosen = modeBox.getSelectedItem();
            if (updating || !(chosen instanceof Mode)) return;
            dial.chooseMode((Mode) chosen);
            dialChanged(); });

        // refresh calls setSelectedIndex(-1) off a channel, which fires with a null item; the
        // instanceof check drops that as well as events during refresh.
        channelBox.addActionListener(e -> {
            Object chosen = channelBox.getSelectedItem();
            if (updating || !(chosen instanceof MarineChannel)) return;
            dial.tune(((MarineChannel) chosen).listenHz(), Mode.NarrowFm);
            dialChanged(); });

        // ── the instrument panel ──────────────────────────────────────────────────────────────

        readout.setFont(bold.deriveFont(48f));
        readout.setForeground(Scheme.Text);
        stationName.setFont(ui.deriveFont(16f));
        stationName.setForeground(Scheme.Text);
        JPanel display = display();

        // Fires on Enter, so the typed text is only read once the user commits it.
        frequencyField.addActionListener(e -> typed());
        frequencyField.setFont(ui.deriveFont(20f));
        frequencyField.setToolTipText(messages.t("field.frequency.tip"));

        listenButton.setToolTipText(messages.t("button.listen"));

        volumeSlider.addChangeListener(e -> volumeChanged());

        gainSlider.setToolTipText(messages.t("slider.gain.tip"));
        // Gain moves go through the dial, so a running receiver is retuned with the new gain by
        // dialChanged.
        gainSlider.addChangeListener(e -> {
            if (updating) return;
            dial.setGain(gainSlider.getValue());
            dialChanged(); });

        notice.setForeground(Colors.DangerText);
        notice.setFont(ui);

        // ── the stations ───────────────────────────────────────────────────────────────────────

        stationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stationList.setCellRenderer(renderer(value -> stationText((Station) value)));
        stationList.setVisibleRowCount(4);
        // Only a left double click tunes; a single click just selects.
        stationList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) tuneToSelected(); } });
        // Enter on the list runs the same tuneToSelected as a double click.
        stationList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "tune");
        stationList.getActionMap().put("tune", new AbstractAction() {
            @Override public void actionPerformed(final ActionEvent e) { tuneToSelected(); } });
        // The remove button is usable only while a row is selected.
        stationList.addListSelectionListener(e -> removeButton.setEnabled(stationList.getSelectedIndex() >= 0));
        removeButton.setEnabled(false);
        removeButton.addActionListener(e -> removeStation());

        JButton addButton = new JButton(messages.t("button.add_station"));
        addButton.addActionListener(e -> addStation());

        // ── the rows ──────────────────────────────────────────────────────────────────────────

        JPanel bandRow = row();
        bandRow.add(label(messages.t("label.band")), at(0, 0, 0));
        bandRow.add(bandBox, at(1, 0, 1));

        // Marine shows a channel box in place of the mode box.
        JPanel modeSlot = row();
        modeSlot.add(label(messages.t("label.mode")), at(0, 0, 0));
        modeSlot.add(modeBox, at(1, 0, 1));
        JPanel channelSlot = row();
        channelSlot.add(channelBoxLabel, at(0, 0, 0));
        channelSlot.add(channelBox, at(1, 0, 1));
        bandSlot.add(modeSlot, SlotMode);
        bandSlot.add(channelSlot, SlotChannel);
        // The slot takes the third column of the band row and swaps between the mode row and the
        // channel row.
        bandRow.add(bandSlot, at(2, 0, 1));

        JPanel tuneRow = row();
        JPanel typing = row();
        typing.add(frequencyField, at(0, 0, 1));
        typing.add(label(messages.t("label.mhz")), at(1, 0, 0));
        frequencySlider.setToolTipText(messages.t("slider.frequency.tip"));
        frequencySlider.addChangeListener(e -> slid());
        tuneCards.add(frequencySlider, TuneSlider);
        tuneCards.add(typing, TuneField);
        tuneRow.add(listenButton, at(0, 0, 0));
        // tight narrows the left gap to 3 px, keeping the step and record buttons close to the
        // tuning control.
        tuneRow.add(downButton, tight(at(1, 0, 0)));
        tuneRow.add(tuneCards, tight(at(2, 0, 1)));
        tuneRow.add(upButton, tight(at(3, 0, 0)));
        tuneRow.add(recordButton, tight(at(4, 0, 0)));

        JPanel listenRow = row();
        listenRow.add(meter, at(0, 0, 1));
        // Recording needs a running receiver, so the button starts disabled.
        recordButton.setEnabled(false);
        recordButton.setToolTipText(messages.t("button.record.tip"));
        recordingsButton.addActionListener(e -> openRecordings());

        JPanel sliders = row();
        sliders.add(label(messages.t("label.volume")), at(0, 0, 0));
        sliders.add(volumeSlider, at(1, 0, 1));
        sliders.add(label(messages.t("label.gain")), at(2, 0, 0));
        sliders.add(gainSlider, at(3, 0, 1));
        sliders.add(gainValue, at(4, 0, 0));
        // Sized for the widest value, so the label does not jump as the gain changes.
        gainValue.setText(messages.t("label.gain_value", Tuning.MaxGainDb));
        gainValue.setPreferredSize(gainValue.getPreferredSize());
        // Both sliders are narrowed to 60 px while keeping the slider's own height, so gain and
        // overload fit beside them in one row.
        Dimension narrow = new Dimension(60, volumeSlider.getPreferredSize().height);
        volumeSlider.setPreferredSize(narrow);
        gainSlider.setPreferredSize(narrow);
        sliders.add(overload, at(5, 0, 0));
        overload.setForeground(Colors.TextDisabled);
        // Starts with a zero percent tooltip; showOverload updates it each level tick.
        overload.setToolTipText(messages.t("label.overload.tip", percent(0)));

        // The group makes the RF and audio buttons exclusive; each routes through showView.
        ButtonGroup views = new ButtonGroup();
        views.add(rfButton);
        views.add(audioButton);
        rfButton.setToolTipText(messages.t("button.view_rf.tip"));
        audioButton.setToolTipText(messages.t("button.view_audio.tip"));
        rfButton.addActionListener(e -> showView(Monitor.View.Rf));
        audioButton.addActionListener(e -> showView(Monitor.View.Audio));
        filtersOff.setToolTipText(messages.t("check.filters_off.tip"));
        // Handed straight to the monitor; refresh enables the box only in WideFm.
        filtersOff.addActionListener(e -> monitor.setFiltersOff(filtersOff.isSelected()));
        JPanel viewRow = row();
        viewRow.add(label(messages.t("label.spectrum")), at(0, 0, 0));
        viewRow.add(rfButton, at(1, 0, 0));
        viewRow.add(audioButton, at(2, 0, 0));
        // An empty weighted panel takes the spare width, pushing the filters box to the right end.
        viewRow.add(new JPanel(), at(3, 0, 1));
        viewRow.add(filtersOff, at(4, 0, 0));
        JPanel spectrumBox = new JPanel(new BorderLayout(0, 2));
        spectrumBox.add(viewRow, BorderLayout.SOUTH);
        // Cards are named by the view's enum name so showView can show one by view.name().
        viewCards.add(panorama, Monitor.View.Rf.name());
        viewCards.add(spectrumView, Monitor.View.Audio.name());
        JPanel instrument = new JPanel(new BorderLayout());
        instrument.add(display, BorderLayout.NORTH);
        instrument.add(viewCards, BorderLayout.CENTER);
        spectrumBox.add(instrument, BorderLayout.CENTER);

        JPanel stationButtons = new JPanel(new GridBagLayout());
        stationButtons.add(addButton, at(0, 0, 1));
        stationButtons.add(removeButton, at(0, 1, 1));
        // A filler with vertical weight takes the spare height, keeping the two buttons at the
        // top.
        GridBagConstraints filler = at(0, 2, 1);
        filler.weighty = 1;
        stationButtons.add(new JPanel(), filler);

        JPanel stationsBox = new JPanel(new BorderLayout(8, 0));
        stationsBox.add(new JScrollPane(stationList), BorderLayout.CENTER);
        stationsBox.add(stationButtons, BorderLayout.EAST);

        // ── the column: only the monitor takes extra height ───────────────────────────────────

        int y = 0;
        // Rows are stacked by counting y, so a row can be added or moved by changing only its
        // place in this list; line gives each row but the first an 8 px gap above.
        column.add(bandRow, line(y++, 0));
        column.add(spectrumBox, line(y++, 1));
        column.add(tuneRow, line(y++, 0));
        column.add(activityBand, line(y++, 0));
        column.add(listenRow, line(y++, 0));
        column.add(sliders, line(y++, 0));
        column.add(notice, line(y++, 0));
        JLabel stationsTitle = new JLabel(messages.t("label.stations"));
        stationsTitle.setFont(bold);
        column.add(stationsTitle, line(y++, 0));
        column.add(stationsBox, line(y, 0));
        return column; }

    /**
     * The readout row has vertical weight 1, so extra height in the display goes to the frequency,
     * with the station name under it.
     */
    private JPanel display() {
        JPanel display = new JPanel(new GridBagLayout());
        display.setBackground(Scheme.Background);
        display.setBorder(BorderFactory.createEmptyBorder(8, 10, 6, 10));
        GridBagConstraints number = new GridBagConstraints();
        number.gridx = 0;
        number.gridy = 0;
        number.weightx = 1;
        number.weighty = 1;
        number.fill = GridBagConstraints.HORIZONTAL;
        number.anchor = GridBagConstraints.CENTER;
        display.add(readout, number);
        GridBagConstraints name = new GridBagConstraints();
        name.gridx = 0;
        name.gridy = 1;
        name.weightx = 1;
        name.fill = GridBagConstraints.HORIZONTAL;
        display.add(stationName, name);
        return display; }

    // ── the receiver ──────────────────────────────────────────────────────────────────────────

    /** Moves one band step, or one channel on marine. */
    private void step(final int direction) {
        // On marine, a step with no next channel leaves the dial unchanged; dialChanged still runs
        // and redraws.
        if (dial.band() == Band.MarineVhf) {
            MarineChannel next = channels.step(dial.frequencyHz(), direction);
            if (next != null) dial.tune(next.listenHz(), Mode.NarrowFm);
        } else dial.step(direction);
        dialChanged(); }

    /**
     * Ignored while refresh sets the slider and on the Any band, which has no slider.
     */
    private void slid() {
        Band band = dial.band();
        if (updating || band == Band.Any) return;
        long hz;
        if (band == Band.MarineVhf) {
            List<MarineChannel> list = channels.byFrequency();
            if (list.isEmpty()) return;
            // The value is clamped to the list; with three channels a value of 5 picks index 2.
            hz = list.get(Math.max(0, Math.min(list.size() - 1, frequencySlider.getValue()))).listenHz();
        } else hz = band.hzAt(frequencySlider.getValue());
        // Only a real change tunes, so setting the slider back to the dial's own position causes
        // no retune.
        if (hz != dial.frequencyHz()) {
            Mode own = band.mode();
            // Bands with their own mode force it; a band without one keeps the current mode.
            dial.tune(hz, own != null ? own : dial.mode());
            dialChanged(); } }

    private void typed() {
        // Bad input shows a notice and refresh puts the dial's frequency back into the field;
        // other results do nothing.
        switch (dial.type(frequencyField.getText())) {
            case Tuned -> dialChanged();
            case NotANumber -> { showNotice(messages.t("notice.not_a_frequency")); refresh(); }
            case OutOfRange -> { showNotice(messages.t("notice.out_of_range",
                    mhz(Band.LowestHz, 0), mhz(Band.HighestHz, 0))); refresh(); }
            default -> { } } }

    // ── listening ─────────────────────────────────────────────────────────────────────────────

    private void toggleListening() {
        if (listening != null) stopListening(); else startListening(); }

    /**
     * No start while a stop is pending. Without the host programs capability the UI takes the same
     * path as a failed run, through ended.
     */
    private void startListening() {
        if (stopping) return;
        @Nullable HostPrograms programs = apps.tryRequire(Capability.HostPrograms);
        if (programs == null) { ended(Outcome.of(Outcome.Kind.NotAllowed)); return; }
        showNotice("");
        // The retuner is given the wanted tuning before the loop exists, so the loop has a tuning
        // to start on.
        retuner.want(dial.tuning(), now());
        Listening loop = new Listening(programs, retuner, LineOut::open,
                MainWindow::now, MainWindow::pause, new Listening.Events() {
                    // The loop reports from its own thread; both events are moved to the event
                    // thread with invokeLater before they touch Swing.
                    @Override public void started(final Tuning tuning) {
                        SwingUtilities.invokeLater(MainWindow.this::playing); }
                    @Override public void ended(final Outcome outcome) {
                        SwingUtilities.invokeLater(() -> MainWindow.this.ended(outcome)); } },
                monitor, keeper(), System::currentTimeMillis);
        // Settings made before the run are pushed into the new loop before it starts.
        loop.setGain(Pcm.gainOf(volume));
        loop.setSquelch(dial.squelch());
        loop.setRecordingLabel(recordingLabel());
        // If the recordings dialog holds the receiver, the new run starts paused.
        loop.setPaused(playbackHold);
        // Set before the background run starts, so the next timer tick and any event see this
        // loop.
        listening = loop;
        apps.background().run("radio-listen", loop);
        levelTimer.start();
        spectrumTimer.start();
        spectrumView.setLive(true);
        panorama.setLive(true);
        listenButton.setIcon(PauseIcon);
        listenButton.setToolTipText(messages.t("button.stop"));
        recordButton.setEnabled(true);
        refreshBand(); }

    /**
     * Only asks the loop to stop; listening and the timers are cleared when ended arrives, and the
     * buttons stay disabled until then.
     */
    private void stopListening() {
        @Nullable Listening loop = listening;
        if (loop == null) return;
        loop.stop();
        stopping = true;
        listenButton.setEnabled(false);
        recordButton.setEnabled(false);
        refreshBand(); }

    /**
     * The loop gets the dial's squelch after the dial has taken the setting, not the raw value.
     */
    private void squelchMoved(final int setting) {
        dial.setSquelch(setting);
        @Nullable Listening loop = listening;
        if (loop != null) loop.setSquelch(dial.squelch());
        refresh(); }

    private void volumeChanged() {
        volume = volumeSlider.getValue();
        @Nullable Listening loop = listening;
        if (loop != null) loop.setGain(Pcm.gainOf(volume)); }

    /**
     * A saved station also restores its gain, and selecting one starts listening when idle and no
     * stop is pending.
     */
    private void tuneToSelected() {
        @Nullable Station station = stationList.getSelectedValue();
        if (station == null) return;
        dial.tune(station.frequencyHz(), station.mode());
        dial.setGain(station.gainDb());
        dialChanged();
        if (listening == null && !stopping) startListening(); }

    /**
     * On marine the suggested name is the channel; otherwise the frequency in MHz. Cancelling, or
     * a name that Station.clean empties, adds nothing.
     */
    private void addStation() {
        @Nullable MarineChannel channel = dial.band() == Band.MarineVhf ? channels.at(dial.frequencyHz()) : null;
        String suggested = channel != null
                ? messages.t("station.channel_name", channel.number())
                : mhz(dial.frequencyHz(), Frequencies.decimalsFor(dial.band())) + " " + messages.t("label.mhz");
        @Nullable Object answer = Dialogs.showInput(window, messages.t("dialog.add_station.message"),
                messages.t("dialog.add_station.title"), JOptionPane.QUESTION_MESSAGE, null, null, suggested);
        if (answer == null) return;
        String name = Station.clean(answer.toString());
        if (name.isEmpty()) return;
        Station station = new Station(name, dial.frequencyHz(), dial.mode(), dial.gainDb());
        // The new station is appended to both the list and the model, selected, and the whole list
        // is saved.
        stations.add(station);
        stationModel.addElement(station);
        stationList.setSelectedIndex(stationModel.size() - 1);
        store.saveStations(stations);
        refresh(); }

    /**
     * The selected index is used in both the list and the model, which relies on them staying in
     * the same order.
     */
    private void removeStation() {
        int index = stationList.getSelectedIndex();
        if (index < 0) return;
        Station station = stations.get(index);
        int answer = Dialogs.showConfirm(window,
                messages.t("dialog.remove_station.message", station.name()),
                messages.t("dialog.remove_station.title"), JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION) return;
        stations.remove(index);
        stationModel.remove(index);
        store.saveStations(stations);
        refresh(); }

    private void openReference() {
        // Closing the dialog without a choice returns null and leaves the dial alone.
        ReferenceRow.@Nullable Tune tune = ReferenceDialog.show(window);
        if (tune == null) return;
        dial.tune(tune.frequencyHz(), tune.mode());
        dialChanged(); }

    /**
     * A started event that arrives after a stop was asked for is ignored.
     */
    private void playing() {
        if (listening == null || stopping) return;
        refreshBand(); }

    /**
     * Resets every piece of run state, clears the recorder display and, with no receiver left,
     * centres the panorama on the dial's frequency.
     */
    private void ended(final Outcome outcome) {
        listening = null;
        stopping = false;
        levelTimer.stop();
        spectrumTimer.stop();
        spectrumView.setLive(false);
        panorama.setLive(false);
        panorama.setCentre(Centre.forStation(dial.frequencyHz()));
        showOverload(0);
        meter.clear();
        listenButton.setIcon(PlayIcon);
        listenButton.setToolTipText(messages.t("button.listen"));
        listenButton.setEnabled(true);
        recordShown = Recorder.State.Idle;
        recordingSeen = Recorder.State.Idle;
        showRecordButton();
        recordButton.setEnabled(false);
        @Nullable String detail = outcome.detail();
        @Nullable Integer exit = outcome.exitCode();
        if (detail != null) {
            log.info("Listening ended: {} ({})", outcome.kind(), detail); }
        // A switch expression over the enum must cover every kind, so a new Outcome kind will not
        // compile until it gets a notice here.
        String text = switch (outcome.kind()) {
            case Stopped -> "";
            case NotInstalled -> messages.t("notice.not_installed", RtlSdr.Program, RtlSdr.Package);
            case NotAllowed -> messages.t("notice.not_allowed", RtlSdr.Program);
            case TooMany -> messages.t("notice.too_many");
            case NoReceiver -> messages.t("notice.no_receiver");
            case EndedByItself -> exit != null ? messages.t("notice.ended_code", exit)
                    : messages.t("notice.ended");
            // A missing detail is shown as an empty string.
            case StartFailed -> messages.t("notice.start_failed", RtlSdr.Program, detail == null ? "" : detail);
            case NoSound -> messages.t("notice.no_sound"); };
        showNotice(text);
        refreshBand(); }

    /**
     * With no loop the meter drops to 0; while stopping, the overload and recorder state are left
     * as they are.
     */
    private void showLevel() {
        @Nullable Listening loop = listening;
        meter.display(loop == null ? 0 : loop.level());
        if (loop == null || stopping) return;
        showOverload(monitor.clipping().fraction());
        followRecording(loop.recordingState());
        refreshBand(); }

    // ── the activity band beside the recordings button ────────────────────────────────────────

    private void refreshBand() {
        @Nullable Listening loop = listening;
        @Nullable Tuning playing = retuner.playing();
        ActivityBanner.Receiver receiver;
        if (loop == null) receiver = ActivityBanner.Receiver.Off;
        else if (stopping) receiver = ActivityBanner.Receiver.Stopping;
        else if (retuner.pending()) receiver = ActivityBanner.Receiver.Tuning;
        else if (playing == null) receiver = ActivityBanner.Receiver.Starting;
        else receiver = ActivityBanner.Receiver.On;
        // Recording shows Idle without a loop, and the playback hold shows only once the line is
        // released or no loop runs.
        activityBand.show(ActivityBanner.of(new ActivityBanner.State(receiver, loop == null ? Recorder.State.Idle : recordShown,
                playbackHold && (loop == null || loop.lineReleased()))));
    }

    /**
     * Two decimals in the UI locale; a fraction of 0.0123 shows as 1.23.
     */
    private String percent(final double fraction) {
        return String.format(I18n.language().locale(), "%.2f", fraction * 100.0); }

    // ── the monitor ───────────────────────────────────────────────────────────────────────────

    private void showSpectrum() {
        boolean rf = monitor.view() == Monitor.View.Rf;
        // While the receiver plays, the panorama follows its centre.
        if (rf && retuner.playing() != null) panorama.setCentre(retuner.centreHz());
        Spectrum spectrum = rf ? monitor.rf() : monitor.audio();
        int frame = spectrum.frames();
        float @Nullable [] picture = spectrum.latest();
        if (picture == null || frame == lastFrame) return;
        lastFrame = frame;
        if (rf) panorama.addFrame(picture); else spectrumView.show(picture); }

    /**
     * Snaps the clicked frequency with Band.snap before tuning, then takes the normal dial path.
     */
    private void clicked(final long hz) {
        dial.tuneTo(Band.snap(hz));
        dialChanged(); }

    /**
     * Setting lastFrame to the current count makes the first drawn frame one that arrived after
     * the switch; the audio view is cleared.
     */
    private void showView(final Monitor.View view) {
        monitor.show(view);
        // Skip the frames that arrived before the switch.
        boolean rf = view == Monitor.View.Rf;
        lastFrame = (rf ? monitor.rf() : monitor.audio()).frames();
        spectrumView.show(null);
        ((CardLayout) viewCards.getLayout()).show(viewCards, view.name()); }

    // ── the record ────────────────────────────────────────────────────────────────────────────

    private void toggleRecording() {
        @Nullable Listening loop = listening;
        if (loop == null || stopping) return;
        if (recordShown != Recorder.State.Idle) {
            loop.wishRecording(Listening.RecordingWish.Stop);
            recordShown = Recorder.State.Idle;
        } else {
            String now = messages.t("dialog.record.now");
            String whenTalking = messages.t("dialog.record.when_talking");
            int answer = Dialogs.showOption(window, messages.t("dialog.record.message"),
                    messages.t("dialog.record.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new Object[] { now, whenTalking, messages.t("dialog.record.cancel") }, now);
            // The dialog is modal; the loop may have ended or begun stopping while it was open, so
            // both are checked again.
            if (listening != loop || stopping) return; // the run may have ended while the dialog was open
            if (answer == 0) {
                loop.wishRecording(Listening.RecordingWish.RecordNow);
                recordShown = Recorder.State.Recording;
            } else if (answer == 1) {
                // Waiting for talk needs the squelch above 0, so the user is told and nothing is
                // asked of the loop.
                if (dial.squelch() <= 0) {
                    Dialogs.showMessage(window, messages.t("dialog.record.squelch_off"),
                            whenTalking, JOptionPane.INFORMATION_MESSAGE);
                    return; }
                loop.wishRecording(Listening.RecordingWish.WhenSomeoneTalks);
                recordShown = Recorder.State.Waiting;
            } else return; }
        showRecordButton();
        refreshBand(); }

    /** Follows the recorder's state whenever it changes. */
    private void followRecording(final Recorder.State state) {
        if (state == recordingSeen) return;
        recordingSeen = state;
        recordShown = state;
        showRecordButton(); }

    /**
     * Any state but Idle shows the stop icon; the tooltip says stop, cancel or record.
     */
    private void showRecordButton() {
        recordButton.setIcon(recordShown == Recorder.State.Idle ? RecordIcon : StopIcon);
        recordButton.setToolTipText(messages.t(switch (recordShown) {
            case Recording -> "button.record_stop.tip";
            case Waiting -> "button.record_cancel.tip";
            default -> "button.record.tip"; })); }

    /** The name a recording gets: the channel number, a saved station's name, or the frequency. */
    private String recordingLabel() {
        long hz = dial.frequencyHz();
        @Nullable MarineChannel channel = dial.band() == Band.MarineVhf ? channels.at(hz) : null;
        if (channel != null) return messages.t("label.channel_number", channel.number());
        for (Station station : stations) {
            if (station.frequencyHz() == hz && station.mode() == dial.mode()) return station.name(); }
        return mhz(hz, Frequencies.decimalsFor(dial.band())) + " " + messages.t("label.mhz"); }

    /**
     * Passes finished takes from the loop to the shelf, which keeps them later or at once.
     */
    private Listening.Keeper keeper() {
        return new Listening.Keeper() {
            @Override public void keepLater(final Recorder.Take take) {
                shelf.keepLater(take); }
            @Override public void keepNow(final Recorder.Take take) {
                shelf.keepNow(take); } }; }

    /**
     * The hold callbacks set the flag and pause or resume any running loop; refreshBand is queued
     * with invokeLater so the band is redrawn on the event thread.
     */
    private void openRecordings() {
        RecordingsDialog.show(window, apps, shelf, new RecordingsDialog.Hold() {
            @Override public void pauseReceiver() {
                playbackHold = true;
                @Nullable Listening loop = listening;
                if (loop != null) loop.setPaused(true);
                SwingUtilities.invokeLater(MainWindow.this::refreshBand); }
            // Reports released when no loop runs, so the dialog can play at once.
            @Override public boolean receiverReleased() { @Nullable Listening loop = listening;
                return loop == null || loop.lineReleased(); }
            @Override public void resumeReceiver() {
                playbackHold = false;
                @Nullable Listening loop = listening;
                if (loop != null) loop.setPaused(false);
                SwingUtilities.invokeLater(MainWindow.this::refreshBand); } }); }

    // ── overload and shutdown ─────────────────────────────────────────────────────────────────

    private void showOverload(final double fraction) {
        overload.setForeground(fraction > Clipping.Overload ? Colors.DangerText : Colors.TextDisabled);
        overload.setToolTipText(messages.t("label.overload.tip", percent(fraction))); }

    /**
     * Asks the loop to stop without waiting for its ended event, stops the timers and saves the
     * dial and volume.
     */
    private void shutDown() {
        @Nullable Listening loop = listening;
        if (loop != null) loop.stop();
        levelTimer.stop();
        spectrumTimer.stop();
        store.save(new Settings(dial.band(), dial.frequencyHz(), dial.mode(), dial.squelch(),
                dial.gainDb(), volume)); }

    // ── the screen from the dial ──────────────────────────────────────────────────────────────

    private void dialChanged() {
        keepOnChannel();
        refresh();
        if (listening != null && !stopping) retuner.want(dial.tuning(), now()); }

    /** On marine the dial stays on a channel. */
    private void keepOnChannel() {
        if (dial.band() != Band.MarineVhf) return;
        if (channels.at(dial.frequencyHz()) != null) return;
        @Nullable MarineChannel nearest = channels.nearest(dial.frequencyHz());
        if (nearest != null) dial.tune(nearest.listenHz(), Mode.NarrowFm); }

    /**
     * Sets updating so the change events fired by filling the boxes and sliders are ignored by
     * their listeners; the finally clears it even if a step throws.
     */
    private void refresh() {
        updating = true;
        try {
            Band band = dial.band();
            long hz = dial.frequencyHz();
            String shown = mhz(hz, Frequencies.decimalsFor(band));
            readout.setText(shown + " " + messages.t("label.mhz"));
            frequencyField.setText(shown);
            // Any band is tuned by typing; the others by the slider.
            ((CardLayout) tuneCards.getLayout())
                    .show(tuneCards, band == Band.Any ? TuneField : TuneSlider);
            if (band == Band.MarineVhf) {
                // With no channels the maximum stays 0; a frequency not in the list gives a
                // negative index, shown as position 0.
                frequencySlider.setMaximum(Math.max(0, channels.byFrequency().size() - 1));
                frequencySlider.setValue(Math.max(0, channels.indexOf(hz)));
            } else if (band != Band.Any) {
                frequencySlider.setMaximum(band.positions());
                frequencySlider.setValue(band.position(hz)); }
            bandBox.setSelectedItem(band);
            modeBox.setSelectedItem(dial.mode());
            // Only the Any band lets the mode be chosen.
            modeBox.setEnabled(band == Band.Any);

            boolean marine = band == Band.MarineVhf;
            @Nullable MarineChannel channel = marine ? channels.at(hz) : null;
            stationName.setText(channel != null ? messages.t("label.channel_number", channel.number())
                    : savedName(hz, dial.mode()));
            ((CardLayout) bandSlot.getLayout()).show(bandSlot, marine ? SlotChannel : SlotMode);
            // Off a channel the selection is cleared with index -1, which the channel listener
            // ignores.
            if (channel != null) channelBox.setSelectedItem(channel); else channelBox.setSelectedIndex(-1);

            meter.setThreshold(dial.squelch());
            @Nullable Listening loop = listening;
            // The recording label follows the dial, so a later recording is named after the
            // current channel, station or frequency.
            if (loop != null) loop.setRecordingLabel(recordingLabel());
            panorama.setSquelch(SquelchMark.panoramaDb(dial.squelch(), dial.mode()));
            gainSlider.setValue(dial.gainDb());
            gainValue.setText(messages.t("label.gain_value", dial.gainDb()));
            // The filters box is usable only in WideFm.
            filtersOff.setEnabled(dial.mode() == Mode.WideFm);

            if (marine) {
                downButton.setToolTipText(messages.t("button.channel_down.tip"));
                upButton.setToolTipText(messages.t("button.channel_up.tip"));
            } else {
                // khz formats the band's step for the tooltips, for example "12.5" for a 12500 Hz
                // step.
                String step = khz(band.stepHz());
                downButton.setToolTipText(messages.t("button.step_down.tip", step));
                upButton.setToolTipText(messages.t("button.step_up.tip", step)); }
            panorama.setTuned(hz, dial.mode().channelHz());
            // While listening, the panorama centre follows the receiver instead.
            if (listening == null) panorama.setCentre(Centre.forStation(hz));
        } finally {
            updating = false; } }

    private void showNotice(final String text) {
        // A fixed width wraps long notices instead of widening the column.
        notice.setText(text.isEmpty() ? "" : "<html><body style='width: " + NoticeWidth + "px'>"
                + Html.escape(text) + "</body></html>"); }

    /**
     * The first station whose frequency and mode both match wins; with none, the unknown station
     * label is shown.
     */
    private String savedName(final long hz, final Mode mode) {
        for (Station station : stations) {
            if (station.frequencyHz() == hz && station.mode() == mode) return station.name(); }
        return messages.t("label.unknown_station"); }

    // ── formatting ────────────────────────────────────────────────────────────────────────────

    private String khz(final long hz) {
        String number = (hz % 1000) == 0
                ? Long.toString(hz / 1000)
                : String.format(I18n.language().locale(), "%.1f", hz / 1000.0);
        return messages.t("label.khz", number); }

    private String mhz(final long hz, final int decimals) {
        return Frequencies.formatMhz(hz, decimals, decimal); }

    private String channelText(final MarineChannel channel) {
        // Channel frequencies are always shown with three decimals.
        return messages.t("label.channel_choice", channel.number(), mhz(channel.listenHz(), 3)); }

    private String stationText(final Station station) {
        // Decimals come from the band of the station's own frequency, not the band the dial is on.
        Band own = Band.of(station.frequencyHz());
        return messages.t("station.line", station.name(),
                mhz(station.frequencyHz(), Frequencies.decimalsFor(own)),
                messages.t("mode." + station.mode().key())); }

    /** Without the bundled channel list the window runs on with none. */
    private static MarineChannels loadChannels() {
        // Only an IOException falls back to an empty channel list; the marine band then has
        // nothing to snap to.
        try {
            return MarineChannels.bundled();
        } catch (IOException e) {
            log.warn("Could not read the marine channels: {}", e.toString());
            return MarineChannels.none(); } }

    /**
     * Milliseconds from nanoTime, which is monotonic, so it suits measuring time between retunes
     * but not wall clock time.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    /**
     * An interrupted sleep sets the interrupt flag again so the caller's loop can see it.
     */
    private static void pause(final long millis) {
        try { Thread.sleep(millis);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    // ── small layout helpers ──────────────────────────────────────────────────────────────────

    private interface Text { String of(Object value); }

    /**
     * Wraps DefaultListCellRenderer so each box or list only supplies the text for a value; a null
     * value renders as a single blank.
     */
    private static DefaultListCellRenderer renderer(final Text text) {
        return new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(final JList<?> list,
                                                                    final @Nullable Object value,
                                                                    final int index, final boolean isSelected,
                                                                    final boolean cellHasFocus) {
                Component shown = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Never empty: a blank keeps an empty cell at full height.
                setText(value == null ? " " : text.of(value));
                return shown; } }; }

    private static JLabel label(final String text) { return new JLabel(text); }

    private static JPanel row() { return new JPanel(new GridBagLayout()); }

    /**
     * Columns after the first get an 8 px left gap; only weighted cells stretch across, and all
     * sit on the left.
     */
    private static GridBagConstraints at(final int x, final int y, final double weight) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = weight;
        c.fill = weight > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, x == 0 ? 0 : 8, 2, 0);
        return c; }

    /**
     * Changes the given constraints in place, narrowing the left gap to 3 px.
     */
    private static GridBagConstraints tight(final GridBagConstraints c) {
        c.insets = new Insets(c.insets.top, 3, c.insets.bottom, 0);
        return c; }

    /**
     * Every row spans the width and fills its cell; rows after the first get 8 px above, and the
     * weight decides which row takes the spare height.
     */
    private static GridBagConstraints line(final int y, final double weight) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = y;
        c.weightx = 1;
        c.weighty = weight;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(y == 0 ? 0 : 8, 0, 0, 0);
        return c; }

}
