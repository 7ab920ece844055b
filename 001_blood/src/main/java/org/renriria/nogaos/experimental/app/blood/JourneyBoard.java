/*
 * Animates a beating heart, coloured vessels and moving cells over an outline of a body, and
 * answers presses with cards. A beat, from the button, space, enter or a press on the heart, tells
 * the Circulation to beat, owes it BEAT_STEP of time in remaining and starts a squeeze. The Swing
 * timer then plays out part of remaining each frame and stops once nothing is owed and the squeeze
 * is over. leave() stops the timer and advances everything still owed at once.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * The journey, with the machine in it instead of a still of it: the blood moves, the lungs take the
 * red away and give it back. Press a vessel, the lungs or the heart and the side tells which.
 */
public final class JourneyBoard extends Board {

    private static final Messages messages = Messages.of(JourneyBoard.class);

    /** About thirty frames per second. */
    private static final int FRAME_MS = 33;
    /** How long a squeeze lasts, in wall-clock nanoseconds. */
    private static final long SQUEEZE_NANOS = 320_000_000L;
    /** The beat count at which the "feel" card is shown instead of the heart one. */
    private static final int FEEL_YOURS_AFTER = 12;

    private static final double HEART_X = 392, HEART_Y = 190, HEART_SIZE = 54;

    private static final Color SKIN = new Color(0xeee0d8);
    private static final Color SKIN_EDGE = new Color(0xc9b0a4);
    private static final Color LABEL_LINE = new Color(0x908078);

    private final Circulation circulation = Circulation.standard();

    private final Timer timer = new Timer(FRAME_MS, _ -> tick());
    private final List<JComponent> controls;
    private final Font labelFont = Fonts.ui().deriveFont(20f);
    private final Font countFont = Fonts.uiBold().deriveFont(22f);

    /** Circulation time owed by the beats and not yet advanced. */
    private double remaining;

    private long squeezeStartNanos;
    /**
     * Set by beat and recomputed each tick from elapsed time; paintPicture reads it to decide
     * whether to shrink the heart.
     */
    private boolean squeezing;

    public JourneyBoard() {
        this.controls = List.of(button(messages.t("journey.beat"), this::beat));
        setCard(
                messages.t("journey.intro.title"),
                messages.t("journey.intro.text"));
    }

    @Override
    public List<JComponent> controls() {
        return controls;
    }

    @Override
    public void leave() {
        this.timer.stop();

        // Whatever the beats still owe is added at once, so leaving mid-glide puts the cells where
        // they would have come to rest.
        this.circulation.advance(this.remaining);
        this.remaining = 0;
        this.squeezing = false;
    }

    public Circulation circulation() {
        return circulation;
    }

    /** One beat: the blood is sent on and the heart squeezes. */
    public void beat() {
        this.circulation.beat();
        // The move is deferred: beat only records owed time, and tick plays it out over later
        // frames.
        this.remaining += Circulation.BEAT_STEP;
        this.squeezeStartNanos = System.nanoTime();
        this.squeezing = true;
        // A beat during a running glide only adds to remaining and restarts the squeeze; the timer
        // is started only if it had stopped.
        if (!this.timer.isRunning()) {
            this.timer.start();
        }

        // Uses ==, so the feel card shows only on exactly the twelfth beat; every other beat shows
        // the heart card.
        card(this.circulation.beats() == FEEL_YOURS_AFTER ? "feel" : "heart");
        repaintPicture();
    }

    private void tick() {
        // Twenty-two percent of what is left each frame. The floor is what brings it to rest before
        // the tail runs out.
        if (this.remaining > 0) {
            // With remaining 1.0 the first frame moves 0.22 and the next 0.1716; once remaining
            // times 0.22 falls under 0.003 each step is 0.003, and the last step is whatever is
            // left, so remaining reaches zero.
            double move = Math.min(this.remaining, Math.max(0.003, this.remaining * 0.22));
            this.circulation.advance(move);
            this.remaining -= move;
        }

        // Elapsed wall-clock time, not frame count, ends the squeeze, so it lasts 320 ms however
        // late the frames come.
        this.squeezing = System.nanoTime() - this.squeezeStartNanos < SQUEEZE_NANOS;

        // The timer stops only once nothing is moving and the squeeze is over.
        if (this.remaining <= 0 && !this.squeezing) {
            this.remaining = 0;
            this.timer.stop();
        }
        repaintPicture();
    }

