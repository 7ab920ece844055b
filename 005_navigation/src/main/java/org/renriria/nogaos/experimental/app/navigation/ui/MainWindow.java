package org.renriria.nogaos.experimental.app.navigation.ui;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JInternalFrame;
import javax.swing.Timer;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.apps.BackgroundTasks;
import org.renriria.nogaos.api.apps.Capability;
import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.ContextMenu;
import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.StatusBar;
import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.serial.SerialConnection;
import org.renriria.nogaos.api.serial.SerialPortInfo;
import org.renriria.nogaos.api.serial.SerialPorts;
import org.renriria.nogaos.api.storage.app.AppStorage;
import org.renriria.nogaos.api.storage.cache.UserAppCache;
import org.renriria.nogaos.api.storage.fs.FsPath;
import org.renriria.nogaos.experimental.app.navigation.coast.Land;
import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.fix.FixSource;
import org.renriria.nogaos.experimental.app.navigation.fix.GpsState;
import org.renriria.nogaos.experimental.app.navigation.fix.ReceiverStatus;
import org.renriria.nogaos.experimental.app.navigation.fix.SourceKind;
import org.renriria.nogaos.experimental.app.navigation.format.Figures;
import org.renriria.nogaos.experimental.app.navigation.geo.GeoBounds;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.geo.PositionFormat;
import org.renriria.nogaos.experimental.app.navigation.settings.Settings;
import org.renriria.nogaos.experimental.app.navigation.simulator.Simulator;
import org.renriria.nogaos.experimental.app.navigation.source.BaudDetector;
import org.renriria.nogaos.experimental.app.navigation.source.Connection;
import org.renriria.nogaos.experimental.app.navigation.source.ReadHealth;
import org.renriria.nogaos.experimental.app.navigation.source.SerialReader;
import org.renriria.nogaos.experimental.app.navigation.store.NavigationStore;
import org.renriria.nogaos.experimental.app.navigation.store.WorkingCopyKeeper;
import org.renriria.nogaos.experimental.app.navigation.trip.EventKind;
import org.renriria.nogaos.experimental.app.navigation.trip.Reading;
import org.renriria.nogaos.experimental.app.navigation.trip.Resumption;
import org.renriria.nogaos.experimental.app.navigation.trip.Trip;
import org.renriria.nogaos.experimental.app.navigation.trip.TripBanner;
import org.renriria.nogaos.experimental.app.navigation.trip.TripFile;
import org.renriria.nogaos.experimental.app.navigation.trip.TripRecorder;
import org.renriria.nogaos.experimental.app.navigation.trip.TripTimeline;
import org.renriria.nogaos.experimental.app.navigation.trip.WorkingCopy;
import org.renriria.nogaos.experimental.app.navigation.voyage.Voyage;
import org.renriria.nogaos.experimental.app.navigation.waypoints.BundledPlaces;
import org.renriria.nogaos.experimental.app.navigation.waypoints.BundledPlacesReader;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Town;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointBook;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointKind;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The navigation {@code InternalFrame}: chart, instruments, source drawer and 1 Hz tick.
 */
