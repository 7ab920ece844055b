package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.coast.BoatMarker;
import org.renriria.nogaos.experimental.app.navigation.coast.ChartHits;
import org.renriria.nogaos.experimental.app.navigation.coast.ChartView;
import org.renriria.nogaos.experimental.app.navigation.coast.LandRing;
import org.renriria.nogaos.experimental.app.navigation.coast.LatLonGrid;
import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.format.Figures;
import org.renriria.nogaos.experimental.app.navigation.geo.GeoBounds;
import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.renriria.nogaos.experimental.app.navigation.trip.Readings;
import org.renriria.nogaos.experimental.app.navigation.trip.Trip;
import org.renriria.nogaos.experimental.app.navigation.trip.TripEvent;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Town;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointKind;
import org.jspecify.annotations.Nullable;

/**
 * The chart: land rings painted as polygons over open sea, with the grid, the trip trace and its events, towns and
 * places, the boat, a ruler, a scale bar and the attribution.
 *
 * <p>All projection goes through ChartView.
 */
public final class ChartPanel extends JComponent {

    private static final Messages messages = Messages.of(ChartPanel.class);

    /**
     * The scale bar tries these, placing the largest that is no wider than 180 pixels.
     */
    private static final double[] NiceMiles = {0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50, 100, 200};