    /** Only this picture moves, so only this picture is repainted. */
    private void repaintPicture() {
        // Covers the whole picture area, since cells, vessels, heart and beat count can all change
        // in one frame.
        repaintBoard(new Rectangle2D.Double(0, 0, WIDTH, PICTURE_HEIGHT));
    }

    private void card(final String what) {
        setCard(messages.t("journey." + what + ".title"), messages.t("journey." + what + ".text"));
    }

    @Override
    protected void typed(final char key) {
        if (key == ' ' || key == '\n') {
            beat();
        }
    }

    @Override
    protected void pressed(final Point2D p) {
        double x = p.getX(), y = p.getY();

        // The heart is hit within 0.6 of its drawn size, 32.4 pixels from its centre, and a hit
        // there beats instead of showing a card.
        if (Point2D.distance(x, y, HEART_X, HEART_Y) <= HEART_SIZE * 0.6) {
            beat();
            return;
        }

        // The first route with a point within 8 pixels wins, so route order decides overlaps. On
        // it, lungs come first, any oxygen strictly between 0 and 1 counts as body, and only fully
        // red or fully dark stretches are named artery or vein.
        for (Circulation.Route route : this.circulation.routes()) {
            @Nullable Double at = route.nearest(x, y, 8);
            if (at != null) {
                if (route.inLungs(at)) {
                    card("lungs");
                } else if (route.oxygen(at) > 0 && route.oxygen(at) < 1) {
                    card("body");
                } else {
                    card(route.inArtery(at) ? "artery" : "vein");
                }
                return;
            }
        }

        // Presses off every vessel fall back to the lung and body shapes; lungs are checked first
        // because they lie inside the body rectangle, and a press on neither leaves the card as it
        // was.
        if (inLungs(x, y)) {
            card("lungs");
        } else if (inBody(x, y)) {
            card("body");
        }
    }

    private static boolean inLungs(final double x, final double y) {
        // Two lung ellipses, centred 42 pixels either side of x 380.
        return inEllipse(x, y, 338, 146, 32, 66) || inEllipse(x, y, 422, 146, 32, 66);
    }

    private static boolean inBody(final double x, final double y) {
        // A round head and one rectangle around torso and limbs: a rough hit area, not the drawn
        // outline.
        return Point2D.distance(x, y, 380, 40) <= 32
                || (x >= 266 && x <= 494 && y >= 60 && y <= 348);
    }

    private static boolean inEllipse(
            final double x,
            final double y,
            final double cx,
            final double cy,
            final double rx,
            final double ry) {
        // Scales the point into a unit circle: (370, 146) against the left lung gives dx 1 and dy
        // 0, just inside.
        double dx = (x - cx) / rx, dy = (y - cy) / ry;
        return dx * dx + dy * dy <= 1;
    }

    @Override
    protected void paintPicture(final Graphics2D g) {
        paintBody(g);
        Picture.LUNGS.paint(g, 380, 140, 150);
        paintVessels(g);

        for (Circulation.Cell cell : this.circulation.cells()) {
            Point2D at = cell.route().position(cell.at());
            // The colour follows the oxygen at the cell's place on its route, from dark red at 0
            // to red at 1; the outline is that colour pulled 35 percent toward black.
            Color color = Picture.mix(Picture.DARK_RED, Picture.RED, cell.route().oxygen(cell.at()));
            g.setColor(color);
            g.fill(new Ellipse2D.Double(at.getX() - 6, at.getY() - 6, 12, 12));

            g.setColor(Picture.mix(color, Color.BLACK, 0.35));
            g.setStroke(new BasicStroke(1.5f));
            g.draw(new Ellipse2D.Double(at.getX() - 6, at.getY() - 6, 12, 12));
        }

        // While squeezing, the heart shrinks and grows back along half a sine wave.
        double squeeze = this.squeezing
                ? 1 - 0.14
                        * Math.sin(Math.PI * Math.min(
                                1,
                                (System.nanoTime() - this.squeezeStartNanos) / (double) SQUEEZE_NANOS))
                : 1;
        // Drawing on a copy keeps the translate and scale off g, so the labels painted after it
        // stay in board coordinates.
        Graphics2D heart = (Graphics2D) g.create();
        try {
            heart.translate(HEART_X, HEART_Y);
            // Maps each 100 units of the heart picture onto 54 pixels; the squeeze factor runs
            // from 1 down to 0.86 at mid-squeeze and back.
            heart.scale(HEART_SIZE / 100, HEART_SIZE / 100);
            heart.setStroke(new BasicStroke(4f));
            Picture.heart(heart, squeeze);
        } finally {
            heart.dispose();
        }

        paintLabels(g);
    }