public final class MainWindow {

    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);
    private static final Messages messages = Messages.of(MainWindow.class);

    /** The Catalan coast's bounding box, for fitting the first view. */
    private static final GeoBounds CatalanCoast = new GeoBounds(40.45, 0.30, 42.50, 3.40);

    private static final int ReplayTickMillis = 100;

    /** Saves the recording's working copy every this many ticks. */
    private static final int CopyEveryTicks = 60;

    /**
     * The instruments panel's starting width. Narrow on purpose: the chart is what the
     * window is for, and the divider gives back any space the panel does not need.
     */
    private static final int PanelWidth = 340;

    private static final int PanelMinWidth = 260;

    /** The narrowest the chart may become. */
    private static final int ChartMinWidth = 300;

    /** Where the boat's source comes from; orthogonal to what is being {@linkplain TripMode watched}. */
    public enum SourceMode { None, Receiver, Simulator }

    /** Whether a recorded trip is open, being written, or being watched. */
    public enum TripMode { None, Recording, Viewing }

    private final JInternalFrame window;
    private final Apps apps;
    private final NavigationStore store;
    private final @Nullable WorkingCopyKeeper copies;
    private Settings settings;

    /** The places shipped with the app, and the towns. */
    private final BundledPlaces bundled;

    /** The coast the chart draws. */
    private final Land land;

    /** The safe places on file, their towns, and everything on the chart. */
    private final WaypointBook book = new WaypointBook();
    private List<Waypoint> placesOnChart = List.of();

    /** The destination, the route behind it, and what drawing it needs. */
    private final Voyage voyage = new Voyage();

    private final @Nullable SerialPorts serialPorts;

    /** The boat's source now, or none. A list, so a second feed could join; one is offered here. */
    private final List<Connection> connections = new ArrayList<>();
    private SourceMode mode = SourceMode.None;
    private @Nullable Simulator simulator;

    /** The port last used, remembered even after it vanishes, so its loss can be named. */
    private @Nullable SerialPortInfo lastPort;
    private boolean deviceGone;

    /** The running detection or open, if any, so it can be cancelled. */
    private BackgroundTasks.@Nullable Task detection;

    /** The detection's live message, shown while it runs and cleared when it ends. */
    private String detectionText = "";

    private GpsState state = new GpsState(ReceiverStatus.NoData, null, List.of(), null, 0);

    /** The recorded trip in question, and the geometry drawn for it, precomputed once. */
    private TripMode tripMode = TripMode.None;
    private @Nullable Trip trip;
    private @Nullable FsPath tripPath;
    private @Nullable TripRecorder recorder;
    private @Nullable TripTimeline timeline;
    private TripTimeline.@Nullable Moment moment;
    private long replayAt;

    /** Whether {@link #continueRecording()} has been decided this view-session, never twice. */
    private boolean continueOffered;
    private final Timer replayTimer;
    /**
     * Minus one: no revision has been seen yet.
     */
    private long lastRevision = -1;
    private long simulatorRevision;
    private Instant lastTick = Instant.now();
    private int ticks;
    private boolean hadFix;
    private @Nullable String clockNote;

    private final ChartPanel chart;
    private final InstrumentPanel instruments;
    private final javax.swing.JScrollPane instrumentScroll;
    private final javax.swing.JLabel statusMain = new javax.swing.JLabel();
    private final javax.swing.JLabel statusSource = new javax.swing.JLabel();

    /** The trip band above the chart. */
    private final TripBand band;

    /** Where the pointer is on the chart. */
    private final javax.swing.JLabel statusPointer = new javax.swing.JLabel();

    /** The replay controls under the chart. */
    private final TripBar tripBar;
    /** The chart fills whatever the panel does not take. */
    private final javax.swing.JSplitPane split;

    /** The divider's own width, remembered so showing the panel again restores it. */
    private final int dividerSize;

    /** The panel's width while it is shown, remembered so hiding it and back keeps the size. */
    private int panelWidth = PanelWidth;

    /** The badge that flags the feed as simulated. */
    private final javax.swing.JLabel simulatedBadge;

    private final Timer timer;
    private @Nullable SourceWindow sourceWindow;
    private @Nullable ReceiverWindow receiverWindow;
    private @Nullable CallSheetWindow callSheetWindow;

    public MainWindow(JInternalFrame window, Apps apps) {
        this.window = window;
        this.apps = apps;

        this.store = new NavigationStore((AppStorage) apps.require(Capability.UserAppStorage));
        this.copies = workingCopies(apps);
        this.settings = loadSettings();
        this.bundled = loadBundled();
        this.land = loadLand();
        // Bundled places go in before the user's own, and the chart list is built only after both.
        bundled.loadInto(book);
        book.loadOwn(loadPlaces());
        refreshPlaces();
        this.serialPorts = (SerialPorts) apps.tryRequire(Capability.SerialPorts);

        this.chart = new ChartPanel(this);
        this.instruments = new InstrumentPanel(this);
        this.instrumentScroll = new javax.swing.JScrollPane(instruments);
        // Enough room to read, not so much that the chart loses the window: the panel takes what
        // it needs and the chart keeps the rest. Scrolling, because the panel's height is the
        // window's, and a window on a small display must not lose a reading.
        instrumentScroll.setPreferredSize(new java.awt.Dimension(PanelWidth, 400));
        instrumentScroll.setMinimumSize(new java.awt.Dimension(PanelMinWidth, 10));
        instrumentScroll.setHorizontalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        instrumentScroll.getViewport().setBackground(Colors.WindowBackground);
        // The panel starts as the saved settings left it, which is why settings load before the
        // layout.
        instrumentScroll.setVisible(settings.panelShown());
        this.simulatedBadge = Ui.label(" " + messages.t("status.simulated_badge") + " ",
                Fonts.uiBold());
        simulatedBadge.setOpaque(true);
        simulatedBadge.setBackground(Ui.Simulated);
        simulatedBadge.setForeground(java.awt.Color.WHITE);
        simulatedBadge.setVisible(false);

        this.tripBar = new TripBar(this);
        // Shown only while a trip is being watched.
        tripBar.setVisible(false);

        var chartPane = new javax.swing.JPanel(new java.awt.BorderLayout());
        chartPane.setBorder(javax.swing.UIManager
                .getBorder("ScrollPane.viewportBorder"));
        chartPane.setMinimumSize(new java.awt.Dimension(ChartMinWidth, 10));
        chartPane.add(chart, java.awt.BorderLayout.CENTER);
        chartPane.add(tripBar, java.awt.BorderLayout.SOUTH);
        this.split = new javax.swing.JSplitPane(
                javax.swing.JSplitPane.HORIZONTAL_SPLIT, chartPane, instrumentScroll) {
            /** A split position cannot be given until it has a size to give it against. */
            private boolean placed;

            @Override
            public void doLayout() {
                // Placed once, at the first layout with a real width. Later layouts leave the
                // divider where the user dragged it.
                if (!placed && getWidth() > 0) {
                    placed = true;
                    placeDivider();
                }
                super.doLayout();
            }
        };
        split.setContinuousLayout(true);
        // Extra width goes to the chart; the panel keeps its size while there is room for it.
        split.setResizeWeight(1.0);
        split.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        this.dividerSize = split.getDividerSize();
        if (!settings.panelShown()) {
            // A panel hidden from the start also hides its divider; togglePanel gives the saved
            // size back.
            split.setDividerSize(0);
        }

        // A small margin above the body.
        var body = new javax.swing.JPanel(new java.awt.BorderLayout());
        body.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 0, 0));
        body.add(split, java.awt.BorderLayout.CENTER);

        statusMain.setText(messages.t("status.notice"));
        var status = StatusBar.withSizeGrip(statusMain,
                StatusBar.segment(statusPointer, 210),
                StatusBar.segment(simulatedBadge, 130),
                StatusBar.segment(statusSource, 300));

        // The band's buttons reach the window only through this map.
        Map<TripBanner.Action, Runnable> bandActions = new java.util.EnumMap<>(
                TripBanner.Action.class);
        bandActions.put(TripBanner.Action.NewTrip, this::newTrip);
        bandActions.put(TripBanner.Action.OpenTrip, this::openTrip);
        bandActions.put(TripBanner.Action.FinishTrip, this::closeTrip);
        bandActions.put(TripBanner.Action.CloseTrip, this::closeTrip);
        bandActions.put(TripBanner.Action.ContinueRecording, this::continueRecording);
        this.band = new TripBand(bandActions);
        // The band sits above the body, set off from it by the viewport border.
        var content = new javax.swing.JPanel(new java.awt.BorderLayout());
        var bandBox = new javax.swing.JPanel(new java.awt.BorderLayout());
        bandBox.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createEmptyBorder(2, 0, 0, 0),
                javax.swing.UIManager.getBorder("ScrollPane.viewportBorder")));
        bandBox.add(band, java.awt.BorderLayout.CENTER);
        content.add(bandBox, java.awt.BorderLayout.NORTH);
        content.add(body, java.awt.BorderLayout.CENTER);
        content.add(status, java.awt.BorderLayout.SOUTH);
        window.setContentPane(content);

        window.setBounds(10, 10, 1180, 700);
        window.setResizable(true);
        window.setMaximizable(true);
        window.setIconifiable(true);
        // Closing must pass through closeWindow's question. The frame is disposed only when the
        // user agrees, and disposal is what triggers shutDown.
        window.setDefaultCloseOperation(
                javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(final InternalFrameEvent e) {
                closeWindow();
            }

            @Override
            public void internalFrameClosed(final InternalFrameEvent e) {
                shutDown();
            }
        });

        this.timer = apps.timer(1000, e -> tick());
        timer.start();
        this.replayTimer = apps.timer(ReplayTickMillis, e -> replayTick());
        refreshSource();
        // Deferred until the frame is shown, so the first fit has a size and the recovery prompt
        // appears over the window.
        javax.swing.SwingUtilities.invokeLater(this::opened);
    }

    public List<AppMenu> menus() {
        return List.of(
                AppMenu.of(messages.t("menu.file"),
                        AppMenu.item(messages.t("menu.file.new_trip"), "control N", this::newTrip),
                        AppMenu.item(messages.t("menu.file.open_trip"), "control O", this::openTrip),
                        AppMenu.item(messages.t("menu.file.close_trip"), this::closeTrip,
                                () -> trip != null),
                        AppMenu.separator(),
                        AppMenu.item(messages.t("menu.file.close"), this::closeWindow)),
                AppMenu.of(messages.t("menu.view"),
                        AppMenu.checkItem(messages.t("menu.view.ghost"), () -> settings.ghostShown(),
                                () -> showGhost(!settings.ghostShown())),
                        AppMenu.checkItem(messages.t("menu.view.grid"), () -> settings.gridShown(),
                                () -> showGrid(!settings.gridShown())),
                        AppMenu.checkItem(messages.t("menu.view.panel"),
                                () -> instrumentScroll.isVisible(), this::togglePanel)),
                AppMenu.of(messages.t("menu.tools"),
                        AppMenu.submenu(messages.t("menu.tools.source"),
                                AppMenu.checkItem(messages.t("menu.source.none"),
                                        () -> mode == SourceMode.None && detection == null,
                                        this::disconnect),
                                AppMenu.checkItem(messages.t("menu.source.receiver"),
                                        () -> mode == SourceMode.Receiver || detection != null,
                                        this::useReceiver),
                                AppMenu.checkItem(messages.t("menu.source.simulator"),
                                        () -> mode == SourceMode.Simulator,
                                        this::useSimulator),
                                AppMenu.separator(),
                                AppMenu.item(messages.t("menu.source.port"), this::openSource,
                                        this::serialAllowed)),
                        AppMenu.item(messages.t("menu.tools.receiver"), "control J",
                                this::openReceiver, this::live),
                        AppMenu.item(messages.t("menu.tools.calls"), () -> openCalls(-1, null))));
    }

    // --- state the panels read ---

    public Voyage voyage() {
        return voyage;
    }

    /** The coast, for {@link ChartPanel} to draw. */
    public Land land() {
        return land;
    }

    /** All the places on the chart. */
    public List<Waypoint> places() {
        return placesOnChart;
    }

    /** The towns, each carrying every port of it. */
    public List<Town> towns() {
        return book.towns();
    }

    public WaypointBook book() {
        return book;
    }

    public BundledPlaces bundled() {
        return bundled;
    }

    public Settings settings() {
        return settings;
    }

    public GpsState gpsState() {
        return state;
    }

    public SourceMode mode() {
        return mode;
    }

    public boolean simulated() {
        return mode == SourceMode.Simulator;
    }

    /** The boat's connection, if there is one. */
    public @Nullable Connection connection() {
        // Only the first connection is the boat's.
        return connections.isEmpty() ? null : connections.get(0);
    }

    public String attribution() {
        return bundled.attribution();
    }

    public JInternalFrame window() {
        return window;
    }

    public Apps apps() {
        return apps;
    }

    public ChartPanel chart() {
        return chart;
    }

    /** Whether and what is open: drives what is editable and what is drawn. */
    public TripMode tripMode() {
        return tripMode;
    }

    /** The recorded trip in question, if one is open. */
    public @Nullable Trip trip() {
        return trip;
    }

    /** Whether a recorded trip is being watched: the chart and panel play it back instead. */
    public boolean viewing() {
        return tripMode == TripMode.Viewing;
    }

    /** Whether the chart and panel show the present: nothing is being watched. */
    public boolean live() {
        return !viewing();
    }

    /** The recorded trip's geometry, or {@code null} if no trip is being watched. */
    public @Nullable TripTimeline timeline() {
        return timeline;
    }

    /** The trip's moment at the replay time, only while one is being watched. */
    public TripTimeline.@Nullable Moment moment() {
        // The field may still hold a moment after watching ends; readers see it only while
        // viewing.
        return viewing() ? moment : null;
    }

    /**
     * The present for the panels: the live fix's own time, or the wall clock while there is
     * no fix.
     */
    public Instant now() {
        Fix fix = voyage.fix();
        // A fix's own time, so elapsed figures follow the receiver's clock rather than the
        // computer's.
        return fix != null ? fix.time() : Instant.now();
    }

    public ZoneId zone() {
        return ZoneId.systemDefault();
    }

    /**
     * The standing clock warning, or {@code null}: a live fix more than a minute off the computer's
     * clock marks every elapsed figure as suspect.
     */
    public @Nullable String clockNote() {
        return clockNote;
    }

    /** Where the boat's information comes from, in words. */
    public String sourceText() {
        Connection connection = connection();
        // Checked in order: simulator, open receiver, lost device, running detection, then none.
        if (mode == SourceMode.Simulator) {
            return messages.t("source.simulator");
        }
        if (mode == SourceMode.Receiver && connection != null) {
            return messages.t("source.receiver",
                    connection.source().label(), connection.baudRate());
        }
        if (deviceGone && lastPort != null) {
            return messages.t("source.gone", lastPort.description());
        }
        if (detection != null) {
            return detectionText;
        }
        return messages.t("source.none");
    }

    /** The detection's message, so it keeps even through a closed Sources window. */
    public String detectionText() {
        return detectionText;
    }

    /** Whether finding the device's rate is running, for freezing everything that would race it. */
    public boolean detecting() {
        return detection != null;
    }

    /** Whether this build can reach the hardware at all. */
    public boolean serialAllowed() {
        return serialPorts != null;
    }

    // --- status and editing ---

    public void status(String text) {
        statusMain.setText(text);
    }

    /**
     * Everything on the chart changed: rebuild it, save the editable places, redraw.
     * The change stands on the chart even when the save fails; the user is told when it does.
     */
    public void placesChanged() {
        // The chart is rebuilt before the save, so the change shows even if saving throws.
        refreshPlaces();
        try {
            store.savePlaces(book.own());
        } catch (RuntimeException e) {
            log.error("Could not save the places", e);
            Ui.warn(window, messages.t("app.name"), messages.t("error.save_places"));
        }
        chart.repaint();
    }

    /** Navigate to a place: it becomes the destination and is recorded in the trip. */
    public void goTo(final Waypoint place) {
        // There is no destination while something is being watched: the present is not there.
        if (viewing()) {
            return;
        }
        voyage.goTo(place);
        // Only its name is kept (no position).
        record(EventKind.DestinationSet, place.name());
        status(messages.t("status.going_to", place.name()));
        refreshAll();
    }

    public void clearDestination() {
        if (voyage.destination() != null) {
            // Clearing is recorded only when there was a destination to clear.
            record(EventKind.DestinationCleared, "");
        }
        voyage.clearDestination();
        refreshAll();
    }

    private void addWaypoint(final Position at) {
        Object answer = Dialogs.showInput(window, messages.t("place.name"),
                messages.t("place.title.add"),
                javax.swing.JOptionPane.QUESTION_MESSAGE, null, null,
                messages.t("place.new_name"));
        // A cancelled dialog adds nothing; a blank name falls back to the default name.
        if (answer == null) {
            return;
        }
        String name = answer.toString().strip();
        Waypoint place = Waypoint.entered(name.isEmpty() ? messages.t("place.new_name") : name,
                at, WaypointKind.Waypoint);
        book.add(place);
        // The name is all the trip keeps: the position is only where it was put.
        record(EventKind.WaypointStored, place.name());
        placesChanged();
    }

    private void removeWaypoint(final Waypoint place) {
        if (Ui.confirm(window, messages.t("place.delete"),
                messages.t("place.delete.confirm", place.name()))) {
            book.remove(place.id());
            placesChanged();
        }
    }

    /** A click on a place on the chart. */
    public void openPlace(final Waypoint place) {
        if (place.editable()) {
            // Safe places are edited with the right-click menu.
            status(place.name() + " · " + PositionFormat.format(place.position()));
        } else {
            // A port: everything known about it, one click away.
            PortSheet.open(this, place);
        }
    }

    /** A click on a coastal town: its port, or the ports available there, or that there are none. */
    public void openTown(final Town town) {
        List<Waypoint> ports = book.portsOf(town);
        if (ports.size() == 1) {
            PortSheet.open(this, ports.get(0));
            return;
        }
        String comarca = bundled.comarcaOf(town.id());
        StringBuilder text = new StringBuilder(town.name());
        if (comarca != null) {
            text.append(" (").append(comarca).append(')');
        }
        text.append('\n').append(ports.isEmpty()
                ? messages.t("town.no_ports") : messages.t("town.ports"));
        for (Waypoint port : ports) {
            text.append("\n• ").append(port.name());
        }
        Ui.tell(window, town.name(), text.toString());
    }

    /**
     * The chart's right-click menu: waypoint operations, distance measuring, and moving
     * the simulated boat.
     *
     * @param on the own place under the cursor, if there is one
     */
    public void chartMenu(final Position at, final @Nullable Waypoint on,
            final java.awt.Component invoker, final int x, final int y) {
        ContextMenu.Builder menu = ContextMenu.builder();
        if (on != null) {
            // Going to a place is offered only live, never while watching.
            menu.item(messages.t("chart.menu.go_to", on.name()), live(), () -> goTo(on))
                    .item(messages.t("chart.menu.remove"), () -> removeWaypoint(on))
                    .separator();
        }
        menu.item(messages.t("chart.menu.add"), () -> addWaypoint(at))
                // A destination at the cursor, stored as a new place.
                .item(messages.t("chart.menu.go"), live(), () -> {
                    // A destination at the cursor becomes a stored place first, so it survives
                    // like any other.
                    Waypoint here = Waypoint.entered(messages.t("chart.menu.go.name"), at,
                            WaypointKind.Waypoint);
                    book.add(here);
                    placesChanged();
                    goTo(here);
                })
                .item(messages.t("chart.menu.measure"), () -> chart.measureFrom(at))
                .item(messages.t("chart.menu.measure_boat"), live() && voyage.fix() != null,
                        () -> chart.measureFrom(null));
        // Moving the boat is offered only while the simulator is the source, so a real feed
        // never gets a faked position.
        Simulator sim = simulator;
        if (mode == SourceMode.Simulator && sim != null && live()) {
            menu.separator()
                    .item(messages.t("chart.menu.sim_here"), () -> {
                        sim.setPosition(at);
                        tick();
                    });
        }
        menu.show(invoker, x, y);
    }

    // --- trips ---

    /**
     * Creating a trip saves the file first: an open trip is a real file from the moment it
     * exists, and "create" is what asks where it goes. The initial name carries the date.
     */
    private void newTrip() {
        if (!askToFinish()) {
            return;
        }
        FixSource from = currentSource();
        Instant now = now();
        String name = messages.t("trip.default_name",
                java.time.LocalDate.ofInstant(now, zone()).toString());
        // With no source yet, the trip is labelled a receiver trip with an empty label.
        Trip draft = new Trip(name, now, from == null ? SourceKind.Receiver : from.kind(),
                from == null ? "" : from.label());
        Apps.SavedFile saved = apps.saveFileAsDialog(window, messages.t("trip.new.title"),
                name, "trip", TripFile.write(draft).getBytes(
                        java.nio.charset.StandardCharsets.UTF_8));
        // A cancelled save dialog leaves everything as it was. The previous recording is finished
        // only once the new file exists, and a failed finish keeps the old trip open.
        if (saved == null || !finishRecording()) {
            return;
        }
        leaveTrip();
        String chosen = baseName(saved.name());
        // If the user renamed the file, the trip takes the file's name. The text already on disk
        // carries the old name, so the recording is marked unsaved and its full text is rewritten
        // on finish.
        Trip fresh = chosen.equals(name) ? draft
                : new Trip(chosen, now, draft.kind(), draft.source());
        trip = fresh;
        tripPath = saved.path();
        startRecording(fresh, !chosen.equals(name));
        // What was already going is recorded at the start.
        if (from != null) {
            record(EventKind.SourceConnected, from.label());
        }
        Waypoint target = voyage.destination();
        if (target != null) {
            record(EventKind.DestinationSet, target.name());
        }
        status(messages.t("status.notice"));
        refreshTrip();
    }

    private void openTrip() {
        if (!askToFinish()) {
            return;
        }
        Apps.OpenedFile opened = apps.openFileDialog(window, messages.t("trip.open.title"),
                Set.of("trip"));
        if (opened != null) {
            view(opened.path(), opened.content());
        }
    }

    /** Open a trip file for watching. The timeline is precomputed here, once. */
    private void view(FsPath path, byte[] content) {
        // The file is parsed before the current recording is finished, so an unreadable file never
        // ends a recording.
        Trip read;
        try {
            read = TripFile.read(new String(content, java.nio.charset.StandardCharsets.UTF_8),
                    baseName(path.name()));
        } catch (TripFile.Unreadable e) {
            // A file without a source is told apart from one that is not a trip at all.
            Ui.warn(window, messages.t("trip.open.title"), messages.t(
                    e.problem() == TripFile.Problem.NoSource
                            ? "trip.unreadable.no_source" : "trip.unreadable.not_a_trip",
                    path.name()));
            return;
        }
        // If the recording cannot be finished without loss, the new trip is not opened and the
        // recording stays.
        if (!finishRecording()) {
            return;
        }
        leaveTrip();
        trip = read;
        tripPath = path;
        tripMode = TripMode.Viewing;
        timeline = new TripTimeline(read);
        continueOffered = false;
        tripBar.timeline(timeline);
        // Places the cursor on the first moment, so the bar and panel show the trip's start,
        // paused.
        seekReplay(0);
        chart.fitTrip(read.readings());
        // Open, never playing: the user asked to look, not to be carried somewhere.
        status(read.readings().isEmpty()
                ? messages.t("status.trip_empty", read.name())
                : messages.t("status.notice"));
        refreshTrip();
        // Deferred, so the view is on screen before any continue question is asked.
        javax.swing.SwingUtilities.invokeLater(this::offerToContinue);
    }

    private void closeTrip() {
        if (!askToFinish() || !finishRecording()) {
            return;
        }
        leaveTrip();
        refreshTrip();
    }

    private void closeWindow() {
        if (!askToFinish()) {
            return;
        }
        // Record the disconnect only while a feed is still connected.
        if (tripMode == TripMode.Recording && mode != SourceMode.None) {
            record(EventKind.SourceDisconnected, "");
        }
        if (!finishRecording()) {
            return;
        }
        leaveTrip();
        window.dispose();
    }

    /** Drop every bit of trip state. The file's own fate is decided before this runs. */
    private void leaveTrip() {
        // The replay stops before its timeline goes, so no tick runs against a null trip.
        pause();
        trip = null;
        tripPath = null;
        recorder = null;
        timeline = null;
        moment = null;
        tripMode = TripMode.None;
        tripBar.timeline(null);
    }

    private void startRecording(final Trip into, final boolean unsaved) {
        // A recording never starts with a replay running.
        pause();
        TripRecorder fresh = new TripRecorder(into);
        if (unsaved) {
            fresh.markUnsaved();
        }
        recorder = fresh;
        timeline = null;
        moment = null;
        tripMode = TripMode.Recording;
        tripBar.timeline(null);
    }

    /** Offer, once per watched trip, to continue recording it while a source is connected. */
    private void offerToContinue() {
        // Asked at most once per watched trip, and only while a source is connected.
        // continueRecording sets the flag even when it refuses.
        if (continueOffered || currentSource() == null) {
            return;
        }
        continueRecording();
    }

    private void continueRecording() {
        Trip open = trip;
        FixSource from = currentSource();
        // Continuing needs a watched trip and a file to write to; anything else is silently
        // ignored.
        if (!viewing() || open == null || tripPath == null) {
            return;
        }
        continueOffered = true;
        String title = messages.t("trip.continue.title");
        // Newer than this build understands: refused before anything else, because nothing of
        // it can be appended honestly.
        if (!open.continuable()) {
            Ui.tell(window, title, messages.t("trip.continue.newer", open.name()));
            return;
        }
        // With no source connected the trip may still be continued; the kind is checked only
        // against a live feed.
        if (from != null && !open.accepts(from)) {
            // Real stays real and simulated stays simulated.
            Ui.tell(window, title, messages.t(
                    from.simulated()
                            ? "trip.continue.real_only" : "trip.continue.simulated_only",
                    open.name()));
            return;
        }
        if (!Ui.confirm(window, title, messages.t("trip.continue.ask", open.name()))) {
            return;
        }
        // The trip came from its own file, so it is not marked unsaved here, unlike a recovered
        // one.
        startRecording(open, false);
        record(EventKind.Continued, from == null ? "" : from.label());
        chart.centreOnBoat();
        status(messages.t("status.notice"));
        refreshTrip();
    }

    /**
     * Record an event in the trip being recorded, at the present, unless the current source
     * is one the trip does not accept.
     */
    private void record(EventKind kind, String text) {
        TripRecorder into = recorder;
        FixSource from = currentSource();
        // Nothing is recorded outside a recording. An event is also dropped while the live source
        // is of a kind the trip refuses, though with no source it is recorded.
        if (tripMode != TripMode.Recording || into == null
                || (from != null && !into.trip().accepts(from))) {
            return;
        }
        into.event(kind, text, now());
        chart.repaint();
    }

    /** The live feed as a source, or none. */
    private @Nullable FixSource currentSource() {
        Connection connection = connection();
        if (mode == SourceMode.Simulator) {
            return FixSource.Simulator;
        }
        return mode == SourceMode.Receiver && connection != null ? connection.source() : null;
    }

    /** Whether recording may stop: while a trip is being recorded, the user is asked. */
    private boolean askToFinish() {
        Trip open = trip;
        FsPath path = tripPath;
        // The user is asked only while a trip with a file is being recorded; otherwise stopping is
        // always allowed.
        return tripMode != TripMode.Recording || open == null || path == null
                || Ui.confirm(window, messages.t("trip.finish.title"),
                        messages.t("trip.finish.ask", open.name(), path.displayPath()));
    }

    /**
     * Stop recording: an unsaved trip's text is written to its file now. A recording whose
     * text cannot be written stays unsaved and keeps its working copy.
     *
     * @return whether the recording could be stopped without losing what was taken
     */
    private boolean finishRecording() {
        TripRecorder from = recorder;
        FsPath path = tripPath;
        if (tripMode != TripMode.Recording || from == null || path == null) {
            return true;
        }
        // A null from writeTrip means both the save and the save-as failed or were cancelled. The
        // recorder is marked unsaved again so a later attempt still writes everything.
        if (from.unsaved()
                && writeTrip(path, from.takeText()
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)) == null) {
            from.markUnsaved();
            return false;
        }
        // The full text is safely in a file, or there was nothing unsaved, so the crash copy is no
        // longer needed.
        discardCopy();
        return true;
    }

    /** Write a trip file, falling back to asking where when its own place cannot be written. */
    private @Nullable FsPath writeTrip(final FsPath path, final byte[] content) {
        try {
            apps.saveFile(path, content);
            return path;
        } catch (RuntimeException e) {
            log.error("Could not save the trip {}", path, e);
            Ui.warn(window, messages.t("app.name"),
                    messages.t("error.save_trip", path.displayPath()));
        }
        // The file failed, not the work: the text is the user's to put somewhere.
        Apps.SavedFile elsewhere = apps.saveFileAsDialog(window, messages.t("trip.save_as.title"),
                baseName(path.name()), "trip", content);
        // Null when the user also cancels the save-as; the caller keeps the recording open.
        return elsewhere == null ? null : elsewhere.path();
    }

    /**
     * On shutdown: an unsaved trip gets one write to its file; if that fails, the working copy
     * is kept so the trip can be recovered on the next run.
     */
    private void saveBeforeClosing() {
        TripRecorder from = recorder;
        FsPath path = tripPath;
        if (tripMode != TripMode.Recording || from == null || path == null) {
            return;
        }
        if (from.unsaved()) {
            try {
                apps.saveFile(path, from.takeText()
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                // The window is going away: a dialog would not be seen, so the failure is
                // only logged and the working copy carries the journey.
                log.error("Could not save the trip {}", path, e);
                keepCopy();
                return;
            }
        }
        discardCopy();
    }

    /**
     * Save the working copy of the recording now, if one is due. No-op when no cache was
     * granted or nothing is being recorded.
     */
    private void keepCopy() {
        WorkingCopyKeeper keeper = copies;
        TripRecorder from = recorder;
        FsPath path = tripPath;
        // Skipped without a cache or a recording, and when the recorder says no copy is due yet.
        if (keeper == null || tripMode != TripMode.Recording || from == null || path == null
                || !from.copyDue()) {
            return;
        }
        keeper.save(path.value(), from.takeCopyText());
    }

    /** The copy is redundant once the full text is saved, or was never worth keeping. */
    private void discardCopy() {
        WorkingCopyKeeper keeper = copies;
        if (keeper != null) {
            keeper.discard();
        }
    }

    /**
     * On open: offer the recording a working copy was kept for when the previous run ended.
     * The user always decides.
     */
    private void offerRecovery() {
        WorkingCopyKeeper keeper = copies;
        WorkingCopy copy = keeper == null ? null : keeper.find();
        if (keeper == null || copy == null) {
            return;
        }
        FsPath into;
        Trip found;
        try {
            // A bad destination path throws RuntimeException and is treated like an unreadable
            // copy: discarded, not offered.
            into = FsPath.of(copy.destination());
            found = TripFile.read(copy.tripText(), baseName(into.name()));
        } catch (TripFile.Unreadable | RuntimeException e) {
            // A copy that cannot be read is not an offer: there is nothing to offer it with.
            log.warn("The trip's working copy cannot be read; letting it go", e);
            keeper.discard();
            return;
        }
        // Declining discards the copy for good; it is not offered again on the next run.
        if (!Ui.confirm(window, messages.t("trip.recover.title"),
                messages.t("trip.recover.ask", found.name()))) {
            keeper.discard();
            return;
        }
        trip = found;
        tripPath = into;
        // Marked unsaved: the copy may hold more than its file, so finishing writes the whole text
        // back.
        startRecording(found, true);
        record(EventKind.Continued, "");
        chart.fitTrip(found.readings());
        status(messages.t("status.notice"));
        refreshTrip();
        reconnect(found);
    }

    /**
     * Reconnect after an agreed recovery: a simulated trip restarts the simulator; a real
     * one reconnects to the remembered port only if it is still there and nothing else is
     * connected or being detected.
     */
    private void reconnect(final Trip resumed) {
        if (Resumption.sourceFor(resumed) == Resumption.Source.Simulator) {
            useSimulator();
            return;
        }
        if (!serialAllowed() || mode != SourceMode.None || detection != null) {
            return;
        }
        // The port list arrives later, so the state is checked again inside the callback. Anything
        // the user connected or changed meanwhile wins.
        listPorts(ports -> {
            SerialPortInfo port = Resumption.port(ports, settings.lastPort());
            // Only while the recording stands unchanged, and only onto a still-quiet source.
            if (port == null || tripMode != TripMode.Recording
                    || mode != SourceMode.None || detection != null) {
                return;
            }
            connect(port, null, false);
        });
    }

    /**
     * Strips only the last extension: "Sortida.trip" gives "Sortida" and "a.b.trip" gives "a.b". A
     * name starting with its only dot, like ".trip", is kept whole.
     */
    private static String baseName(final String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    // --- settings ---

    private void showGhost(final boolean shown) {
        settings = settings.withGhostShown(shown);
        saveSettings();
        chart.repaint();
    }

    private void showGrid(final boolean shown) {
        settings = settings.withGridShown(shown);
        saveSettings();
        chart.repaint();
    }

    // --- the replay ---

    /** Where the pointer is on the chart, or nothing when it has left. */
    public void pointerAt(final @Nullable Position at) {
        statusPointer.setText(at == null ? "" : PositionFormat.format(at));
    }

    /** Everything a whole-trip decision depends on: the band, the bar, and what reads them. */
    private void refreshTrip() {
        refreshBand();
        // The replay bar shows only while watching; recording and no trip hide it.
        tripBar.setVisible(viewing());
        // Revalidated because the band and bar change height and the chart must take the space
        // that is left.
        window.getContentPane().revalidate();
        chart.revalidate();
        refreshAll();
    }

    /** Show the trip band for the current state, and keep the window title in step with it. */
    private void refreshBand() {
        TripBanner.Look look = TripBanner.of(bannerState(), zone());
        band.show(look);
        // The title is written only when it really changed.
        if (!look.title().equals(window.getTitle())) {
            window.setTitle(look.title());
        }
    }

    private TripBanner.State bannerState() {
        Trip open = trip;
        if (open == null) {
            return TripBanner.State.NoTrip;
        }
        FixSource from = currentSource();
        Reading first = open.readings().isEmpty() ? null : open.readings().get(0);
        if (viewing()) {
            // Continuing needs a file to write to.
            boolean canContinue = tripPath != null && Resumption.continuable(open, from);
            return new TripBanner.State(TripBanner.Mode.Viewing, open.name(), open.simulated(),
                    TripBanner.Feed.Waiting, null, 0, first != null ? first.time() : open.created(),
                    canContinue);
        }
        // Waiting with no source or no fix yet, Feeding when the trip accepts the source,
        // OtherKind when it does not.
        TripBanner.Feed feed = from == null || voyage.fix() == null
                ? TripBanner.Feed.Waiting
                : open.accepts(from) ? TripBanner.Feed.Feeding : TripBanner.Feed.OtherKind;
        TripRecorder into = recorder;
        return new TripBanner.State(TripBanner.Mode.Recording, open.name(), open.simulated(),
                feed, first == null ? null : java.time.Duration.between(first.time(), now()),
                into == null ? 0 : into.distanceNm(), null, false);
    }

    /** Move the replay to a time on its own clock, and have everything follow. */
    public void seekReplay(final long replayMillis) {
        TripTimeline line = timeline;
        if (line == null) {
            return;
        }
        // Clamped to the replay's length. Example: length 60000 with a seek to 75000 lands on
        // 60000; a seek to -5 lands on 0.
        replayAt = Math.max(0, Math.min(line.replayLength(), replayMillis));
        moment = line.at(line.timeAt(replayAt));
        repaintMoment();
    }

    /** Move to a wall-clock time of the trip. */
    public void seekTo(final Instant time) {
        TripTimeline line = timeline;
        if (line != null) {
            seekReplay(line.replayAt(time));
        }
    }

    /**
     * Play or pause. Hitting play at the end starts from the beginning: a button that
     * does nothing is worse than one that restarts.
     */
    public void togglePlay() {
        TripTimeline line = timeline;
        if (replayTimer.isRunning()) {
            pause();
        } else if (line != null && !line.isEmpty()) {
            // At or past the end, play restarts from zero instead of stopping at once.
            if (replayAt >= line.replayLength()) {
                replayAt = 0;
            }
            replayTimer.start();
        }
        repaintMoment();
    }

    private void pause() {
        replayTimer.stop();
    }

    /** One timer tick: advance the replay clock by one tick's worth at the chosen speed. */
    private void replayTick() {
        TripTimeline line = timeline;
        // A timer tick that outlives the watched trip stops the timer rather than seeking nothing.
        if (line == null || !viewing()) {
            pause();
            return;
        }
        // Each 100 ms timer tick moves the replay clock 100 ms times the chosen speed. At speed 8,
        // one tick advances 800 ms.
        long next = replayAt + ReplayTickMillis * tripBar.speed();
        // Paused before the seek, so the last step still lands on the clamped end and the bar
        // shows it stopped.
        if (next >= line.replayLength()) {
            pause();
        }
        seekReplay(next);
    }

    /** Redraw everything that reads the replay cursor, keeping the boat in view. */
    public void repaintMoment() {
        TripTimeline.Moment now = moment;
        // Only once the chart has a size: keeping a point in view against zero width would
        // misplace it.
        if (now != null && viewing() && chart.getWidth() > 0) {
            chart.keepInView(now.position());
        }
        tripBar.show(replayAt, moment, replayTimer.isRunning());
        // The replay shows where the boat was, not the present.
        instruments.update();
        chart.repaint();
    }

    // --- the serial source ---

    /** The current serial ports, asynchronously, for a source to offer. */
    public void listPorts(final Consumer<List<SerialPortInfo>> done) {
        SerialPorts ports = serialPorts;
        if (ports == null) {
            // Without serial access the callback runs at once, on the caller's thread, with no
            // ports.
            done.accept(List.of());
            return;
        }
        apps.background().run("navigation-ports", () -> {
            List<SerialPortInfo> found;
            try {
                found = ports.list();
            } catch (RuntimeException e) {
                log.warn("Could not list the serial ports", e);
                found = List.of();
            }
            List<SerialPortInfo> list = found;
            // The listing runs off the event thread and the result comes back on it. A failed
            // listing arrives as an empty list.
            javax.swing.SwingUtilities.invokeLater(() -> done.accept(list));
        });
    }

    /**
     * Connect to a receiver: at the given rate, at the rate remembered for this port unless
     * detection is asked for, or else detect it.
     */
    public void connect(final SerialPortInfo port, final @Nullable Integer rate,
            final boolean detect) {
        SerialPorts ports = serialPorts;
        // Only one open or detection at a time; a second request while one runs is ignored.
        if (ports == null || detection != null) {
            return;
        }
        // One of these at a time: a second source would fight the first over the chart.
        disconnect();
        lastPort = port;
        deviceGone = false;
        // A rate remembered for this exact port is used; a different port says nothing
        // about this one.
        Integer remembered = port.id().equals(settings.lastPort())
                ? settings.lastBaudRate() : null;
        Integer direct = rate != null ? rate : detect ? null : remembered;
        if (direct != null) {
            openAt(ports, port, direct);
            return;
        }
        detectionText = messages.t("source.trying", port.id(),
                remembered == null ? 9600 : remembered);
        BaudDetector detector = new BaudDetector(ports, java.time.InstantSource.system());
        detection = apps.background().run("navigation-detect", () -> {
            BaudDetector.Detected found = null;
            String failure = null;
            try {
                found = detector.detect(port.id(), remembered,
                        trying -> javax.swing.SwingUtilities.invokeLater(() -> {
                            detectionText = messages.t("source.trying", port.id(), trying);
                            refreshSource();
                        }));
            } catch (IOException e) {
                // A failure with no message still becomes a non-null text. That keeps "failed"
                // apart from "no error but nothing found", which is shown as not NMEA.
                failure = e.getMessage() == null ? "" : e.getMessage();
            }
            BaudDetector.Detected result = found;
            String why = failure;
            // The interrupt flag is read on the worker thread. Once the work hops to the event
            // thread it can no longer be seen.
            boolean cancelled = Thread.currentThread().isInterrupted();
            javax.swing.SwingUtilities.invokeLater(() -> detected(port, result, why, cancelled));
        });
        refreshSource();
    }

    /**
     * Open at the named rate, no detection. Nothing lands on {@link Connection} until the
     * open holds, so a source can never point at nothing.
     */
    private void openAt(final SerialPorts ports, final SerialPortInfo port, final int rate) {
        detectionText = messages.t("source.opening", port.id(), rate);
        detection = apps.background().run("navigation-open", () -> {
            SerialConnection open = null;
            String failure = null;
            try {
                open = ports.open(port.id(), rate);
            } catch (IOException e) {
                failure = e.getMessage() == null ? "" : e.getMessage();
            }
            SerialConnection result = open;
            String why = failure;
            boolean cancelled = Thread.currentThread().isInterrupted();
            javax.swing.SwingUtilities.invokeLater(() -> {
                // A null detection means cancelDetection ran while the open was in flight. Such a
                // result is closed rather than attached, and a failure after cancelling leaves no
                // message.
                boolean wanted = detection != null && !cancelled;
                detection = null;
                if (result == null) {
                    detectionText = wanted
                            ? messages.t("source.failed", port.id(), why == null ? "" : why) : "";
                    refreshSource();
                    return;
                }
                if (!wanted) {
                    result.close();
                    return;
                }
                detectionText = "";
                settings = settings.withReceiver(port.id(), rate);
                saveSettings();
                attach(port, rate, result);
            });
        });
        refreshSource();
    }

    /** The open receiver's measured health, or {@code null} when no receiver is the source. */
    public ReadHealth.@Nullable Status health() {
        Connection connection = connection();
        return mode == SourceMode.Receiver && connection != null
                ? connection.health() : null;
    }

    /** Cancel a running detection or open. */
    public void cancelDetection() {
        // Nulling the field is what makes any late result count as unwanted.
        BackgroundTasks.Task task = detection;
        if (task != null) {
            task.cancel();
        }
        detection = null;
        detectionText = messages.t("source.cancelled");
        refreshSource();
    }

    private void detected(final SerialPortInfo port, final BaudDetector.@Nullable Detected found,
            final @Nullable String failure, final boolean cancelled) {
        // A connection that completed after the user asked to stop it must be undone, not
        // left holding the port.
        boolean wanted = detection != null && !cancelled;
        detection = null;
        // A connection that opened after cancelling is closed here, so the port is not left held.
        if (found != null && !wanted) {
            found.connection().close();
            return;
        }
        if (!wanted) {
            return;
        }
        if (found == null) {
            detectionText = failure != null
                    ? messages.t("source.failed", port.id(), failure)
                    : messages.t("source.not_nmea", port.id());
            refreshSource();
            return;
        }
        // The rate is remembered only after it works.
        detectionText = "";
        settings = settings.withReceiver(port.id(), found.baudRate());
        saveSettings();
        attach(port, found.baudRate(), found.connection());
    }

    /** Put an opened connection on the air: the connection, its reader worker, its source. */
    private void attach(final SerialPortInfo port, final int baud, final SerialConnection open) {
        // A receiver replaces the simulator: only one source feeds the chart.
        stopSimulator();
        Connection connection = new Connection(FixSource.ofPort(port), baud, open,
                java.time.InstantSource.system());
        connections.add(connection);
        mode = SourceMode.Receiver;
        // Minus one matches no revision a source reports, so the next tick treats the new feed's
        // state as a change and hands it to onFix.
        lastRevision = -1;
        apps.background().run("navigation-read", () -> {
            SerialReader.End end = connection.run();
            javax.swing.SwingUtilities.invokeLater(() -> readerEnded(connection, end));
        });
        sourceConnected(connection.source());
    }

    /** The worker has returned, for whatever reason: settle the state exactly once. */
    private void readerEnded(final Connection connection,
            final SerialReader.End end) {
        // False when disconnect already removed this connection. The deliberate stop has then
        // settled everything and nothing is recorded twice.
        if (!connections.remove(connection)) {
            // Already settled: this connection was stopped on purpose.
            return;
        }
        record(end == SerialReader.End.DeviceGone
                ? EventKind.Unplugged : EventKind.SourceDisconnected, "");
        // Mode drops to None only if no other connection remains and the simulator has not taken
        // over meanwhile.
        if (connections.isEmpty() && mode == SourceMode.Receiver) {
            mode = SourceMode.None;
        }
        // The unplug or disconnect event just recorded goes into the working copy, if one is due.
        keepCopy();
        if (end == SerialReader.End.DeviceGone) {
            deviceGone = true;
            status(messages.t("status.device_gone"));
        }
        refreshSource();
    }

    /** Forget the boat's source, and retire the simulator with it. */
    public void disconnect() {
        // Recorded before the mode is reset, while there is still a source to say was lost.
        if (mode != SourceMode.None) {
            record(EventKind.SourceDisconnected, "");
        }
        // Stopped from a snapshot, so the loop does not walk the list it clears.
        for (Connection connection : List.copyOf(connections)) {
            connection.stop();
        }
        connections.clear();
        stopSimulator();
        mode = SourceMode.None;
        keepCopy();
        refreshSource();
    }

    /** Start the simulator as the boat's source. */
    public void useSimulator() {
        disconnect();
        // disconnect first records the old source's end. The simulator then starts from the
        // present.
        simulator = new Simulator(Instant.now());
        mode = SourceMode.Simulator;
        // As for a receiver: the next tick must deliver the simulator's first fix even if its
        // revision happens to equal the old one.
        lastRevision = -1;
        sourceConnected(FixSource.Simulator);
        status(messages.t("status.place_simulated"));
    }

    /** Connect the receiver, asking only when the remembered port is not there. */
    private void useReceiver() {
        if (!serialAllowed()) {
            status(messages.t("status.no_serial"));
            return;
        }
        // Nothing to do while a receiver is up or a detection or open is running.
        if (mode == SourceMode.Receiver || detection != null) {
            return;
        }
        listPorts(ports -> {
            SerialPortInfo port = Resumption.port(ports, settings.lastPort());
            // Remembered and present: no dialog asks again.
            if (port != null) {
                connect(port, null, false);
            } else {
                openSource();
            }
        });
    }

    /** A source has come up: say so, then see whether a watched trip can continue on it. */
    private void sourceConnected(final FixSource source) {
        // The connection is recorded first, then the band is refreshed to reflect it.
        record(EventKind.SourceConnected, source.label());
        refreshSource();
        if (viewing()) {
            javax.swing.SwingUtilities.invokeLater(this::offerToContinue);
        }
    }

    private void stopSimulator() {
        simulator = null;
        // Mode is reset only if the simulator was the source; a receiver's mode is left alone.
        if (mode == SourceMode.Simulator) {
            mode = SourceMode.None;
        }
    }

    private void refreshSource() {
        statusSource.setText(sourceText());
        simulatedBadge.setVisible(mode == SourceMode.Simulator);
        if (sourceWindow != null) {
            sourceWindow.refresh();
        }
        refreshTrip();
    }

    /** The 1 Hz tick: advance the simulator or read the receiver, then refresh and follow. */
    private void tick() {
        Instant now = Instant.now();
        java.time.Duration elapsed = java.time.Duration.between(lastTick, now);
        lastTick = now;
        ticks++;

        Simulator sim = simulator;
        Connection connection = connection();
        if (mode == SourceMode.Simulator && sim != null) {
            // Elapsed time is never negative: a wall clock set back between ticks moves the
            // simulator zero, not backwards.
            Fix placed = sim.step(elapsed.isNegative()
                    ? java.time.Duration.ZERO : elapsed);
            // Every simulated step is a new revision, so each tick's fix reaches onFix and the
            // recorder.
            simulatorRevision++;
            state = new GpsState(placed == null ? ReceiverStatus.NoData : ReceiverStatus.HasFix,
                    placed, List.of(), now, simulatorRevision);
        } else if (connection != null) {
            state = connection.state(now);
        } else {
            state = new GpsState(ReceiverStatus.NoData, null, List.of(), null, lastRevision);
        }

        Fix fix = state.fix();
        // A tick counts as new only when the source's revision moved or a fix appeared or
        // vanished. With no source the state reuses lastRevision, so only the loss of a fix gets
        // through, and the voyage hears onFix(null) exactly once.
        boolean changed = state.fixRevision() != lastRevision
                || (fix == null) != (voyage.fix() == null);
        lastRevision = state.fixRevision();
        if (changed) {
            onFix(fix);
        }
        // At the 1 Hz tick this is about once a minute; keepCopy still checks whether a copy is
        // due.
        if (ticks % CopyEveryTicks == 0) {
            keepCopy();
        }
        // Only a real fix is checked, and only whole seconds count: 60.9 s off is fine, 61 s is
        // not. Example: fix at 10:00:00 and computer at 10:02:30 gives 150 s, and the note shows
        // that gap, formatted.
        clockNote = fix != null && !fix.simulated()
                && Math.abs(java.time.Duration.between(
                        fix.time(), now).toSeconds()) > 60
                        ? messages.t("status.clock", Figures.duration(
                                java.time.Duration.between(fix.time(), now).abs()))
                        : null;
        statusSource.setText(sourceText());
        refreshBand();
        if (!viewing()) {
            // While a trip is watched, the panel reads the replay cursor, not the present.
            instruments.update();
        }
        if (receiverWindow != null) {
            receiverWindow.refresh();
        }
    }

    private void onFix(final @Nullable Fix fix) {
        voyage.onFix(fix);
        // The trip owns its feed: a fix from a source the trip does not accept is not recorded.
        TripRecorder into = recorder;
        FixSource from = currentSource();
        if (tripMode == TripMode.Recording && into != null && from != null) {
            boolean paused = !into.trip().accepts(from);
            // A fix from a refused source is not recorded, but the chart repaints so the pause
            // shows.
            if (into.fix(fix, from) || paused) {
                chart.repaint();
            }
        }
        // The first usable fix zooms in on the boat.
        if (fix != null && !hadFix && !viewing()) {
            chart.zoomToMiles(6);
        }
        hadFix = fix != null;
        chart.onFix(fix);
        if (callSheetWindow != null) {
            callSheetWindow.refresh();
        }
    }

    private void refreshAll() {
        instruments.update();
        chart.repaint();
        if (callSheetWindow != null) {
            callSheetWindow.refresh();
        }
    }

    private void saveSettings() {
        try {
            store.save(settings);
        } catch (RuntimeException e) {
            // The setting still applies for this run; only the next one will not know it.
            log.error("Could not save the settings", e);
        }
    }

    /** Once the window is on screen: the first view, the recovery prompt, and any opened file. */
    private void opened() {
        chart.fit(CatalanCoast);
        offerRecovery();
        Apps.OpenedFile launched = apps.openedFile();
        // Lower-cased with Locale.ROOT so the extension check does not depend on the user's
        // locale. Only a .trip file is opened for watching.
        if (launched != null && launched.name().toLowerCase(
                java.util.Locale.ROOT).endsWith(".trip")) {
            view(launched.path(), launched.content());
        }
    }

    /** Show or hide the instruments panel. The divider goes with it. */
    private void togglePanel() {
        boolean shown = !instrumentScroll.isVisible();
        if (!shown) {
            // Remembered, so showing the panel again puts its width back rather than
            // answering with the minimum.
            panelWidth = instrumentScroll.getWidth();
        }
        instrumentScroll.setVisible(shown);
        // The divider disappears with the panel, so no empty handle is left at the edge.
        split.setDividerSize(shown ? dividerSize : 0);
        if (shown) {
            placeDivider();
        }
        settings = settings.withPanelShown(shown);
        saveSettings();
        split.revalidate();
        split.repaint();
    }

    /** Put the divider at the panel's remembered width, leaving the chart its minimum. */
    private void placeDivider() {
        int width = split.getWidth();
        if (width > 0 && instrumentScroll.isVisible()) {
            // The panel's width is measured from the right, but the chart never gets less than
            // 300. Example: width 1180, panel 340, divider 8 puts it at 832. At width 600 it would
            // be 252, so it stays at 300 and the panel is squeezed.
            split.setDividerLocation(Math.max(ChartMinWidth, width - panelWidth - split.getDividerSize()));
        }
    }

    /** Silence the tick and close the tool windows: neither outlives the window. */
    private void shutDown() {
        // The timers stop first so no tick or replay step runs against a half-dismantled window.
        timer.stop();
        replayTimer.stop();
        cancelDetection();
        if (mode != SourceMode.None) {
            record(EventKind.SourceDisconnected, "");
        }
        for (Connection connection : connections) {
            connection.stop();
        }
        // Last, so the events above are in this write.
        saveBeforeClosing();
        ToolWindow[] tools = {sourceWindow, receiverWindow, callSheetWindow};
        for (ToolWindow tool : tools) {
            if (tool != null) {
                tool.close();
            }
        }
    }

    /** Open the boat's source drawer. Opening it again brings the one already open forward. */
    public void openSource() {
        if (sourceWindow == null || !sourceWindow.select()) {
            // The callback clears the field when the tool window closes, so the next open makes a
            // new one.
            sourceWindow = new SourceWindow(this, () -> sourceWindow = null);
        }
    }

    /**
     * Open the receiver window. Opening it again brings the one already open forward; it is
     * never opened while a trip is being watched.
     */
    public void openReceiver() {
        if (viewing()) {
            return;
        }
        if (receiverWindow == null || !receiverWindow.select()) {
            receiverWindow = new ReceiverWindow(this, () -> receiverWindow = null);
        }
    }

    /**
     * Open the call sheet at a port, on one of its sheets. Opening it again brings the
     * one already open forward, pointed at the port asked for.
     */
    public void openCalls(final int sheet, final @Nullable Waypoint port) {
        if (callSheetWindow == null || !callSheetWindow.select()) {
            callSheetWindow = new CallSheetWindow(this, () -> callSheetWindow = null);
        }
        // The port is applied on every open. The sheet changes only for a value of 0 or more; the
        // menu passes -1.
        callSheetWindow.from(port);
        if (sheet >= 0) {
            callSheetWindow.sheet(sheet);
        }
    }

    // --- setup ---

    /**
     * The working copies' keeper, or none when no cache was granted: a recording then has
     * no crash copy and lives only in its file.
     */
    private static @Nullable WorkingCopyKeeper workingCopies(final Apps apps) {
        UserAppCache cache = (UserAppCache) apps.tryRequire(Capability.UserAppCache);
        if (cache == null) {
            log.info("No scratch box granted: a trip being recorded has no crash copy");
            return null;
        }
        return new WorkingCopyKeeper(cache,
                task -> apps.background().run("navigation-trip-copy", task));
    }

    private Settings loadSettings() {
        try {
            return store.settings();
        } catch (RuntimeException e) {
            log.warn("Could not read the settings; using the defaults", e);
            // Unreadable settings fall back to the defaults for this run.
            return Settings.Default;
        }
    }

    private static BundledPlaces loadBundled() {
        try {
            return BundledPlacesReader.catalonia(I18n.language());
        } catch (IOException | RuntimeException e) {
            log.error("Could not read the bundled places", e);
            // With no bundled data the chart still works, with no bundled places or towns.
            return new BundledPlaces(List.of(), List.of(), Map.of(), Map.of(), "");
        }
    }

    private static Land loadLand() {
        try {
            return Land.westernMediterranean();
        } catch (IOException | RuntimeException e) {
            log.error("Could not read the land", e);
            return new Land(List.of());
        }
    }

    private List<Waypoint> loadPlaces() {
        try {
            return store.places();
        } catch (RuntimeException e) {
            log.warn("Could not read the places", e);
            return List.of();
        }
    }

    private void refreshPlaces() {
        placesOnChart = book.all();
    }

    /** The instruments panel. */
    public javax.swing.JComponent instruments() {
        return instruments;
    }
}