    private static final Stroke Thin = new BasicStroke(1.2f);
    private static final Stroke Hairline = new BasicStroke(1f);
    private static final Stroke Thick = new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke Dashed = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f,
            new float[]{8, 6}, 0f);
    private static final Color TripLine = new Color(200, 30, 120, 170);
    private static final Color TripAhead = new Color(200, 30, 120, 60);
    private static final Color TripSimulated = new Color(230, 120, 0, 170);
    private static final Color TripSimulatedAhead = new Color(230, 120, 0, 60);
    private static final Stroke Travelled = new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke Outline = new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Color LabelBack = new Color(255, 255, 255, 170);

    private static final int HitRadius = 14;
    private static final int EventHitRadius = 8;
    private static final String HarborIcon = "/org/renriria/nogaos/experimental/app/navigation/chart/harbor-16.png";

    /**
     * Pixel reach at which a ghost-line point reads its reading back.
     */
    private static final int GhostHitRadius = 6;

    /**
     * Pixel distance (summed along both axes) below which consecutive shore vertices collapse to one.
     */
    private static final double MinStep = 0.75;

    /**
     * Pixel distance (summed along both axes) below which a trace point is dropped, unless it opens a strand or comes
     * right before a strand's end.
     */
    private static final double GhostStep = 3.0;

    /**
     * Roughly how far apart the graticule lines sit, in pixels.
     */
    private static final double GridSpacing = 110;
    private static final Color GridLine = new Color(30, 70, 120, 70);
    private static final Color GridText = new Color(30, 60, 100);
    private static final Color GridLabelBack = new Color(255, 255, 255, 150);

    /**
     * Height of the band painted across the top while the fixes are simulated.
     */
    private static final int SimulatedBand = 30;

    // the zoom controls sit at the top right
    private static final int ZoomButton = 32;
    private static final int ZoomMargin = 10;
    private static final double ZoomStep = 1.6;

    private final MainWindow main;
    private final ChartView view;

    /**
     * Whether the view keeps centring on the boat as fixes arrive. A manual pan turns it off; re-centring turns it back
     * on.
     */
    private boolean follow = true;

    /**
     * Scratch screen coordinates written by the project methods, so painting allocates nothing.
     */
    private double px;
    private double py;

    /**
     * The land, projected into screen paths and cached — re-derived only when the view actually moves.
     */
    private final Path2D.Float landFill = new Path2D.Float(Path2D.WIND_NON_ZERO, 8192);
    private final Path2D.Float shoreline = new Path2D.Float(Path2D.WIND_NON_ZERO, 8192);

    /**
     * Bound once so the per-paint land pass does not allocate a fresh method reference.
     */
    private final Consumer<LandRing> appendRing = this::appendRing;
    /**
     * NaN compares unequal to every value, so the first paint always builds the land paths.
     */
    private double landOriginX = Double.NaN;
    private double landOriginY;
    private double landScale;
    private int landWidth;
    private int landHeight;

    /**
     * The whole track, and the part already sailed, painted over it in a stronger stroke.
     */
    private final Ghost ghostAll = new Ghost();
    private final Ghost ghostDone = new Ghost();

    /**
     * How many drawn points are already in {@link #ghostDone}; rewound when the moment moves backward.
     */
    private int doneUpTo;

    /**
     * What the shown ghost was traced from.
     */
    private @Nullable Trip ghostTrip;

    /**
     * The projection baked into the cached ghosts.
     */
    private double ghostOriginX = Double.NaN;
    private double ghostOriginY;
    private double ghostScale;
    private int ghostWidth;
    private int ghostHeight;

    /**
     * The revision of {@link #ghostTrip} the ghost was traced at.
     */
    private long ghostRevision = -1L;

    /**
     * Where each reading opens a new strand, copied from the trip when it or its revision changes.
     */
    private boolean[] lineStarts = new boolean[0];

    /**
     * The on-screen draw points and their reading indices, kept so the sailed part can be found and the point under
     * the pointer reads its reading back.
     */
    private float[] ghostX = new float[1024];
    private float[] ghostY = new float[1024];
    private int[] ghostIndex = new int[1024];

    /**
     * Which drawn points open a new strand, kept beside them so the already-sailed part of the trace can be redrawn as
     * it advances.
     */
    private boolean[] ghostStart = new boolean[1024];
    private int ghostCount;

    /**
     * The trip events drawn this paint, with their screen positions, to test a hover against.
     */
    private final List<TripEvent> eventsShown = new ArrayList<>();
    private int[] eventX = new int[64];
    private int[] eventY = new int[64];

    private final @Nullable Image harbor;

    /**
     * Projected icon centres already drawn this paint; a harbour close to one gets a small dot instead of another
     * icon.
     */
    private int[] anchorBoxes = new int[512];
    private int anchorCount;

    private final ChartHits<Object> hits = new ChartHits<>();
    private @Nullable Object hovered;

    /**
     * The chart's drawn label boxes, as x, y, w, h quadruples, to skip a label that lands on one already kept.
     */
    private int[] labelBoxes = new int[1024];
    private int labelCount;

    /**
     * A distance measured from a clicked point or the boat; the next click fixes the other end.
     */
    private @Nullable Position measureFrom;
    private @Nullable Position measureTo;
    private boolean measureFromBoat;
    private @Nullable Position hoverMeasure;

    private final List<String> attributionLines = new ArrayList<>();
    private @Nullable String wrappedFor;
    private int wrappedWidth;

    private int dragX;
    private int dragY;
    private boolean dragged;

    private final JButton zoomIn;
    private final JButton zoomOut;

    private final Font gridFont = Fonts.ui().deriveFont(11f);

    /**
     * A trace in two paths: a polyline, stroked, and a small square at each point, filled.
     */
    private static final class Ghost {

        /**
         * The polyline through the drawn points.
         */
        private final Path2D.Float line = new Path2D.Float(Path2D.WIND_NON_ZERO, 4096);

        /**
         * A little square around each point, so all of them fill as one shape.
         */
        private final Path2D.Float dots = new Path2D.Float(Path2D.WIND_NON_ZERO, 4096);

        private void reset() {
            line.reset();
            dots.reset();
        }

        private void paint(final Graphics2D g, final Color colour, final Stroke stroke) {
            g.setColor(colour);
            g.setStroke(stroke);
            g.draw(line);
            g.fill(dots);
        }
    }

    public ChartPanel(final MainWindow main) {
        this.main = main;

        // one decoded harbour image every marker reuses
        @Nullable URL anchor = ChartPanel.class.getResource(HarborIcon);
        this.harbor = anchor == null ? null : new ImageIcon(anchor).getImage();

        // an initial view, sized to the panel as soon as it is painted
        this.view = new ChartView(800, 600, new Position(41.4, 2.2), 4000);

        setOpaque(true);
        setFocusable(true);
        // With no layout manager, the buttons are placed only by doLayout.
        setLayout(null);

        this.zoomIn = zoomButton("+", messages.t("chart.zoom_in"), ZoomStep);
        // A true minus sign, which matches the width of the plus more closely than a hyphen does.
        this.zoomOut = zoomButton("\u2212", messages.t("chart.zoom_out"), 1 / ZoomStep);
        add(zoomIn);
        add(zoomOut);

        var mouse = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                requestFocusInWindow();
                ChartPanel.this.dragX = e.getX();
                ChartPanel.this.dragY = e.getY();
                ChartPanel.this.dragged = false;

                // a right click opens the chart menu where it landed, with the editable
                // place under the pointer when there is one
                if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                    var under = hits.at(e.getX(), e.getY(), HitRadius);
                    // Only an editable waypoint is passed to the menu; anything else under the
                    // pointer is passed as null.
                    var own = under instanceof Waypoint w && w.editable() ? w : null;
                    main.chartMenu(view.position(e.getX(), e.getY()), own, ChartPanel.this, e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                // A press that moved 4 pixels or more counts as a drag and never as a click.
                if (!dragged && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    click(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseClicked(final MouseEvent e) {
                // The first release of a double click has already run click() with a count of 1. A
                // double click therefore acts once as a click and then re-centres.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    centreOnBoat();
                }
            }

            @Override
            public void mouseDragged(final MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }

                var dx = e.getX() - dragX;
                var dy = e.getY() - dragY;
                // The 4-pixel threshold is summed across both axes. Once crossed, dragX and dragY
                // follow every event, so each pan moves only by the step since the last event.
                if (!dragged && Math.abs(dx) + Math.abs(dy) < 4) {
                    return;
                }

                dragged = true;
                dragX = e.getX();
                dragY = e.getY();

                view.panBy(dx, dy);
                // Any pan stops the view from following the boat until centreOnBoat.
                follow = false;
                main.pointerAt(view.position(e.getX(), e.getY()));
                repaint();
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                main.pointerAt(null);
                hover(null);
            }

            @Override
            public void mouseMoved(final MouseEvent e) {
                main.pointerAt(view.position(e.getX(), e.getY()));
                hover(hits.at(e.getX(), e.getY(), HitRadius));

                // while the ruler waits for its second end, it follows the pointer
                if ((measureFrom != null && measureTo == null) || (measureFromBoat && measureTo == null)) {
                    hoverMeasure = view.position(e.getX(), e.getY());
                    repaint();
                }

                // the trip event or reading under the pointer, as a tooltip
                var reading = ghostAt(e.getX(), e.getY());
                setToolTipText(reading);
            }

            @Override
            public void mouseWheelMoved(final MouseWheelEvent e) {
                // A wheel notch gives 1.25 or 0.8, and fractional rotations from precise wheels
                // scale between those. Like the + button's factor above 1, a rotation away from
                // the user gives a factor above 1.
                var factor = Math.pow(1.25, -e.getPreciseWheelRotation());
                zoomAt(factor, e.getX(), e.getY());
                main.pointerAt(view.position(e.getX(), e.getY()));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
    }

    /**
     * A square button that zooms about the centre by {@code factor}.
     */
    private JButton zoomButton(final String text, final String tip, final double factor) {
        var button = new JButton(text);
        button.setFont(Fonts.uiBold().deriveFont(18f));
        button.setMargin(new Insets(0, 0, 0, 0));
        // A button that cannot take focus leaves the keyboard focus on the chart when it is
        // clicked.
        button.setFocusable(false);
        button.setToolTipText(tip);
        button.addActionListener(e -> zoom(factor));
        return button;
    }

    /**
     * The buttons sit at the top right, below the simulated band while it is shown, so neither ever sits under the
     * other.
     */
    @Override
    public void doLayout() {
        var x = getWidth() - ZoomMargin - ZoomButton;
        var y = ZoomMargin + (bandShown() ? SimulatedBand : 0);
        zoomIn.setBounds(x, y, ZoomButton, ZoomButton);
        zoomOut.setBounds(x, y + ZoomButton + 2, ZoomButton, ZoomButton);
    }

    /**
     * The simulated band is shown while the fixes are simulated and no past moment is being viewed.
     */
    private boolean bandShown() {
        return main.simulated() && !main.viewing();
    }

    /**
     * Frames the bounds with a 30-pixel margin.
     */
    public void fit(final GeoBounds bounds) {
        // A panel not yet laid out reports a size of 0, so at least 200 by 200 pixels is framed.
        view.setSize(Math.max(200, getWidth()), Math.max(200, getHeight()));
        view.fit(bounds, 30);
        repaint();
    }

    /**
     * Zooms about the panel's centre.
     */
    public void zoom(final double factor) {
        zoomAt(factor, getWidth() / 2.0, getHeight() / 2.0);
    }

    private void zoomAt(final double factor, final double x, final double y) {
        // At least 1 pixel each way keeps the view from getting a zero size.
        view.setSize(Math.max(1, getWidth()), Math.max(1, getHeight()));
        // while following the live boat, zoom about the view centre so the boat stays centred
        if (follow && main.voyage().fix() != null && !main.viewing()) {
            view.zoomAt(factor, view.width() / 2.0, view.height() / 2.0);
        } else {
            view.zoomAt(factor, x, y);
        }
        repaint();
    }

    /**
     * Zooms in about the centre to show {@code miles} across, but only while the view shows more than twice that.
     */
    public void zoomToMiles(final double miles) {
        view.setSize(Math.max(200, getWidth()), Math.max(200, getHeight()));
        var across = view.nauticalMilesPerPixel() * view.width();
        // For example, with 40 miles across and 10 wanted, the view zooms in by 4. With 15 across
        // it is left as it is, and it never zooms out.
        if (across > miles * 2) {
            view.zoomAt(across / miles, view.width() / 2.0, view.height() / 2.0);
        }
        repaint();
    }

    public void centreOnBoat() {
        follow = true;
        var fix = main.voyage().fix();
        if (fix != null) {
            view.centreOn(fix.position());
        }
        repaint();
    }

    /**
     * Frames the readings — follow turned off first, or the next fix would centre away from them — and does nothing
     * for an empty trip.
     */
    public void fitTrip(final Readings readings) {
        if (readings.isEmpty()) {
            return;
        }

        // The extremes start inverted, so the first reading sets all four.
        var south = 90.0;
        var north = -90.0;
        var west = 180.0;
        var east = -180.0;
        for (var i = 0; i < readings.size(); i++) {
            south = Math.min(south, readings.latitude(i));
            north = Math.max(north, readings.latitude(i));
            west = Math.min(west, readings.longitude(i));
            east = Math.max(east, readings.longitude(i));
        }

        var pad = 0.004; // degrees, so a one-fix trip still has a small box to frame
        follow = false;
        fit(new GeoBounds(south - pad, west - pad, north + pad, east + pad));
    }

    /**
     * Re-centres on {@code position} when it lies outside the view or within 40 pixels of its edge; leaves the view
     * put otherwise.
     */
    public void keepInView(final Position position) {
        view.setSize(Math.max(1, getWidth()), Math.max(1, getHeight()));
        project(position);
        var margin = 40;
        // For example, in an 800-pixel-wide view the position stays put between x = 40 and x =
        // 760.
        if (px < margin || py < margin || px > view.width() - margin || py > view.height() - margin) {
            view.centreOn(position);
        }
    }

    /**
     * Receives the live boat fix, re-centring the view when following.
     */
    public void onFix(final @Nullable Fix fix) {
        // a viewed past owns the view; the live centring waits until the chart is back at now
        if (main.viewing()) {
            return;
        }

        if (follow && fix != null) {
            view.centreOn(fix.position());
        }
        repaint();
    }

    /**
     * Arms the ruler — from {@code from}, or from wherever the boat sits when that is {@code null}: the next click
     * fixes the other end.
     */
    public void measureFrom(final @Nullable Position from) {
        measureFromBoat = from == null;
        measureFrom = from;
        measureTo = null;
        hoverMeasure = null;
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        main.status(messages.t("chart.measure.hint"));
        repaint();
    }

    /**
     * Disarms the ruler and forgets both its ends.
     */
    private void clearMeasure() {
        measureFrom = null;
        measureTo = null;
        measureFromBoat = false;
        hoverMeasure = null;
        setCursor(Cursor.getDefaultCursor());
        repaint();
    }

    /**
     * Turns a click on the chart into what it meant where it landed — a ruler's second end while one is being
     * measured, else the place or town under it opened, else the trace reading under it shown in the status.
     */
    private void click(final int x, final int y) {
        // a measuring click fixes the ruler's second end
        if ((measureFrom != null || measureFromBoat) && measureTo == null) {
            measureTo = view.position(x, y);
            setCursor(Cursor.getDefaultCursor());
            repaint();
            return;
        }

        // A click after the ruler is complete clears it and then still acts as an ordinary click.
        if (measureTo != null) {
            clearMeasure();
        }

        // a place or town under the pointer opens
        var nearest = hits.at(x, y, HitRadius);
        if (nearest instanceof Waypoint w) {
            main.openPlace(w);
            return;
        }
        if (nearest instanceof Town t) {
            main.openTown(t);
            return;
        }

        // a click on the trace shows what it recorded there
        var reading = ghostAt(x, y);
        if (reading != null) {
            main.status(reading);
        }
    }

    /**
     * Tracks the object under the pointer, with a hand cursor over one unless measuring.
     */
    private void hover(final @Nullable Object over) {
        // Movement over the same object causes no repaint.
        if (Objects.equals(over, hovered)) {
            return;
        }
        hovered = over;
        // While measuring, the crosshair stays in place over objects.
        if (!measuring()) {
            setCursor(over == null ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        repaint();
    }

    private boolean measuring() {
        return (measureFrom != null || measureFromBoat) && measureTo == null;
    }

    /**
     * Projects a longitude and Mercator y into {@link #px} and {@link #py}.
     */
    private void project(final double longitude, final double mercatorY) {
        px = view.screenX(longitude);
        py = view.screenY(mercatorY);
    }

    /**
     * As {@link #project(double, double)}, from a latitude.
     */
    private void projectLatLon(final double latitude, final double longitude) {
        px = view.screenX(longitude);
        py = view.screenYOfLatitude(latitude);
    }

    private void project(final Position p) {
        projectLatLon(p.latitude(), p.longitude());
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        var g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        view.setSize(Math.max(1, getWidth()), Math.max(1, getHeight()));
        var w = getWidth();
        var h = getHeight();

        // the background is sea; land is painted over it
        g.setColor(Ui.Sea);
        g.fillRect(0, 0, w, h);

        var bounds = view.visibleBounds();
        var nmPerPx = view.nauticalMilesPerPixel();
        // Hit targets and label boxes are refilled on every paint. Pointer handling therefore
        // answers against the most recently painted layout.
        hits.clear();
        labelCount = 0;

        paintLand(g, bounds);
        // the grid starts below the simulated band while it is shown
        var top = bandShown() ? SimulatedBand : 0;
        if (main.settings().gridShown()) {
            paintGrid(g, bounds, w, h, top);
        }
        // with the trace hidden, no stale point answers the pointer, and it is traced
        // afresh when shown again
        if (main.settings().ghostShown()) {
            paintGhost(g);
        } else {
            ghostCount = 0;
            eventsShown.clear();
            ghostTrip = null;
        }
        paintPlaces(g, bounds, nmPerPx);

        // while a past moment is viewed the live boat is not drawn
        var fix = main.viewing() ? null : main.voyage().fix();
        // then the boat at the timeline's moment, over the trace
        paintBoat(g, fix);
        paintMoment(g);

        paintMeasure(g, fix);

        paintScale(g, nmPerPx, h);
        paintCorner(g, w, h);

        // the simulated band across the top
        if (bandShown()) {
            g.setColor(Ui.Simulated);
            g.fillRect(0, 0, w, SimulatedBand);
            g.setColor(Color.WHITE);
            g.setFont(Fonts.uiBold().deriveFont(17f));
            var text = messages.t("chart.simulated");
            g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, SimulatedBand - 9);
        }
    }

    /**
     * Draws the graticule: faint lines about {@link #GridSpacing} pixels apart, with longitude labels along the top
     * and latitude labels along the left.
     */
    private void paintGrid(final Graphics2D g, final GeoBounds bounds, final int w, final int h, final int top) {
        // pixelsPerRadian times π/180 gives pixels per degree, from which a step near GridSpacing
        // is chosen.
        var step = LatLonGrid.stepTenths(
            view.pixelsPerRadian() * Math.PI / 180.0, GridSpacing);

        g.setStroke(Hairline);
        g.setFont(gridFont);
        var metrics = g.getFontMetrics();
        var textHeight = metrics.getAscent();

        // a meridian's label sits at the top of its line, clear of the zoom buttons;
        // a parallel's at the left, above its line
        var buttonsLeft = w - ZoomMargin - ZoomButton - 6;
        var labelTop = top + 3;

        for (var i = LatLonGrid.firstLine(bounds.west(), step);
             LatLonGrid.degrees(i, step) <= bounds.east(); i++) {
            var x = (int) Math.round(view.screenX(LatLonGrid.degrees(i, step)));
            g.setColor(GridLine);
            g.drawLine(x, top, x, h);

            var text = LatLonGrid.longitudeLabel(i, step);
            var width = metrics.stringWidth(text);
            if (x + 3 + width < buttonsLeft) {
                gridLabel(g, text, x + 3, labelTop, width, textHeight);
            }
        }
        for (var i = LatLonGrid.firstLine(bounds.south(), step);
             LatLonGrid.degrees(i, step) <= bounds.north(); i++) {
            var y = (int) Math.round(view.screenYOfLatitude(LatLonGrid.degrees(i, step)));
            g.setColor(GridLine);
            g.drawLine(0, y, w, y);

            var labelY = y - textHeight - 3;
            // A parallel's label is drawn only below the meridian labels at the top and above the
            // bottom 60 pixels, where the scale bar is drawn.
            if (labelY > labelTop + textHeight + 4 && y < h - 60) {
                var text = LatLonGrid.latitudeLabel(i, step);
                gridLabel(g, text, 3, labelY, metrics.stringWidth(text), textHeight);
            }
        }
    }

    /**
     * A grid label set on a faint square of its own, so the line it walks passes behind a colour rather than
     * through the letters.
     */
    private void gridLabel(final Graphics2D g, final String text, final int x, final int top, final int width,
                           final int height) {
        g.setColor(GridLabelBack);
        g.fillRect(x - 1, top, width + 2, height + 2);
        g.setColor(GridText);
        g.drawString(text, x, top + height);
    }

    /**
     * Fills the visible land rings and strokes their shore edges; the projected paths are rebuilt only when the view
     * changes.
     */
    private void paintLand(final Graphics2D g, final GeoBounds bounds) {
        // the cached paths are reused while the view is unchanged
        var originX = view.screenX(0.0);
        var originY = view.screenY(0.0);
        var scale = view.pixelsPerRadian();
        // The cache key is where longitude 0 and Mercator y 0 land on screen, the scale and the
        // size. Any pan, zoom or resize changes at least one of these and rebuilds the paths.
        if (originX != landOriginX || originY != landOriginY || scale != landScale
                || view.width() != landWidth || view.height() != landHeight) {
            landOriginX = originX;
            landOriginY = originY;
            landScale = scale;
            landWidth = view.width();
            landHeight = view.height();

            landFill.reset();
            shoreline.reset();
            main.land().forEachVisible(bounds, appendRing);
        }

        g.setColor(Ui.Land);
        g.fill(landFill);
        g.setColor(Ui.Shore);
        g.setStroke(Thin);
        g.draw(shoreline);
    }

    /**
     * Adds one visible ring to the cached paths: projected, its near-duplicate shore vertices collapsed, and its shore
     * edges stroked wherever the stored mask runs.
     */
    private void appendRing(final LandRing ring) {
        var n = ring.size();
        project(ring.longitude(0), ring.mercatorY(0));
        var lastX = (float) px;
        var lastY = (float) py;
        landFill.moveTo(lastX, lastY);
        var penDown = false;

        // Vertex i runs to n so that index wraps to vertex 0 and the ring's closing side is walked
        // like any other. ring.shore(i - 1) describes the side that ends at the current vertex. A
        // vertex is dropped only when the sides on both sides of it are shore and it sits less
        // than MinStep from the last kept vertex. For example, a step of 0.4 and 0.3 pixels sums
        // to 0.7 and is dropped.
        for (var i = 1; i <= n; i++) {
            var index = i % n;
            project(ring.longitude(index), ring.mercatorY(index));
            var shoreIn = ring.shore(i - 1);

            // the closing vertex is always kept, so the ring's last side is drawn
            var keep = i == n || !shoreIn || !ring.shore(index)
                    || Math.abs(px - lastX) + Math.abs(py - lastY) >= MinStep;
            if (!keep) {
                continue;
            }

            var x = (float) px;
            var y = (float) py;
            // The fill gets no segment back to vertex 0 because closePath below returns there. The
            // shoreline does get that segment, so a shore along the closing side is still stroked.
            if (i < n) {
                landFill.lineTo(x, y);
            }
            if (shoreIn) {
                // A non-shore side lifts the pen. The next shore side opens a new subpath from the
                // last kept vertex, so the sides between are filled but never stroked.
                if (!penDown) {
                    shoreline.moveTo(lastX, lastY);
                    penDown = true;
                }
                shoreline.lineTo(x, y);
            } else {
                penDown = false;
            }
            // lastX and lastY move only on kept vertices, so skipped steps add up and a slow curve
            // still gets a vertex once its total passes MinStep.
            lastX = x;
            lastY = y;
        }
        landFill.closePath();
    }

    /**
     * Draws the loaded trip's trace — in full when no moment is shown, else faint with the part already sailed read
     * over it — and then its event markers. The projected points are cached until the view, the trip or its revision
     * changes.
     */
    private void paintGhost(final Graphics2D g) {
        var trip = main.trip();
        if (trip == null) {
            ghostCount = 0;
            eventsShown.clear();
            return;
        }

        // the trace is retraced only when the trip, its revision or the view changes
        var originX = view.screenX(0.0);
        var originY = view.screenY(0.0);
        var scale = view.pixelsPerRadian();

        if (trip != ghostTrip
                || originX != ghostOriginX || originY != ghostOriginY || scale != ghostScale
                || view.width() != ghostWidth || view.height() != ghostHeight
                || trip.revision() != ghostRevision) {
            // the line starts are read again only for a new trip or revision
            if (trip != ghostTrip || trip.revision() != ghostRevision) {
                lineStarts = trip.lineStarts();
            }

            ghostTrip = trip;
            ghostOriginX = originX;
            ghostOriginY = originY;
            ghostScale = scale;
            ghostWidth = view.width();
            ghostHeight = view.height();
            ghostRevision = trip.revision();
            ghostAll.reset();
            ghostDone.reset();
            // ghostDone was just emptied, so its count must go back to 0. Otherwise the sailed
            // part would resume partway and miss its start.
            doneUpTo = 0;
            ghostCount = 0;
            outline(trip.readings());
            for (var i = 0; i < ghostCount; i++) {
                append(ghostAll, i);
            }
        }

        var simulated = trip.simulated();
        var moment = main.moment();
        if (moment == null) {
            // no moment: the whole trace in full strength
            ghostAll.paint(g, simulated ? TripSimulated : TripLine, Hairline);
        } else {
            // the part still ahead stays laid out faint; the part already sailed is read strong
            // over it. the sailed strand is rewound only when the moment goes backwards
            ghostAll.paint(g, simulated ? TripSimulatedAhead : TripAhead, Hairline);
            // Only the drawn points between doneUpTo and upTo are appended while the moment moves
            // forward. A backward move rebuilds the sailed part from point 0.
            var upTo = pointsUpTo(moment.index());
            if (upTo < doneUpTo) {
                ghostDone.reset();
                doneUpTo = 0;
            }
            for (var i = doneUpTo; i < upTo; i++) {
                append(ghostDone, i);
            }
            doneUpTo = upTo;
            ghostDone.paint(g, simulated ? TripSimulated : TripLine, Travelled);

            // a lead from the last drawn point to the moment's position, unless the moment falls in a gap
            if (upTo > 0 && !moment.inGap()) {
                project(moment.position());
                g.drawLine(Math.round(ghostX[upTo - 1]), Math.round(ghostY[upTo - 1]),
                        (int) Math.round(px), (int) Math.round(py));
            }
        }

        paintEvents(g, trip);
    }

    /**
     * The number of drawn points whose reading index is no later than {@code index}.
     */
    private int pointsUpTo(final int index) {
        // The search relies on ghostIndex ascending, which holds because outline adds points in
        // reading order. For example, with indices {0, 3, 7} and index 5 it returns 2.
        var low = 0;
        var high = ghostCount;
        while (low < high) {
            var middle = (low + high) >>> 1;
            if (ghostIndex[middle] <= index) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Projects the readings into drawn points, dropping one that would not visibly move the line. A reading more than
     * 20 pixels off screen breaks the strand.
     */
    private void outline(final Readings readings) {
        var w = view.width();
        var h = view.height();
        var margin = 20;
        var penDown = false;
        var lastX = 0.0;
        var lastY = 0.0;
        // Readings beyond the copied lineStarts are not traced.
        for (var i = 0; i < readings.size() && i < lineStarts.length; i++) {
            projectLatLon(readings.latitude(i), readings.longitude(i));
            // An off-screen reading lifts the pen, so the next on-screen point opens a new strand
            // instead of joining across the gap.
            if (px < -margin || py < -margin || px > w + margin || py > h + margin) {
                penDown = false;
                continue;
            }

            // a point that opens a strand, is the last, or comes right before a new strand is always kept
            var start = lineStarts[i] || !penDown;
            // Distances are measured from the last kept point, not the last reading. A slow drift
            // still shows once it adds up to GhostStep.
            if (!start && Math.abs(px - lastX) + Math.abs(py - lastY) < GhostStep
                    && i < readings.size() - 1 && !lineStarts[i + 1]) {
                continue;
            }

            remember((float) px, (float) py, i, start);
            penDown = true;
            lastX = px;
            lastY = py;
        }
    }

    private void append(final Ghost ghost, final int point) {
        var x = ghostX[point];
        var y = ghostY[point];
        if (ghostStart[point]) {
            ghost.line.moveTo(x, y);
        } else {
            ghost.line.lineTo(x, y);
        }
        // Each dot is a 3-by-3-pixel square centred on the point.
        ghost.dots.moveTo(x - 1.5f, y - 1.5f);
        ghost.dots.lineTo(x + 1.5f, y - 1.5f);
        ghost.dots.lineTo(x + 1.5f, y + 1.5f);
        ghost.dots.lineTo(x - 1.5f, y + 1.5f);
        ghost.dots.closePath();
    }

    private void remember(final float x, final float y, final int index, final boolean start) {
        // The four arrays grow together and stay the same length, so one index always addresses
        // one point. They start at 1024, so doubling never gives 0.
        if (ghostCount == ghostX.length) {
            var grown = ghostCount * 2;
            ghostX = Arrays.copyOf(ghostX, grown);
            ghostY = Arrays.copyOf(ghostY, grown);
            ghostIndex = Arrays.copyOf(ghostIndex, grown);
            ghostStart = Arrays.copyOf(ghostStart, grown);
        }
        ghostX[ghostCount] = x;
        ghostY[ghostCount] = y;
        ghostIndex[ghostCount] = index;
        ghostStart[ghostCount] = start;
        ghostCount++;
    }

    /**
     * Draws each positioned trip event near the view as a small diamond, remembering where it was drawn for hovering.
     */
    private void paintEvents(final Graphics2D g, final Trip trip) {
        eventsShown.clear();

        var w = view.width();
        var h = view.height();
        g.setStroke(Thin);

        for (var event : trip.events()) {
            var at = event.position();
            if (at == null) {
                continue;
            }

            project(at);
            var x = (int) Math.round(px);
            var y = (int) Math.round(py);
            // Events up to 10 pixels off screen are still drawn, so a diamond half out of view
            // still shows its visible part.
            if (x < -10 || y < -10 || x > w + 10 || y > h + 10) {
                continue;
            }

            var xs = new int[]{x, x + 6, x, x - 6};
            var ys = new int[]{y - 6, y, y + 6, y};
            g.setColor(Color.WHITE);
            g.fillPolygon(xs, ys, 4);
            g.setColor(Ui.eventColour(event.kind()));
            g.drawPolygon(xs, ys, 4);
            g.fillRect(x - 1, y - 1, 3, 3);

            var n = eventsShown.size();
            // The screen-position arrays double once full and stay in step with eventsShown.
            if (eventX.length <= n) {
                eventX = Arrays.copyOf(eventX, n * 2);
                eventY = Arrays.copyOf(eventY, n * 2);
            }
            eventX[n] = x;
            eventY[n] = y;
            eventsShown.add(event);
        }
    }

    /**
     * Reports what sits under the pointer: a trip event (what happened and when) or a recorded reading from the trip
     * (when, speed, course), or {@code null} when neither is close.
     */
    private @Nullable String ghostAt(final int x, final int y) {
        // Starting at r² + 1 makes a point exactly at the radius count. For events, 8² = 64 is
        // accepted against 65. Any event in reach wins over a trace point, even one that is
        // closer.
        var best = EventHitRadius * EventHitRadius + 1;
        @Nullable TripEvent event = null;
        for (var i = 0; i < eventsShown.size(); i++) {
            var dx = eventX[i] - x;
            var dy = eventY[i] - y;
            var d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                event = eventsShown.get(i);
            }
        }
        if (event != null) {
            return when(event.time()) + " · " + Ui.eventText(event);
        }

        best = GhostHitRadius * GhostHitRadius + 1;
        var found = -1;
        for (var i = 0; i < ghostCount; i++) {
            // Points are rounded to whole pixels so the squared distance stays in integers, like
            // the pointer's position.
            var dx = Math.round(ghostX[i]) - x;
            var dy = Math.round(ghostY[i]) - y;
            var d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                found = i;
            }
        }
        var trip = main.trip();
        // ghostIndex comes from the last trace, so it is checked against the trip's current
        // readings before it is read.
        if (found >= 0 && trip != null && ghostIndex[found] < trip.readings().size()) {
            var reading = trip.readings().get(ghostIndex[found]);
            return messages.t("chart.ghost.reading", when(reading.time()),
                    Figures.knots(reading.speedKnots()), Figures.bearing(reading.courseTrue()));
        }
        return null;
    }

    private String when(final Instant time) {
        // The day is added only for times outside today in the chart's zone.
        var today = LocalDate.ofInstant(time, main.zone()).equals(LocalDate.now(main.zone()));
        return today ? Figures.clock(time, main.zone()) : Figures.day(time, main.zone()) + " " + Figures.clock(time, main.zone());
    }

    /**
     * Draws towns first when zoomed in enough, then places with the destination ring. A label that would land on one
     * already drawn is skipped.
     */
    private void paintPlaces(final Graphics2D g, final GeoBounds bounds, final double nmPerPx) {
        var labelFont = Fonts.ui().deriveFont(14f);
        var portFont = Fonts.uiBold().deriveFont(14f);
        // The detail thresholds are in nautical miles per pixel. Towns appear below 0.6, their
        // names below 0.12, port names below 0.09 and VHF channels below 0.03.
        var townLabels = nmPerPx < 0.12;
        var portLabels = nmPerPx < 0.09;
        var channels = nmPerPx < 0.03;

        if (nmPerPx < 0.6) {
            for (var town : main.towns()) {
                if (!bounds.contains(town.position())) {
                    continue;
                }
                project(town.position());
                var x = (int) Math.round(px);
                var y = (int) Math.round(py);

                g.setColor(Ui.Town);
                g.fillOval(x - 3, y - 3, 7, 7);
                hit(town, x, y);

                if (townLabels) {
                    label(g, town.name(), x + 6, y - 4, labelFont, Ui.Town, town);
                }
            }
        }

        var target = main.voyage().destination();
        // The icon centres are cleared on each paint, together with the labels and hits.
        anchorCount = 0;
        for (var place : main.places()) {
            if (!bounds.contains(place.position())) {
                continue;
            }
            project(place.position());
            var x = (int) Math.round(px);
            var y = (int) Math.round(py);
            hit(place, x, y);

            var own = place.editable();
            if (place.kind() == WaypointKind.Port && !own) {
                // a catalogue harbour shows the harbour icon; an own port a ringed dot
                paintAnchor(g, x, y);
            } else if (place.kind() == WaypointKind.Port) {
                g.setColor(Color.WHITE);
                g.fillOval(x - 7, y - 7, 15, 15);
                g.setColor(Ui.Own);
                g.fillOval(x - 5, y - 5, 11, 11);
            } else if (place.kind() == WaypointKind.Hazard) {
                g.setColor(Ui.Danger);
                g.fillPolygon(new int[]{x, x + 8, x - 8}, new int[]{y - 9, y + 6, y + 6}, 3);
            } else {
                // any other place is a diamond
                g.setColor(Ui.Own);
                g.fillPolygon(new int[]{x, x + 7, x, x - 7}, new int[]{y - 7, y, y + 7, y}, 4);
            }

            // the route's end wears a ring besides, so it is found on sight
            var isTarget = place.equals(target);
            if (isTarget) {
                g.setColor(Ui.Destination);
                g.setStroke(Thick);
                g.drawOval(x - 13, y - 13, 26, 26);
            }

            // A catalogue place gets a label only when it is the destination or is a port seen
            // below 0.09 nautical miles per pixel. A catalogue hazard otherwise shows only its
            // mark.
            if (!own && !isTarget && !(place.kind() == WaypointKind.Port && portLabels)) {
                continue;
            }

            // the VHF channel joins the name once the view is close enough
            var text = place.name();
            var channel = place.port().vhfChannel();
            if (channels && channel != null) {
                text = messages.t("chart.port_channel", text, channel);
            }
            label(g, text, x + 9, y + 5, portFont, own ? Ui.Own : Ui.Port, place);
        }
    }

    /**
     * A catalogue harbour, drawn as the harbour icon centred on its spot. One within 14 pixels of an icon already
     * drawn gets a small dot instead; without the icon, a plain dot is drawn.
     */
    private void paintAnchor(final Graphics2D g, final int x, final int y) {
        var anchor = harbor;
        for (var i = 0; i < anchorCount; i++) {
            // The test covers a square 27 pixels across, not a circle. A harbour drawn as a dot is
            // not recorded, so it never pushes a later harbour to a dot.
            if (Math.abs(anchorBoxes[i * 2] - x) < 14 && Math.abs(anchorBoxes[i * 2 + 1] - y) < 14) {
                g.setColor(Color.WHITE);
                g.fillOval(x - 3, y - 3, 7, 7);
                g.setColor(Ui.Port);
                g.fillOval(x - 2, y - 2, 5, 5);
                return;
            }
        }
        if (anchorBoxes.length < (anchorCount + 1) * 2) {
            anchorBoxes = Arrays.copyOf(anchorBoxes, anchorBoxes.length * 2);
        }
        anchorBoxes[anchorCount * 2] = x;
        anchorBoxes[anchorCount * 2 + 1] = y;
        anchorCount++;

        if (anchor == null) {
            g.setColor(Ui.Port);
            g.fillOval(x - 5, y - 5, 11, 11);
            return;
        }
        g.drawImage(anchor, x - anchor.getWidth(null) / 2, y - anchor.getHeight(null) / 2, null);
    }

    private void hit(final Object object, final int x, final int y) {
        hits.point(object, x, y);
    }

    /**
     * Paints text from {@code x} on a light box unless an earlier label's box overlaps it; the hovered object's label
     * is lit and underlined.
     */
    private void label(final Graphics2D g, final String text, final int x, final int y, final Font font,
                       final Color colour, final @Nullable Object of) {
        g.setFont(font);
        var metrics = g.getFontMetrics();
        var w = metrics.stringWidth(text);
        var h = metrics.getAscent();
        var top = y - h;

        // A label drawn earlier always wins, so towns, drawn first, keep their labels over places.
        // The ruler's reading goes through the same test and can be skipped as well. Boxes that
        // only touch at an edge do not count as overlapping.
        for (var i = 0; i < labelCount; i++) {
            var b = i * 4;
            if (x < labelBoxes[b] + labelBoxes[b + 2] && labelBoxes[b] < x + w
                    && top < labelBoxes[b + 1] + labelBoxes[b + 3] && labelBoxes[b + 1] < top + h) {
                return;
            }
        }

        if (labelBoxes.length < (labelCount + 1) * 4) {
            labelBoxes = Arrays.copyOf(labelBoxes, labelBoxes.length * 2);
        }
        var b = labelCount * 4;
        labelBoxes[b] = x;
        labelBoxes[b + 1] = top;
        labelBoxes[b + 2] = w;
        // The stored box is 2 pixels taller than the text ascent, so labels stacked directly on
        // top of each other are still kept apart.
        labelBoxes[b + 3] = h + 2;
        labelCount++;

        var lit = of != null && of.equals(hovered);
        // a hovered label gets a white back and an underline
        g.setColor(lit ? Color.WHITE : LabelBack);
        g.fillRect(x - 1, top, w + 2, h + 3);
        g.setColor(colour);
        g.drawString(text, x, y);
        if (lit) {
            g.setStroke(Hairline);
            g.drawLine(x, y + 2, x + w, y + 2);
        }
        // the label's box answers hovers and clicks for its object too
        if (of != null) {
            hits.box(of, x - 1, top, w + 2, h + 3);
        }
    }

    /**
     * Draws the boat at the fix, with a dashed line to the destination when one is set; a simulated fix is drawn in
     * the simulated colour.
     */
    private void paintBoat(final Graphics2D g, final @Nullable Fix fix) {
        if (fix == null) {
            return;
        }

        project(fix.position());
        // px and py are shared scratch fields. The boat's point is copied out before projecting
        // the destination overwrites it.
        var bx = px;
        var by = py;

        var target = main.voyage().destination();
        if (target != null) {
            project(target.position());
            g.setColor(Ui.Destination);
            g.setStroke(Dashed);
            // The dashed line is drawn before the marker so the boat sits on top of it.
            g.drawLine((int) bx, (int) by, (int) px, (int) py);
        }

        var heading = BoatMarker.heading(fix.speedKnots(), fix.courseTrue(), fix.simulated());
        paintMarker(g, bx, by, heading, fix.simulated());
    }

    /**
     * Draws the boat at the timeline's moment, heading on the course recorded there.
     */
    private void paintMoment(final Graphics2D g) {
        var moment = main.moment();
        var trip = main.trip();
        if (moment == null || trip == null) {
            return;
        }

        project(moment.position());
        paintMarker(g, px, py, moment.courseTrue(), trip.simulated());
    }

    /**
     * The boat's mark at a projected point: an arrow pointing its heading when one is held, a disc when not.
     */
    private void paintMarker(final Graphics2D g, final double bx, final double by, final @Nullable Double heading,
                             final boolean simulated) {
        final Shape shape;
        if (heading == null) {
            var r = BoatMarker.DotRadius;
            shape = new Ellipse2D.Double(bx - r, by - r, r * 2, r * 2);
        } else {
            var points = BoatMarker.arrow(heading);
            var arrow = new Path2D.Double();
            arrow.moveTo(bx + points[0], by + points[1]);
            // The arrow comes as x, y pairs relative to the boat. The first pair opens the path
            // and the rest extend it.
            for (var i = 2; i < points.length; i += 2) {
                arrow.lineTo(bx + points[i], by + points[i + 1]);
            }
            arrow.closePath();
            shape = arrow;
        }

        g.setColor(simulated ? Ui.Simulated : Ui.Boat);
        g.fill(shape);
        g.setColor(Color.WHITE);
        g.setStroke(Outline);
        g.draw(shape);
    }

    /**
     * Draws the measured line — from the clicked point (or the boat) to where the pointer sits while measuring, or to
     * the clicked second end once fixed — and the distance and true bearing beside it.
     */
    private void paintMeasure(final Graphics2D g, final @Nullable Fix fix) {
        // A ruler armed from the boat shows nothing while there is no fix, and so also while a
        // past moment is viewed.
        var from = measureFromBoat ? (fix == null ? null : fix.position()) : measureFrom;
        if (from == null) {
            return;
        }
        var to = measureTo != null ? measureTo : hoverMeasure;

        project(from);
        var x0 = (int) px;
        var y0 = (int) py;
        g.setColor(Ui.Boat);
        g.setStroke(Thick);
        g.drawOval(x0 - 4, y0 - 4, 8, 8);
        // The first end is marked even before there is a second one.
        if (to == null) {
            return;
        }

        project(to);
        var x1 = (int) px;
        var y1 = (int) py;
        g.drawLine(x0, y0, x1, y1);

        var text = messages.t("chart.measure", Figures.miles(GreatCircle.distanceNm(from, to)),
                Figures.bearing(GreatCircle.initialBearing(from, to)));
        label(g, text, x1 + 10, y1 - 8, Fonts.uiBold().deriveFont(16f), Ui.Boat, null);
    }

    /**
     * A scale bar: the longest nice mile length no wider than 180 pixels.
     */
    private void paintScale(final Graphics2D g, final double nmPerPx, final int h) {
        // The sizes ascend, so the last one that fits is the largest. If none fits, the smallest
        // is used even though it is wider than 180 pixels. At 0.05 nm per pixel, 10 miles would
        // take 200 pixels, so 5 miles is drawn at 100.
        var miles = NiceMiles[0];
        for (var nice : NiceMiles) {
            if (nice / nmPerPx <= 180) {
                miles = nice;
            }
        }
        var length = (int) Math.round(miles / nmPerPx);
        var x = 14;
        var y = h - 22;

        g.setColor(new Color(255, 255, 255, 200));
        g.fillRect(x - 6, y - 22, length + 12, 32);

        g.setColor(Ui.Boat);
        g.setStroke(new BasicStroke(3f));
        g.drawLine(x, y, x + length, y);
        g.drawLine(x, y - 6, x, y + 4);
        g.drawLine(x + length, y - 6, x + length, y + 4);

        g.setFont(Fonts.uiBold().deriveFont(14f));
        g.drawString(Figures.plain(miles) + " " + messages.t("chart.scale_unit"), x, y - 8);
    }

    /**
     * Draws the attribution in the bottom right corner, wrapped to half the width (at least 200 pixels) in its own box.
     */
    private void paintCorner(final Graphics2D g, final int w, final int h) {
        g.setFont(Fonts.ui().deriveFont(11f));
        var metrics = g.getFontMetrics();

        var attribution = main.attribution();
        // The attribution is re-wrapped only when its text or the panel width changes. Every other
        // paint reuses the stored lines.
        if (!attribution.equals(wrappedFor) || w != wrappedWidth) {
            wrappedFor = attribution;
            wrappedWidth = w;
            attributionLines.clear();

            // For example, a 600-pixel panel wraps at 300 pixels, and anything narrower than 400
            // wraps at 200.
            var max = Math.max(200, w / 2);
            var line = new StringBuilder();
            // A limit of -1 keeps empty pieces, so a double space gives an empty word. A single
            // word wider than the limit still takes a line of its own.
            for (var word : attribution.split(" ", -1)) {
                if (!line.isEmpty() && metrics.stringWidth(line + " " + word) > max) {
                    attributionLines.add(line.toString());
                    line = new StringBuilder();
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            // An empty attribution gives no lines, leaving only a 10-by-4-pixel box in the corner.
            if (!line.isEmpty()) {
                attributionLines.add(line.toString());
            }
        }

        var widest = 0;
        for (var line : attributionLines) {
            widest = Math.max(widest, metrics.stringWidth(line));
        }
        var lh = metrics.getHeight();
        var top = h - lh * attributionLines.size() - 4;

        g.setColor(new Color(255, 255, 255, 190));
        g.fillRect(w - widest - 10, top, widest + 10, h - top);
        g.setColor(Ui.Town);
        for (var i = 0; i < attributionLines.size(); i++) {
            // The text is inset 5 pixels inside the box, which reaches to the right edge of the
            // panel.
            g.drawString(attributionLines.get(i), w - widest - 5, top + metrics.getAscent() + 2 + i * lh);
        }
    }
}
