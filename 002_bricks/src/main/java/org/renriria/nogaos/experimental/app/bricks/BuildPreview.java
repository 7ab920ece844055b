/*
 * Draws a read-only picture of a plate and a list of bricks, with an optional outlined brick and a
 * two-line caption. show and caption only store state and repaint. On a paint where the camera
 * reports unset, it is first fitted to the plate and component size. Each brick is then turned
 * into a fully opaque BrickPainter.Drawn, the scene is painted, and the bold title and the plain
 * subtitle are drawn on top.
 */
package org.renriria.nogaos.experimental.app.bricks;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.jspecify.annotations.Nullable;

/**
 * A small view of the plate with a caption, used twice over: as the goal, and as the booklet page that shows
 * the model as it grows.
 */
public final class BuildPreview extends JComponent {

    private static final Color PLATE = new Color(75, 151, 74);

    private static final Color MARK = new Color(0, 0, 0, 170);

    private static final Color CAPTION = new Color(40, 40, 50);

    private static final int PAD = 8;

    private final Camera camera = new Camera();

    /**
     * Plate size used until show is first called.
     */
    private int plate = 8;

    private List<Brick> bricks = List.of();

    private @Nullable Brick marked;

    private String title = "";

    private String subtitle = "";

    public BuildPreview() {
        setOpaque(true);
        camera.attach(this, null, null, null);
    }

    public void show(final int plate, final List<Brick> bricks, final @Nullable Brick marked) {
        this.plate = plate;
        // List.copyOf keeps an unmodifiable copy, so the picture does not follow later changes to
        // the caller's list.
        this.bricks = List.copyOf(bricks);
        this.marked = marked;
        repaint();
    }

    public void resetCamera() {
        camera.reset();
        repaint();
    }

    public void caption(final String title, final String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(260, 200);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Works on a copy of the Graphics, so the hints and fonts set here do not carry over to
        // other painting; the copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(Colors.White);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (camera.unset()) {
                camera.fit(plate, getWidth(), getHeight());
            }
            List<BrickPainter.Drawn> drawn = new ArrayList<>();
            for (Brick brick : bricks) {
                // Brick is a record, so equals compares every field, colour included; with marked
                // null no brick is outlined.
                drawn.add(new BrickPainter.Drawn(brick, 1f, brick.equals(marked)));
            }
            camera.painter(getWidth(), getHeight(), plate).paintScene(g2, plate, PLATE, drawn, MARK);
            g2.setColor(CAPTION);
            g2.setFont(Fonts.ui().deriveFont(java.awt.Font.BOLD));
            FontMetrics bold = g2.getFontMetrics();
            g2.drawString(title, PAD, PAD + bold.getAscent());
            g2.setFont(Fonts.ui());
            // The subtitle baseline sits one full bold line height below the top padding, so it
            // clears the title whatever font is used.
            g2.drawString(subtitle, PAD, PAD + bold.getHeight() + g2.getFontMetrics().getAscent());
        } finally {
            g2.dispose();
        }
    }
}
