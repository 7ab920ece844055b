package org.renriria.nogaos.experimental.app.space;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Interactive vector picture for the space lessons.
 *
 * <p>A board is laid out in its own coordinate space (see {@link #boardWidth()} and {@link
 * #boardHeight()}) and scaled to fill the component when painted. Subclasses paint the picture
 * in that space via {@link #paintBoard} and may offer direct interaction through the hook methods.
 *
 * <p>Two interaction modes, both optional:
 *
 * <ul>
 *   <li><b>Dragging.</b> A subclass wanting dragging overrides {@link #canGrab}, {@link #grab} and
 *       {@link #dragTo}.
 *   <li><b>Stepping.</b> With focus the right and left arrows step forward and back through
 *       {@link #step}; with shift they take a big step.
 * </ul>
 */
public abstract class Board extends JComponent {

    private final int boardWidth;
    private final int boardHeight;
    private final Runnable changed;

    /**
     * Set by the result of grab() on each press and cleared on release; drags are forwarded to
     * dragTo() only while it is true.
     */
    private boolean grabbing;

    /** A board that is purely decorative: no interaction of any kind. */
    protected Board(final int boardWidth, final int boardHeight) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        // A no-op, so changed() can still be called on a board without interaction.
        this.changed = () -> {};
        setOpaque(false);
    }

    /**
     * A board that reacts to the mouse and the arrow keys, reporting every visible effect to {@code
     * changed} so the lesson can rewrite its sentence from the new state.
     */
    protected Board(final int boardWidth, final int boardHeight, final Runnable changed) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.changed = changed;
        setOpaque(false);
        // Needed for the WHEN_FOCUSED arrow bindings below to fire at all.
        setFocusable(true);

        MouseAdapter mouse =
                new MouseAdapter() {
                    @Override
                    public void mousePressed(final MouseEvent event) {
                        // Taking focus on a press hands the arrow keys to the picture.
                        requestFocusInWindow();
                        // A false result leaves grabbing off, so the drags that follow this press
                        // are ignored.
                        grabbing = grab(boardX(event), boardY(event));
                    }

                    @Override
                    public void mouseDragged(final MouseEvent event) {
                        if (grabbing) {
                            dragTo(boardX(event), boardY(event));
                        }
                    }

                    @Override
                    public void mouseReleased(final MouseEvent event) {
                        grabbing = false;
                    }

                    @Override
                    public void mouseMoved(final MouseEvent event) {
                        // Only plain moves update the cursor; it stays as it was for the length of
                        // a drag.
                        setCursor(
                                canGrab(boardX(event), boardY(event))
                                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                                        : Cursor.getDefaultCursor());
                    }
                };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

        // Each key and modifier pair gets its own action name, such as "forwardBig", so the
        // shifted arrows never reach the plain actions.
        bindKey(KeyEvent.VK_RIGHT, 0, true, false);
        bindKey(KeyEvent.VK_LEFT, 0, false, false);
        bindKey(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, true, true);
        bindKey(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK, false, true);
    }

    /** The logical width of the board. */
    public final int boardWidth() {
        return boardWidth;
    }

    /** The logical height of the board, in the same coordinate space as {@link #boardWidth()}. */
    public final int boardHeight() {
        return boardHeight;
    }

    /** Paints the whole picture in board coordinates; scaling and antialiasing are already set up. */
    protected abstract void paintBoard(Graphics2D g);

    /** Whether a press at this point would do anything, so the cursor can say so. */
    protected boolean canGrab(final double x, final double y) {
        return false;
    }

    /** A press inside the picture; whatever it grabs holds until the button is let go. */
    protected boolean grab(final double x, final double y) {
        return false;
    }

    /** The grabbed thing follows the pointer; board coordinates. */
    protected void dragTo(final double x, final double y) {}

    /** One notch of the range, forward or back; {@code big} for the larger step. */
    protected void step(final boolean forward, final boolean big) {}

    /** Reports a visible change to the lesson, so its sentence follows the picture. */
    protected final void changed() {
        changed.run();
    }

    /** Draws {@code text} centred on {@code x} and baselined at {@code baseline}. */
    protected static void centred(
            final Graphics2D g, final String text, final double x, final double baseline) {
        // Starts the text half its width left of x: a 40-pixel string at x = 110 starts at 90.
        g.drawString(text, (float) (x - g.getFontMetrics().stringWidth(text) / 2.0), (float) baseline);
    }

    /** Draws {@code text} vertically and horizontally centred on the point (x, y). */
    protected static void centredOn(
            final Graphics2D g, final String text, final double x, final double y) {
        FontMetrics metrics = g.getFontMetrics();
        // Lowers the baseline by half of (ascent - descent), which puts the middle of the glyphs
        // on y. With ascent 16 and descent 4 the baseline lands at y + 6.
        centred(g, text, x, y + (metrics.getAscent() - metrics.getDescent()) / 2.0);
    }

    @Override
    protected final void paintComponent(final Graphics graphics) {
        // Works on a copy, so the hints and the scale never reach the caller's Graphics. The
        // finally block disposes the copy even if paintBoard throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // X and y are scaled separately, so the picture stretches when the component's shape
            // differs from the board's.
            g.scale(scaleX(), scaleY());
            paintBoard(g);
        } finally {
            g.dispose();
        }
    }

    private void bindKey(final int key, final int modifiers, final boolean forward, final boolean big) {
        String name = (forward ? "forward" : "back") + (big ? "Big" : "");
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, modifiers), name);
        getActionMap()
                .put(
                        name,
                        new AbstractAction() {
                            @Override
                            public void actionPerformed(final ActionEvent event) {
                                step(forward, big);
                            }
                        });
    }

    private double boardX(final MouseEvent event) {
        // The inverse of the paint scale, so the hooks get the same board coordinates that
        // paintBoard draws in.
        return event.getX() / scaleX();
    }

    private double boardY(final MouseEvent event) {
        return event.getY() / scaleY();
    }

    private double scaleX() {
        // The 0.01 floor keeps the scale positive while the component has no size yet. For
        // example, a width of 0 gives 0.01 rather than 0, so boardX never divides by zero.
        return Math.max(0.01, getWidth() / (double) boardWidth);
    }

    private double scaleY() {
        return Math.max(0.01, getHeight() / (double) boardHeight);
    }
}
