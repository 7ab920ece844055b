package org.renriria.nogaos.experimental.app.blood;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * A single drop of blood drawn large, with the four parts moving in it. Press a part to read
 * its card.
 */
public final class DropBoard extends Board {

    private static final Messages messages = Messages.of(DropBoard.class);

    /** About fifteen frames on the glass per second. The clock is advanced by real time. */
    private static final int FRAME_MS = 66;

    /**
     * How long after a press the glass keeps moving. Pressing again, or moving the pointer,
     * renews it.
     */
    private static final long AWAKE_NANOS = 12_000_000_000L;

    private static final Color GLASS_RIM = new Color(0x546e7a);
    private static final Color PLASMA = new Color(0xf7e3a1);
    private static final Color PLASMA_PICKED = new Color(0xfad45c);
    private static final Color RING = new Color(0x1e88e5);

    /**
     * Swing fires this on the event thread. Only wake() starts it; tick() stops it once the glass
     * is idle or hidden.
     */
    private final Timer timer = new Timer(FRAME_MS, _ -> tick());
    private final List<JComponent> controls = new ArrayList<>();
    private @Nullable Part picked;
    private double time;
    private long lastTickNanos;
    private long awakeUntilNanos;

    public DropBoard() {
        for (Part part : Part.values()) {
            this.controls.add(button(messages.t(part.buttonKey()), () -> pick(part)));
        }
        showIntro();
    }

    @Override
    public List<JComponent> controls() {
        return controls;
    }

    @Override
    public void leave() {
        this.timer.stop();
    }

    public @Nullable Part picked() {
        return picked;
    }

    public void pick(final @Nullable Part part) {
        this.picked = part;
        if (part == null) {
            showIntro();
        } else {
            setCard(
                    messages.t(part.titleKey()),
                    messages.t(part.textKey()));
        }
        repaintGlass();
    }

    private void showIntro() {
        setCard(
                messages.t("drop.intro.title"),
                messages.t("drop.intro.text"));
    }

    @Override
    protected void pressed(final Point2D p) {
        wake();
        // The hit test is given the same clock as the painting, so a press finds a cell where it
        // is drawn now.
        @Nullable Part part = Drop.partAt(p.getX(), p.getY(), this.time);
        if (part != null) {
            pick(part);
        }
    }

    @Override
    protected void moved(final Point2D p) {
        // Moving the pointer keeps the glass awake.
        wake();
    }

    /** Start the glass moving, and hold it awake for a while yet. */
    private void wake() {
        long now = System.nanoTime();
        this.awakeUntilNanos = now + AWAKE_NANOS;
        // A board that is not showing does not start the timer. The tick clock is reset on each
        // start so that the first frame does not count the time spent stopped.
        if (!this.timer.isRunning() && isShowing()) {
            this.lastTickNanos = now;
            this.timer.start();
        }
    }

    private void tick() {
        long now = System.nanoTime();
        // Stopping freezes the clock. The next wake() resumes from the same time without a jump.
        if (now > this.awakeUntilNanos || !isShowing()) {
            this.timer.stop();
            return;
        }
        // One frame advances at most a quarter second. A two-second stall moves the cells 0.25,
        // not 2.
        this.time += Math.min(0.25, (now - this.lastTickNanos) / 1e9);
        this.lastTickNanos = now;
        repaintGlass();
    }

    /** Only the glass moves, so only the glass is damaged. */
    private void repaintGlass() {
        // The glass spans 215..545 and its 12px rim reaches 6px past that, to 209..551. This area,
        // 207..553, adds 2px. Keep it in step with the glass in paintPicture.
        repaintBoard(new Rectangle2D.Double(207, 3, 346, 346));
    }

    @Override
    protected void paintPicture(final Graphics2D g) {
        Ellipse2D glass = new Ellipse2D.Double(215, 11, 330, 330);

        // Plasma has no cell of its own, so picking it shows as a brighter fill.
        g.setColor(this.picked == Part.PLASMA ? PLASMA_PICKED : PLASMA);
        g.fill(glass);

        // The cells move inside the glass, so they are clipped to it.
        Graphics2D inside = (Graphics2D) g.create();
        try {
            inside.clip(glass);
            for (Drop.Cell cell : Drop.CELLS) {
                paintCell(inside, cell);
            }
        } finally {
            inside.dispose();
        }

        // The rim is drawn last so it covers the clipped edges of the cells.
        g.setStroke(new BasicStroke(12f));
        g.setColor(GLASS_RIM);
        g.draw(glass);
    }

    private void paintCell(final Graphics2D g, final Drop.Cell cell) {
        Point2D at = Drop.position(cell, this.time);
        double size = cell.radius() * 2;

        Graphics2D p = (Graphics2D) g.create();
        try {
            p.translate(at.getX(), at.getY());
            p.rotate(cell.angle());
            if (cell.tilted()) {
                p.scale(1, 0.45);
            }
            // Pictures are drawn in a 100-unit box scaled to the cell's diameter, so a radius of
            // 20 gives 0.4. The squash comes before the rotation, so it flattens the cell along
            // its own axis.
            p.scale(size / 100, size / 100);
            p.setStroke(new BasicStroke(3f));
            switch (cell.part()) {
                case RED_CELL -> Picture.redCell(p, Picture.RED);
                case WHITE_CELL -> Picture.whiteCell(p);
                case PLATELET -> Picture.platelet(p, false);
                case PLASMA -> {
                    // The plasma is not a cell in the glass.
                }
            }
        } finally {
            p.dispose();
        }

        // The ring is drawn on the clipped graphics, so it is cut at the glass too. Its radius is
        // at least 17: a radius of 4 gives max(4, 12) + 5.
        if (this.picked == cell.part()) {
            double r = Math.max(cell.radius(), 12) + 5;
            g.setColor(RING);
            g.setStroke(new BasicStroke(4f));
            g.draw(new Ellipse2D.Double(at.getX() - r, at.getY() - r, 2 * r, 2 * r));
        }
    }
}
