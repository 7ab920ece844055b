package org.renriria.nogaos.experimental.app.geography;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

import org.renriria.nogaos.api.gui.Fonts;
import org.jspecify.annotations.Nullable;

///
/// Draws a map made of polygons ([Place]) and decides which one the pointer is over.
/// Callers colour and label places with `mark`, `tint` and `label`, and listen for picks
/// and hovers.
///
/// The map can be zoomed with the wheel and panned by dragging.
public final class MapView extends JComponent {

    /// Colours.
    /// Pale flat tints with thin dark outlines so the frontier shows even between two regions
    /// that are given the same fill.
    private static final Color SEA = new Color(0xBF, 0xDD, 0xF2);
    private static final Color CONTEXT = new Color(0xE3, 0xE3, 0xDE);
    private static final Color CONTEXT_EDGE = new Color(0xB9, 0xB9, 0xB2);
    private static final Color EDGE = new Color(0x4A, 0x55, 0x60);
    private static final Color HOVER = new Color(255, 255, 255, 90);
    private static final Color LIT = new Color(0xFF, 0xC1, 0x07);
    private static final Color CITY = new Color(0x2B, 0x3A, 0x55);
    private static final Color LABEL_BACK = new Color(255, 255, 255, 215);
    private static final Color LABEL_TEXT = new Color(0x1E, 0x28, 0x3C);

    /// The default fills, handed out in turn to the places of a map that nothing has
    /// coloured.
    private static final Color[] LAND = {
        new Color(0xF6, 0xD9, 0xA8),
        new Color(0xC9, 0xE4, 0xB4),
        new Color(0xF4, 0xC2, 0xC2),
        new Color(0xD5, 0xC8, 0xEA),
        new Color(0xFB, 0xEE, 0xA6),
        new Color(0xB9, 0xE3, 0xDC),
        new Color(0xF7, 0xCF, 0xE0)
    };

    /// The space around the map, in pixels.
    private static final int MARGIN = 18;
    /// The largest zoom factor.
    private static final double MAX_ZOOM = 16;
    /// How much one zoom step (or one notch of the wheel) zooms.
    private static final double ZOOM_STEP = 1.35;
    /// How far the pointer has to move, in pixels, before a press becomes a drag.
    private static final int DRAG_THRESHOLD = 4;
    /// Radius of a city dot, and how near the pointer has to be to pick it up.
    private static final int CITY_RADIUS = 5;
    private static final int CITY_REACH = 12;
    /// The smallest side, in pixels, a region needs to be pointed at reliably
    /// (see [#askable]).
    private static final double ASKABLE_PIXELS = 9.0;
    /// The panel size [#askable] judges regions at, whatever the actual panel is.
    private static final double NOMINAL_WIDTH = 720;
    private static final double NOMINAL_HEIGHT = 470;
    /// Edges are split into steps of at most this many degrees so they follow the
    /// projection, but into no more than [#MAX_EDGE_STEPS] steps.
    private static final double EDGE_STEP_DEGREES = 2.0;
    private static final int MAX_EDGE_STEPS = 90;

    /// What the pointer reports to whatever is using the map.
    public interface Listener {
        /// Fires when the place under the pointer changes.
        void hovered(@Nullable Place place);

        void picked(@Nullable Place place);
    }

    private final Listener listener;
    /// The outline of every region,
    /// in the shape it is drawn and picked with, computed once when the map is shown.
    private final Map<Place, Path2D> shapes = new HashMap<>();
    /// The default fill of each place, assigned in order as the map is shown.
    private final Map<Place, Color> land = new HashMap<>();
    /// The fills set by [#mark] and [#tint].
    private final Map<Place, Color> fills = new HashMap<>();
    /// The ones wearing a tag.
    private final Set<Place> labelled = new HashSet<>();

    /// The places of the map given to [#show].
    private List<Place> places = List.of();

