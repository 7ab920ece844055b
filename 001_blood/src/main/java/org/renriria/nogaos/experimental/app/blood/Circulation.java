/*
 * Blood cells move round closed routes, each route a list of points turned into fractions of its
 * length, so a cell's place is a single number in [0, 1). The constructor spreads CELLS_PER_ROUTE
 * cells evenly along every route, and advance moves every cell forward by the same fraction,
 * wrapping past 1. Route turns such a fraction into a drawing position, an oxygen level, artery or
 * lungs flags, and turns a location back into a fraction through nearest. The beat counter is kept
 * apart from movement: beat only counts and never moves a cell.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Blood circulating the body: cells moving along routes of points.
 */
public final class Circulation {

    /**
     * The constructor spaces these cells evenly round each route.
     */
    public static final int CELLS_PER_ROUTE = 7;

    /** How far round its route a beat moves a cell. */
    public static final double BEAT_STEP = 0.05;

    /**
     * Copied, so later changes to the caller's list do not reach the circulation.
     */
    private final List<Route> routes;

    /**
     * Grouped by route in route order; advance changes each cell's position in place.
     */
    private final List<Cell> cells = new ArrayList<>();

    private int beats;

    /**
     * Every cell starts at (i + 0.5) / 7, so 0.071, 0.214, …, 0.929, and the gap from the last
     * cell across the wrap to the first is also 1/7.
     */
    public Circulation(final List<Route> routes) {
        this.routes = List.copyOf(routes);
        for (Route route : this.routes) {
            for (int i = 0; i < CELLS_PER_ROUTE; i++) {
                cells.add(new Cell(route, (i + 0.5) / CELLS_PER_ROUTE));
            }
        }
    }

    /** The standard three routes. */
    public static Circulation standard() {
        // Each route ends on its first point so it closes. The five indices must rise strictly and
        // stay below the point count, which Route's constructor checks.
        return new Circulation(List.of(
                new Route(List.of(p(384, 182), p(366, 168), p(350, 140), p(330, 118), p(328, 150), p(348, 160),
                                p(372, 176), p(394, 190), p(404, 170), p(404, 80), p(398, 52), p(380, 26), p(362, 52),
                                p(356, 80), p(358, 150), p(384, 182)),
                        2, 5, 7, 10, 12),
                new Route(List.of(p(398, 182), p(412, 160), p(420, 130), p(436, 112), p(442, 146), p(424, 160),
                                p(404, 176), p(396, 196), p(416, 214), p(426, 250), p(426, 320), p(424, 340), p(406, 340),
                                p(404, 320), p(404, 252), p(396, 230), p(390, 204), p(398, 182)),
                        2, 5, 7, 10, 13),
                new Route(List.of(p(390, 208), p(366, 196), p(344, 184), p(328, 180), p(330, 200), p(346, 202),
                                p(368, 206), p(386, 200), p(360, 222), p(346, 248), p(346, 316), p(344, 340), p(360, 340),
                                p(362, 316), p(362, 252), p(376, 226), p(390, 208)),
                        2, 5, 7, 10, 13)));
    }

    public List<Route> routes() {
        return routes;
    }

    public List<Cell> cells() {
        return cells;
    }

    public int beats() {
        return beats;
    }

    public void beat() {
        beats++;
    }

    /**
     * The % 1 wraps the position, so 0.98 + 0.05 becomes 0.03. A negative step can leave a
     * position negative, which the Route queries fold back into [0, 1).
     */
    public void advance(final double step) {
        for (Cell cell : cells) {
            cell.at = (cell.at + step) % 1;
        }
    }

    private static Point2D p(final double x, final double y) {
        return new Point2D.Double(x, y);
    }

    public static final class Cell {

        private final Route route;

        /**
         * Fraction of the route's length travelled from its first point.
         */
        private double at;

        private Cell(final Route route, final double at) {
            this.route = route;
            this.at = at;
        }

        public Route route() {
            return route;
        }

        public double at() {
            return at;
        }

    }

    /**
     * One way round the body, given as points with marks along it: where
     * blood takes up oxygen, where it passes the heart and where it gives
     * the oxygen up again.
     */
    public static final class Route {

        private final List<Point2D> points;

        // cumulative proportion at each point
        private final double[] marks;

        /**
         * Indices into points that mark the stretches of the route; the constructor requires
         * lungsFrom < lungsTo < heart < bodyFrom < bodyTo.
         */
        private final int lungsFrom;
        private final int lungsTo;
        private final int heart;
        private final int bodyFrom;
        private final int bodyTo;

