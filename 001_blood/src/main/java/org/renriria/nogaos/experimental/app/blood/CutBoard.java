/*
 * A drawing of skin, a cut and a vessel lets the player plug the cut with platelets, while a
 * CutGame holds which platelet sits on which spot. Press, drag and release keep the pointer state
 * in dragging, chosen and pressedAt, then hand a platelet and a spot to stick, which asks the game
 * to place it and updates the card and sound. A release close to its press counts as a click,
 * which chooses a platelet; a later press near a free spot then places it. Painting reads both the
 * game and this pointer state, so the carried platelet, the chosen ring and the target rings
 * follow it.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.JComponent;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.Sounds;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * Blood clotting: press platelets onto the bleeding cut, either by dragging
 * them there or by clicking one and then the cut, until every spot of the
 * cut is filled and it is plugged.
 */
public final class CutBoard extends Board {

    private static final Messages messages = Messages.of(CutBoard.class);

    /**
     * platelet() scales the picture by this over 100, which is 0.4.
     */
    private static final double PLATELET_SIZE = 40;

    /**
     * A release under 6 pixels from its press is a click: a move of 4 toggles the choice, while a
     * move of 10 is a drop.
     */
    private static final double CLICK_SLOP = 6;

    private static final Color SKIN = new Color(0xF0, 0xC8, 0xA8);
    private static final Color SKIN_EDGE = new Color(0xD2, 0xA0, 0x7E);
    private static final Color CUT = new Color(0xA8, 0x23, 0x2B);
    private static final Color BEAD = new Color(0xD3, 0x2F, 0x2F);
    private static final Color SCAB = new Color(0x7A, 0x45, 0x2C);
    private static final Color SCAB_SPECK = new Color(0x5E, 0x33, 0x20);
    private static final Color VESSEL = new Color(0xF6, 0xC1, 0xC1);
    private static final Color VESSEL_EDGE = new Color(0xD9, 0x73, 0x73);
    private static final Color TARGET = new Color(0x1E, 0x88, 0xE5);

    /**
     * Owned by the board and reset by restart.
     */
    private final CutGame game = new CutGame();

    private final Font labelFont = Fonts.ui().deriveFont(20f);

    private final List<JComponent> controls;

    // Which unplaced platelet is being carried, or -1, and where.
    private int dragging = -1;

    /**
     * Platelet chosen by a click, or -1. It is cleared by a successful stick or by restart, and
     * clicking the same platelet again also clears it.
     */
    private int chosen = -1;

    /**
     * Where the current drag began; set on each press that picks up a platelet and read only on
     * release.
     */
    private @Nullable Point2D pressedAt;

    private Point2D dragAt = new Point2D.Double();

    /**
     * The controls are built before intro sets the opening card.
     */
    public CutBoard() {
        controls = List.of(button(messages.t("cut.again"), this::restart));
        intro();
    }

    @Override
    public List<JComponent> controls() {
        return controls;
    }

    public CutGame game() {
        return game;
    }

    /**
     * Clears the choice and drag along with the game. pressedAt can stay as it is, because a new
     * press sets it before release reads it.
     */
    public void restart() {
        game.reset();
        dragging = -1;
        chosen = -1;
        intro();
        repaint();
    }

    private void intro() {
        setCard(messages.t("cut.intro.title"), messages.t("cut.intro.text"));
    }

    @Override
    protected void pressed(final Point2D p) {
        // Once the cut is plugged, presses do nothing until restart.
        if (game.isPlugged()) {
            return;
        }
        // Pressing a home platelet starts carrying it even when another one is chosen; release
        // then decides between a click and a drop.
        final int platelet = game.plateletAt(p.getX(), p.getY());
        if (platelet >= 0) {
            dragging = platelet;
            pressedAt = p;
            dragAt = p;
            repaintPicture();
            return;
        }
        // A press off every platelet places the chosen one on the nearest free spot within
        // CutGame.SNAP. With no such spot, nothing happens and the choice is kept.
        if (chosen >= 0) {
            final int spot = game.freeSpotNear(p.getX(), p.getY());
            if (spot >= 0) {
                stick(chosen, spot);
            }
        }
    }

    @Override
    protected void dragged(final Point2D p) {
        if (dragging >= 0) {
            dragAt = p;
            repaintPicture();
        }
    }

    @Override
    protected void released(final Point2D p) {
        if (dragging < 0) {
            return;
        }
        final int platelet = dragging;
        // Cleared first so that the next paint no longer draws this platelet at dragAt.
        dragging = -1;
        final @Nullable Point2D start = pressedAt;
        if (start != null && start.distance(p) < CLICK_SLOP) {
            // Clicking the chosen platelet unchooses it; clicking any other platelet makes it the
            // chosen one.
            chosen = (chosen == platelet) ? -1 : platelet;
            repaintPicture();
            return;
        }
        // A drop sticks to the nearest free spot within reach. Otherwise the repaint shows the
        // platelet back at its home, since it is no longer carried.
        final int spot = game.freeSpotNear(p.getX(), p.getY());
        if (spot >= 0) {
            stick(platelet, spot);
        } else {
            repaintPicture();
        }
    }