    /// The smallest box, in projected units, that holds every region.
    /// Drawing is a scale and an offset away from here,
    /// see [#transform].
    private Rectangle2D bounds = new Rectangle2D.Double(0, 0, 1, 1);

    /// How this map turns latitude and longitude into the flat plane the shapes are built
    /// in,
    /// chosen for the whole map and the same one every region uses (see `Projection`).
    private Projection projection = Projection.covering(0, 0, 1, 1);
    private String language = "en";
    private boolean citiesVisible;
    /// What the pointer is allowed to pick.
    private boolean regionsPickable = true;
    private boolean citiesPickable;
    private @Nullable Place hover;
    /// The place being asked about. Kept apart from `hover`, which follows the pointer.
    private @Nullable Place lit;

    /// The current view: how much larger than the whole map it is drawn,
    /// and the point on the map that sits at the centre of the panel.
    private double zoom = 1.0;
    private double centreX;
    private double centreY;

    public MapView(final Listener listener) {
        this.listener = listener;
        setOpaque(true);
        final var pointer = new Mouse();
        addMouseListener(pointer);
        addMouseMotionListener(pointer);
        addMouseWheelListener(pointer);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                repaint();
            }
        });
    }

    /// Switches to another map.
    /// Its outlines are computed once here (they are pure geometry, they do not depend on
    /// the size of the panel) and all marks are forgotten - the marks of the old map must
    /// not bleed into this one.
    public void show(final MapData map, final String language) {
        this.language = language;
        places = map.places();
        shapes.clear();
        projection = projectionOf(map);
        land.clear();
        for (final var place : places) {
            if (place.kind() != Place.Kind.CITY) {
                shapes.put(place, shapeOf(place, projection));
                // Default fills go round the palette in the order places are listed, context areas
                // included, so the 9th non-city place gets LAND[8 % 7], the second colour.
                land.put(place, LAND[land.size() % LAND.length]);
            }
        }
        // The box is built from regions only, so context areas may reach past it and be cut by the
        // margins.
        bounds = boundsOf(map, shapes);
        // Marks are cleared before fitting so nothing of the old map is painted in the new view.
        clearMarks();
        fit();
    }

    /// Removes every fill, tag, the lit place and the hover.
    /// The current view is left as it is.
    public void clearMarks() {
        fills.clear();
        labelled.clear();
        lit = null;
        hover = null;
        repaint();
    }

    /// Turns the city dots on or off.
    public void setCitiesVisible(final boolean visible) {
        citiesVisible = visible;
        repaint();
    }

    /// What the pointer is allowed to pick: regions, cities, or both.
    /// Cities can only be picked while they are visible.
    public void setPickable(final boolean regions, final boolean cities) {
        regionsPickable = regions;
        citiesPickable = cities;
    }

    /// Paints an area and writes its tag.
    /// To repaint an area without labelling it, use [#tint] instead.
    public void mark(final Place place, final Color colour) {
        fills.put(place, colour);
        labelled.add(place);
        repaint();
    }

    /// Repaints an area without writing its tag; `null` gives it back its default fill.
    public void tint(final Place place, final @Nullable Color colour) {
        if (colour == null) {
            fills.remove(place);
        } else {
            fills.put(place, colour);
        }
        repaint();
    }

    /// Puts the tag over the area, and takes it off again.
    public void label(final Place place, final boolean shown) {
        if (shown) {
            labelled.add(place);
        } else {
            labelled.remove(place);
        }
        repaint();
    }

    /// Highlights a place in its own colour.
    ///
    /// If the place is not in the current view, the whole map is shown again so that it can
    /// be seen.
    public void light(final @Nullable Place place) {
        lit = place;
        if (place != null && !isInView(place)) {
            fit();
        }
        repaint();
    }

    /// Zooms by a factor, kept between 1 and [#MAX_ZOOM].
    /// Back at 1 the map is centred again.
    public void zoomBy(final double factor) {
        // Example: at zoom 1.2, zooming out gives 1.2 / 1.35 ≈ 0.89, which is clamped to 1, and
        // the map is centred again.
        zoom = Math.max(1.0, Math.min(MAX_ZOOM, zoom * factor));
        if (zoom == 1.0) {
            centreX = bounds.getCenterX();
            centreY = bounds.getCenterY();
        }
        repaint();
    }

    public void zoomIn() {
        zoomBy(ZOOM_STEP);
    }

    public void zoomOut() {
        zoomBy(1 / ZOOM_STEP);
    }

    /// Goes back to the whole of the map.
    public void fit() {
        zoom = 1.0;
        centreX = bounds.getCenterX();
        centreY = bounds.getCenterY();
        repaint();
    }

    /// The regions of a map that are big enough to be pointed at reliably,
    /// judged with the map fitted into [#NOMINAL_WIDTH] by [#NOMINAL_HEIGHT] pixels.
    public static List<Place> askable(final MapData map) {
        final var projection = projectionOf(map);
        final var shapes = new HashMap<Place, Path2D>();
        for (final var place : map.places()) {
            if (place.kind() != Place.Kind.CITY) {
                shapes.put(place, shapeOf(place, projection));
            }
        }
        final var bounds = boundsOf(map, shapes);
        // Pixels per projected unit when fitted into the nominal panel. Example: bounds 2 by 1
        // give min(360, 470) = 360, so a region box 0.03 wide counts 10.8 px and is askable.
        final var scale = Math.min(NOMINAL_WIDTH / bounds.getWidth(), NOMINAL_HEIGHT / bounds.getHeight());
        final var askable = new ArrayList<Place>();
        for (final var place : map.regions()) {
            final var box = shape(shapes, place).getBounds2D();
            if (Math.min(box.getWidth(), box.getHeight()) * scale >= ASKABLE_PIXELS) {
                askable.add(place);
            }
        }
        return askable;
    }

    private static Path2D shape(final Map<Place, Path2D> shapes, final Place place) {
        // Throws for a city or for a place not shown on this map, since neither has a shape here.
        return Objects.requireNonNull(shapes.get(place), "a place that is not on this map");
    }

    /// The projection for the whole map, chosen from the longitudes and latitudes its
    /// regions cover.
    private static Projection projectionOf(final MapData map) {
        // The box starts inverted so the first point sets all four sides; if there is no point at
        // all, west stays above east.
        var west = 180.0;
        var east = -180.0;
        var south = 90.0;
        var north = -90.0;
        for (final var place : map.regions()) {
            for (final var outline : place.outlines()) {
                for (final var point : outline) {
                    west = Math.min(west, point[0]);
                    east = Math.max(east, point[0]);
                    south = Math.min(south, point[1]);
                    north = Math.max(north, point[1]);
                }
            }
        }
        return west > east
            ? Projection.covering(0, 0, 1, 1)
            : Projection.covering(west, south, east, north);
    }

    /// Projects the outlines of a place, splitting long edges so they follow the projection.
    private static Path2D shapeOf(final Place place, final Projection projection) {
        // Every ring goes into one path, so a place with several rings is filled and picked as one
        // shape.
        final var path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        for (final var outline : place.outlines()) {
            // Each ring needs at least one point; an empty ring throws here.
            final var first = projection.project(outline[0][0], outline[0][1]);
            path.moveTo(first[0], first[1]);
            for (int i = 1; i < outline.length; i++) {
                final var from = outline[i - 1];
                final var to = outline[i];
                // Example: an edge of 5° of longitude and 1° of latitude gets ceil(5 / 2) = 3
                // steps; a 300° edge would get 150, capped at 90.
                final var steps = (int) Math.min(MAX_EDGE_STEPS, Math.ceil(Math.max(
                    Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1])) / EDGE_STEP_DEGREES));
                // A zero-length edge gives 0 steps, but still gets one lineTo to its end point.
                for (int step = 1; step <= Math.max(1, steps); step++) {
                    final var t = (double) step / Math.max(1, steps);
                    final var point = projection.project(
                        from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t);
                    path.lineTo(point[0], point[1]);
                }
            }
            path.closePath();
        }
        return path;
    }

    private static Rectangle2D boundsOf(final MapData map, final Map<Place, Path2D> shapes) {
        @Nullable Rectangle2D all = null;
        for (final var place : map.regions()) {
            final var box = shape(shapes, place).getBounds2D();
            all = all == null ? box : all.createUnion(box);
        }
        return all == null ? new Rectangle2D.Double(0, 0, 1, 1) : all;
    }

    /// From map units to pixels. It always fills the smaller of the two sides, so that the
    /// whole map is on the panel on one axis and the other gets the margins.
    /// On top of the fitted view it applies the current zoom and pan: those live in the
    /// map's own units, so they stand still while the panel is resized.
    private AffineTransform transform() {
        // Pixels per map unit when the whole map fits, never below 1. Example: a 756 × 506 panel
        // and bounds 2 by 1 give min(360, 235) = 235.
        final var room = Math.max(1.0, Math.min((getWidth() - 2.0 * MARGIN) / bounds.getWidth(),
            (getHeight() - 2.0 * MARGIN) / bounds.getHeight()));
        final var scale = room * zoom;
        final var at = new AffineTransform();
        // Applied in reverse order: the centre point is moved to the origin, scaled, then put in
        // the middle of the panel.
        at.translate(getWidth() / 2.0, getHeight() / 2.0);
        at.scale(scale, scale);
        at.translate(-centreX, -centreY);
        return at;
    }

    private Point2D onScreen(final AffineTransform at, final Place city) {
        final var point = projection.project(city.lon(), city.lat());
        return at.transform(new Point2D.Double(point[0], point[1]), null);
    }

    /// Whether a place is on the panel: for a city its dot, for a region the centre of its
    /// box.
    private boolean isInView(final Place place) {
        final var at = transform();
        if (place.kind() == Place.Kind.CITY) {
            final var point = onScreen(at, place);
            // getBounds() is in the parent's coordinates, so the point, which is in this
            // component's coordinates, is shifted by the component's position.
            return getBounds().contains(point.getX() + getX(), point.getY() + getY());
        }
        final var box = at.createTransformedShape(shape(shapes, place)).getBounds2D();
        return new Rectangle2D.Double(0, 0, getWidth(), getHeight()).contains(box.getCenterX(), box.getCenterY());
    }

    /// The pickable place under a point of the panel.
    /// The dots first: the dots are drawn over the regions,
    /// and where a city sits on the frontier between two of them, the point belongs to the
    /// dot.
    private @Nullable Place placeAt(final int x, final int y) {
        final var at = transform();
        if (citiesVisible && citiesPickable) {
            @Nullable Place nearest = null;
            // Only dots within CITY_REACH pixels count; with `<=`, a later city at the same
            // distance wins the tie.
            double best = CITY_REACH;
            for (final var place : places) {
                if (place.kind() == Place.Kind.CITY) {
                    final var distance = onScreen(at, place).distance(x, y);
                    if (distance <= best) {
                        best = distance;
                        nearest = place;
                    }
                }
            }
            // Without a dot in reach, fall back to the regions if they can be picked.
            if (nearest != null || !regionsPickable) {
                return nearest;
            }
        }
        if (!regionsPickable) {
            return null;
        }
        Point2D onMap;
        try {
            onMap = at.inverseTransform(new Point2D.Double(x, y), null);
        } catch (final NoninvertibleTransformException e) {
            return null;
        }
        // Context areas are never picked; where regions overlap, the last one in list order, which
        // is painted on top, wins.
        for (final var place : places.reversed()) {
            if (place.kind() == Place.Kind.REGION && shape(shapes, place).contains(onMap)) {
                return place;
            }
        }
        return null;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // A copy, so the rendering hints set below never reach the caller's Graphics; it is
        // disposed even if painting throws.
        final var g2 = (Graphics2D) g.create();
        try {
            g2.setColor(SEA);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            final var at = transform();
            paintLand(g2, at);
            if (citiesVisible) {
                paintCities(g2, at);
            }
            paintLabels(g2, at);
        } finally {
            g2.dispose();
        }
    }

    private void paintLand(final Graphics2D g, final AffineTransform at) {
        final var layer = (Graphics2D) g.create();
        try {
            layer.transform(at);
            // A hairline that stays one pixel however far the map is zoomed.
            final var hairline = (float) (1.0 / at.getScaleX());
            layer.setStroke(new BasicStroke(hairline));
            for (final var place : places) {
                if (place.kind() == Place.Kind.CITY) {
                    continue;
                }
                final var shape = shape(shapes, place);
                final var context = place.kind() == Place.Kind.CONTEXT;
                final @Nullable Color marked = fills.get(place);
                // Context areas always keep their own grey, even if a fill was set for them.
                layer.setColor(context
                    ? CONTEXT
                    : marked != null ? marked : land.getOrDefault(place, CONTEXT));
                layer.fill(shape);
                if (place.equals(hover) && !context) {
                    layer.setColor(HOVER);
                    layer.fill(shape);
                }
                layer.setColor(context ? CONTEXT_EDGE : EDGE);
                layer.draw(shape);
                // An inset gets a frame around it.
                if (place.inset()) {
                    final var box = shape.getBounds2D();
                    // Example: a box 40 by 10 units gets a 3.2-unit gap on every side.
                    final var pad = Math.max(box.getWidth(), box.getHeight()) * 0.08;
                    layer.setColor(EDGE);
                    layer.draw(new Rectangle2D.Double(
                        box.getX() - pad, box.getY() - pad, box.getWidth() + 2 * pad, box.getHeight() + 2 * pad));
                }
            }
            // The lit region is drawn last, over everything, with a thicker outline.
            final @Nullable Place asked = lit;
            // A lit city is not drawn here; paintCities draws it.
            if (asked != null && asked.kind() != Place.Kind.CITY) {
                layer.setColor(LIT);
                layer.fill(shape(shapes, asked));
                layer.setColor(EDGE);
                layer.setStroke(new BasicStroke(hairline * 2.5f));
                layer.draw(shape(shapes, asked));
            }
        } finally {
            layer.dispose();
        }
    }

    private void paintCities(final Graphics2D g, final AffineTransform at) {
        for (final var place : places) {
            if (place.kind() != Place.Kind.CITY) {
                continue;
            }
            final var point = onScreen(at, place);
            final var big = place.equals(hover) || place.equals(lit);
            final var r = big ? CITY_RADIUS + 2 : CITY_RADIUS;
            final @Nullable Color marked = fills.get(place);
            g.setColor(Color.WHITE);
            // A white disc one pixel wider on each side, drawn first, rings the dot.
            g.fillOval((int) point.getX() - r - 1, (int) point.getY() - r - 1, 2 * r + 2, 2 * r + 2);
            // The lit colour wins over a mark, which wins over the default dot colour.
            g.setColor(place.equals(lit) ? LIT : marked != null ? marked : CITY);
            g.fillOval((int) point.getX() - r, (int) point.getY() - r, 2 * r, 2 * r);
        }
    }

    private void paintLabels(final Graphics2D g, final AffineTransform at) {
        g.setFont(Fonts.ui());
        final var metrics = g.getFontMetrics();
        for (final var place : places) {
            if (!labelled.contains(place)) {
                continue;
            }
            final var name = place.name(language);
            final var width = metrics.stringWidth(name);
            final double x;
            final double y;
            if (place.kind() == Place.Kind.CITY) {
                final var point = onScreen(at, place);
                x = point.getX() + CITY_RADIUS + 5;
                // y is the top of the tag; the baseline is set when the text is drawn.
                y = point.getY() - metrics.getHeight() / 2.0;
            } else {
                // Centred on the largest outline of the place as it is on screen now.
                final var box = at.createTransformedShape(largestOutline(place)).getBounds2D();
                x = box.getCenterX() - width / 2.0;
                y = box.getCenterY() - metrics.getHeight() / 2.0;
            }
            g.setColor(LABEL_BACK);
            g.fillRoundRect((int) x - 4, (int) y - 1, width + 8, metrics.getHeight() + 2, 8, 8);
            g.setColor(LABEL_TEXT);
            g.drawString(name, (int) x, (int) y + metrics.getAscent());
        }
    }

    /// The largest of the rings, by its area in degrees, as a shape of its own.
    private Path2D largestOutline(final Place place) {
        // The place needs at least one ring. The sum is twice the signed area, so its absolute
        // value is compared, which ignores which way the ring runs.
        var largest = place.outlines().get(0);
        var largestArea = -1.0;
        for (final var outline : place.outlines()) {
            var area = 0.0;
            for (int i = 0; i < outline.length; i++) {
                final var a = outline[i];
                final var b = outline[(i + 1) % outline.length];
                area += a[0] * b[1] - b[0] * a[1];
            }
            if (Math.abs(area) > largestArea) {
                largestArea = Math.abs(area);
                largest = outline;
            }
        }
        // A single-ring copy of the place is made so shapeOf can project it; this happens on every
        // paint.
        return shapeOf(new Place(place.names(), place.kind(), List.<double[][]>of(largest), 0, 0, false), projection);
    }

    private final class Mouse extends MouseAdapter {

        private int pressX;
        private int pressY;
        private double pressCentreX;
        private double pressCentreY;
        private boolean dragging;

        @Override
        public void mousePressed(final MouseEvent e) {
            pressX = e.getX();
            pressY = e.getY();
            // The centre at the press is kept so each drag event moves the map from there and
            // errors do not add up.
            pressCentreX = centreX;
            pressCentreY = centreY;
            dragging = false;
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
            final var dx = e.getX() - pressX;
            final var dy = e.getY() - pressY;
            // The distance is |dx| + |dy|. Example: moving 2 right and 1 down sums to 3, still a
            // click.
            if (!dragging && Math.abs(dx) + Math.abs(dy) < DRAG_THRESHOLD) {
                return;
            }
            dragging = true;
            // Pixels per map unit, so a pixel of drag moves the centre by 1 / scale units.
            final var scale = transform().getScaleX();
            centreX = pressCentreX - dx / scale;
            centreY = pressCentreY - dy / scale;
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            repaint();
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            setCursor(Cursor.getDefaultCursor());
            // A drag moves the map, it does not pick anything.
            if (!dragging && e.getButton() == MouseEvent.BUTTON1) {
                listener.picked(placeAt(e.getX(), e.getY()));
            }
            dragging = false;
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
            final var now = placeAt(e.getX(), e.getY());
            if (!Objects.equals(now, hover)) {
                hover = now;
                listener.hovered(now);
                repaint();
            }
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            if (hover != null) {
                hover = null;
                listener.hovered(null);
                repaint();
            }
        }

        @Override
        public void mouseWheelMoved(final MouseWheelEvent e) {
            // The place under the pointer must not slide away: zoom around it.
            final var before = transform();
            final Point2D anchor;
            try {
                anchor = before.inverseTransform(new Point2D.Double(e.getX(), e.getY()), null);
            } catch (final NoninvertibleTransformException ex) {
                return;
            }
            zoomBy(e.getWheelRotation() < 0 ? ZOOM_STEP : 1 / ZOOM_STEP);
            // At zoom 1 zoomBy has already centred the map, which must not be undone here.
            if (zoom > 1.0) {
                final var scale = transform().getScaleX();
                // Puts the centre where the anchor returns under the pointer. Example: pointer 100
                // px right of the middle at scale 200 puts the anchor 0.5 units right of the
                // centre.
                centreX = anchor.getX() - (e.getX() - getWidth() / 2.0) / scale;
                centreY = anchor.getY() - (e.getY() - getHeight() / 2.0) / scale;
            }
            repaint();
        }
    }
}