        public Route(final List<Point2D> points, final int lungsFrom, final int lungsTo, final int heart,
                final int bodyFrom, final int bodyTo) {
            // Needs at least two points so there is a segment, and needs the marks in order. The
            // standard first route has 16 points with bodyTo = 12, so it passes.
            if (points.size() < 2 || !(lungsFrom < lungsTo && lungsTo < heart && heart < bodyFrom && bodyFrom < bodyTo
                    && bodyTo < points.size())) {
                throw new IllegalArgumentException("A route goes heart, lungs, heart, body, heart");
            }
            this.points = List.copyOf(points);
            this.lungsFrom = lungsFrom;
            this.lungsTo = lungsTo;
            this.heart = heart;
            this.bodyFrom = bodyFrom;
            this.bodyTo = bodyTo;

            // marks[0] stays 0 and each later entry holds the running distance; dividing by the
            // total makes the last entry 1.
            marks = new double[points.size()];
            double length = 0;
            for (int i = 1; i < points.size(); i++) {
                length += points.get(i).distance(points.get(i - 1));
                marks[i] = length;
            }
            for (int i = 0; i < marks.length; i++) {
                marks[i] /= length;
            }
        }

        public List<Point2D> points() {
            return points;
        }

        public double mark(final int index) {
            return marks[index];
        }

        public Point2D position(final double at) {
            // Folds any value into [0, 1): -0.25 becomes 0.75 and 1.3 becomes 0.3.
            final double t = ((at % 1) + 1) % 1;
            // Finds the first segment whose end mark reaches t and interpolates along it. Between
            // marks 0.4 and 0.6, t = 0.45 gives f = 0.25. A repeated point has zero span and takes
            // f = 0.
            for (int i = 1; i < marks.length; i++) {
                if (t <= marks[i]) {
                    final double span = marks[i] - marks[i - 1];
                    final double f = span <= 0 ? 0 : (t - marks[i - 1]) / span;
                    final Point2D a = points.get(i - 1);
                    final Point2D b = points.get(i);
                    return new Point2D.Double(a.getX() + (b.getX() - a.getX()) * f,
                            a.getY() + (b.getY() - a.getY()) * f);
                }
            }
            // Reached only when t lies beyond every mark, for example when rounding leaves the
            // last mark a little under 1.
            return points.get(points.size() - 1);
        }

        /** How much oxygen the blood carries at a point: fills in the lungs, empties in the body. */
        public double oxygen(final double at) {
            // Oxygen is 0 before the lungs and rises linearly through them. It stays at 1 until
            // the body stretch, then falls back to 0. With lungs marks 0.2 and 0.3, t = 0.25 gives
            // 0.5.
            final double t = ((at % 1) + 1) % 1;
            if (t < marks[lungsFrom]) {
                return 0;
            }
            if (t < marks[lungsTo]) {
                return (t - marks[lungsFrom]) / (marks[lungsTo] - marks[lungsFrom]);
            }
            if (t < marks[bodyFrom]) {
                return 1;
            }
            if (t < marks[bodyTo]) {
                return 1 - (t - marks[bodyFrom]) / (marks[bodyTo] - marks[bodyFrom]);
            }
            return 0;
        }

        /** Before halfway through the lungs, and from the heart to halfway through the body, the blood is in an artery. */
        public boolean inArtery(final double at) {
            final double t = ((at % 1) + 1) % 1;
            // The midpoints split each stretch. The blood counts as arterial up to the middle of
            // the lungs and again from the heart to the middle of the body, and as venous
            // elsewhere.
            final double lungs = (marks[lungsFrom] + marks[lungsTo]) / 2;
            final double body = (marks[bodyFrom] + marks[bodyTo]) / 2;
            return t < lungs || (t >= marks[heart] && t < body);
        }

        /** True only while the cell is in the lungs. */
        public boolean inLungs(final double at) {
            final double t = ((at % 1) + 1) % 1;
            // Both ends are inclusive, unlike the strict bounds in oxygen.
            return t >= marks[lungsFrom] && t <= marks[lungsTo];
        }

        /**
         * Where along the route a location is, by its nearest point on any
         * part of it. Null if nowhere on it lies within the reach.
         */
        public @Nullable Double nearest(final double x, final double y, final double reach) {
            // Starting best at reach means only segments within reach can set found.
            double best = reach;
            @Nullable Double found = null;
            for (int i = 1; i < points.size(); i++) {
                final Point2D a = points.get(i - 1);
                final Point2D b = points.get(i);
                final double dx = b.getX() - a.getX();
                final double dy = b.getY() - a.getY();
                final double length2 = dx * dx + dy * dy;
                // Projects the location onto the segment and clamps f to [0, 1] so the nearest
                // point stays on the segment; a zero-length segment uses its start.
                final double f = length2 == 0 ? 0
                        : Math.max(0,
                                Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / length2));
                final double distance = Point2D.distance(x, y, a.getX() + dx * f, a.getY() + dy * f);
                // With <=, a later segment wins ties. At the closing point, the last segment (f =
                // 1, mark 1) beats the first (f = 0, mark 0), so the result is 1.0.
                if (distance <= best) {
                    best = distance;
                    found = marks[i - 1] + (marks[i] - marks[i - 1]) * f;
                }
            }
            return found;
        }

    }

}