    private void stick(final int platelet, final int spot) {
        // The game refuses a platelet already placed or a spot already filled, and nothing else
        // changes.
        if (!game.place(platelet, spot)) {
            return;
        }
        // After the third of seven spots, the card reports left() = 4; the seventh plays the
        // plugged card instead.
        chosen = -1;
        if (game.isPlugged()) {
            Sounds.play("tada");
            setCard(messages.t("cut.plugged.title"), messages.t("cut.plugged.text"));
        } else {
            Sounds.play("ding");
            setCard(messages.t("cut.stuck.title"), messages.t("cut.stuck.text", game.left()));
        }
        repaintPicture();
    }

    private void repaintPicture() {
        // Only the picture band is repainted.
        repaintBoard(new Rectangle2D.Double(0, 0, WIDTH, PICTURE_HEIGHT));
    }

    @Override
    protected void paintPicture(final Graphics2D g) {
        // The piece of skin, with the cut running along it and the vessel below.
        final RoundRectangle2D skin = new RoundRectangle2D.Double(110, 40, 510, 210, 60, 60);
        g.setColor(SKIN);
        g.fill(skin);
        g.setColor(SKIN_EDGE);
        g.setStroke(new BasicStroke(3f));
        g.draw(skin);

        // The cut is drawn over the skin, then the vessel below it.
        paintCut(g);
        paintVessel(g);

        g.setColor(INK);
        drawCentred(g, messages.t("cut.label.skin"), labelFont, 698, 150, 120);
        drawCentred(g, messages.t("cut.label.vessel"), labelFont, 698, 296, 120);

        // The platelets, stuck to the cut or at home, the one being dragged last so it lies on top.
        for (int i = 0; i < CutGame.HOMES.size(); i++) {
            // Placed platelets show at their spots until the cut is plugged; after that, only the
            // scab from paintCut marks them. The carried platelet is skipped here and drawn last.
            if (game.isPlaced(i) && !game.isPlugged()) {
                final Point2D spot = CutGame.SPOTS.get(game.spotOf(i));
                platelet(g, spot.getX(), spot.getY(), true);
            } else if (!game.isPlaced(i) && i != dragging) {
                final Point2D home = CutGame.HOMES.get(i);
                if (i == chosen) {
                    ring(g, home, 26);
                }
                platelet(g, home.getX(), home.getY(), false);
            }
        }
        if (dragging >= 0) {
            platelet(g, dragAt.getX(), dragAt.getY(), false);
        }
    }

    private void paintCut(final Graphics2D g) {
        final Path2D line = new Path2D.Double();
        final List<Point2D> spots = CutGame.SPOTS;
        // The line overhangs each end by 26 pixels: the first spot (232, 160) starts it at (206,
        // 166).
        line.moveTo(spots.get(0).getX() - 26, spots.get(0).getY() + 6);
        for (final Point2D spot : spots) {
            line.lineTo(spot.getX(), spot.getY());
        }
        final Point2D last = spots.get(spots.size() - 1);
        line.lineTo(last.getX() + 26, last.getY() - 6);

        // Once plugged, a wide scab stroke replaces the cut, with one speck between each pair of
        // neighbouring spots, so six specks for seven spots.
        if (game.isPlugged()) {
            g.setColor(SCAB);
            g.setStroke(new BasicStroke(30f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(line);
            g.setColor(SCAB_SPECK);
            for (int i = 0; i + 1 < spots.size(); i++) {
                final Point2D a = spots.get(i);
                final Point2D b = spots.get(i + 1);
                g.fill(new Ellipse2D.Double((a.getX() + b.getX()) / 2 - 4,
                        (a.getY() + b.getY()) / 2 - 3, 8, 6));
            }
            return;
        }

        g.setColor(CUT);
        g.setStroke(new BasicStroke(12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(line);

        // Each free spot gets a blood bead, ringed while a platelet is chosen or carried to show
        // where it can go.
        final boolean anyChosen = chosen >= 0 || dragging >= 0;
        for (int i = 0; i < spots.size(); i++) {
            if (game.isFilled(i)) {
                continue;
            }
            final Point2D spot = spots.get(i);
            g.setColor(BEAD);
            g.fill(new Ellipse2D.Double(spot.getX() - 11, spot.getY() - 11, 22, 22));
            if (anyChosen) {
                ring(g, spot, 18);
            }
        }
    }

    private static void paintVessel(final Graphics2D g) {
        final RoundRectangle2D vessel = new RoundRectangle2D.Double(100, 266, 540, 72, 72, 72);
        g.setColor(VESSEL);
        g.fill(vessel);
        g.setColor(VESSEL_EDGE);
        g.setStroke(new BasicStroke(4f));
        g.draw(vessel);
    }

    private static void ring(final Graphics2D g, final Point2D at, final double radius) {
        g.setColor(TARGET);
        // Dashes 6 units long with 6-unit gaps.
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
                new float[] { 6, 6 }, 0));
        g.draw(new Ellipse2D.Double(at.getX() - radius, at.getY() - radius,
                2 * radius, 2 * radius));
    }

    private static void platelet(final Graphics2D g, final double x, final double y,
            final boolean sticky) {
        // A copy, so the translate and scale do not carry over to g; it is disposed in finally
        // even if drawing throws.
        final Graphics2D platelet = (Graphics2D) g.create();
        try {
            platelet.translate(x, y);
            // At a scale of 0.4, the 5-unit stroke set next comes out about 2 pixels wide.
            platelet.scale(PLATELET_SIZE / 100, PLATELET_SIZE / 100);
            platelet.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Picture.platelet(platelet, sticky);
        } finally {
            platelet.dispose();
        }
    }

}