    private static void paintBody(final Graphics2D g) {
        List<Shape> parts = List.of(
                new Ellipse2D.Double(350, 8, 60, 62),
                new RoundRectangle2D.Double(368, 60, 24, 28, 8, 8),
                new RoundRectangle2D.Double(266, 90, 32, 148, 28, 28),
                new RoundRectangle2D.Double(462, 90, 32, 148, 28, 28),
                new RoundRectangle2D.Double(318, 236, 56, 112, 28, 28),
                new RoundRectangle2D.Double(386, 236, 56, 112, 28, 28),
                new RoundRectangle2D.Double(296, 80, 168, 172, 56, 56));

        // Every outline is drawn before any fill, so the fills cover the inner half of each stroke
        // and the lines where parts overlap, leaving one outline around the whole figure.
        g.setStroke(new BasicStroke(3f));
        for (Shape part : parts) {
            g.setColor(SKIN_EDGE);
            g.draw(part);
        }
        g.setColor(SKIN);
        for (Shape part : parts) {
            g.fill(part);
        }
    }

    private void paintVessels(final Graphics2D g) {
        g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Circulation.Route route : this.circulation.routes()) {
            List<Point2D> points = route.points();
            for (int i = 1; i < points.size(); i++) {
                // Each straight segment takes its colour from the oxygen at the mean of its two
                // end marks, so the colour changes step by step along a route.
                double middle = (route.mark(i - 1) + route.mark(i)) / 2;
                g.setColor(Picture.mix(Picture.DARK_RED, Picture.RED, route.oxygen(middle)));
                g.draw(new Line2D.Double(points.get(i - 1), points.get(i)));
            }
        }
    }

    private void paintLabels(final Graphics2D g) {
        g.setFont(this.labelFont);
        g.setStroke(new BasicStroke(1.5f));

        label(g, messages.t("journey.label.lungs"), 250, 130, 312, 130, false);
        label(g, messages.t("journey.label.heart"), 512, 190, 416, 190, true);

        g.setFont(this.countFont);
        g.setColor(INK);
        g.drawString(messages.t("journey.beats", this.circulation.beats()), 24, 36);

        g.setFont(this.labelFont);
        legend(g, Picture.RED, messages.t("journey.legend.oxygen"), 290);
        legend(g, Picture.DARK_RED, messages.t("journey.legend.no_oxygen"), 322);
    }

    private static void label(
            final Graphics2D g,
            final String text,
            final double textX,
            final double textY,
            final double toX,
            final double toY,
            final boolean textOnRight) {
        g.setColor(LABEL_LINE);
        int width = g.getFontMetrics().stringWidth(text);
        // The leader line starts 6 pixels off the text, on the side facing its target.
        double lineStart = textOnRight ? textX - 6 : textX + 6;
        g.draw(new Line2D.Double(lineStart, textY, toX, toY));

        g.setColor(INK);
        // Right-side text starts at textX; left-side text ends at textX, so it is shifted left by
        // its width.
        float x = (float) (textOnRight ? textX : textX - width);
        // Adding half the ascent, less 2, puts the middle of the text roughly on textY; legend
        // places its text the same way.
        g.drawString(text, x, (float) (textY + g.getFontMetrics().getAscent() / 2.0 - 2));
    }

    private static void legend(
            final Graphics2D g,
            final Color color,
            final String text,
            final double y) {
        g.setColor(color);
        // A 16-pixel swatch centred on y, with its text 10 pixels to the right.
        g.fill(new Ellipse2D.Double(548, y - 8, 16, 16));
        g.setColor(INK);
        g.drawString(text, 574, (float) (y + g.getFontMetrics().getAscent() / 2.0 - 2));
    }

}
