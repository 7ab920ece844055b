package org.renriria.nogaos.experimental.app.trig;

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
 * A teaching picture that the child can grab, scaled to the room it is given.
 *
 * <p>The picture is drawn on a board of fixed size in board units, and a scale is applied on the way to the screen,
 * so that it fills whatever room the component is given.
 */
public abstract class Board extends JComponent {

    private final int boardWidth;
    private final int boardHeight;
    private final Runnable changed;

    /** Whether the press from which the current drag started was caught. */
    private boolean grabbing;

    /**
     * A picture with no behaviour of its own but growing to fit: lessons use this when their pictures are watched
     * rather than touched.
     *
     * @param boardWidth the width this picture is drawn on.
     * @param boardHeight the height this picture is drawn on.
     */
    protected Board(final int boardWidth, final int boardHeight) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        // A no-op, so changed() can be called on a picture that is only watched.
        this.changed = () -> { };
        // paintComponent fills no background, so whatever lies behind shows through.
        setOpaque(false);
    }

    /**
     * A picture the child can turn.
     *
     * @param boardWidth the width this picture is drawn on.
     * @param boardHeight the height this picture is drawn on.
     * @param changed called after anything about the picture changed, so its words can follow.
     */
    protected Board(final int boardWidth, final int boardHeight, final Runnable changed) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.changed = changed;
        setOpaque(false);
        // Required because the arrow keys are bound WHEN_FOCUSED.
        setFocusable(true);

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // Taking focus on a press lets the arrow keys act right after a click.
                requestFocusInWindow();
                // Decided once per press: a drag that started outside the grab area never turns
                // the picture, even if it passes over it.
                grabbing = grab(boardX(e), boardY(e));
            }

            @Override
            public void mouseDragged(final MouseEvent e) {
                if (grabbing) {
                    dragTo(boardX(e), boardY(e));
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                grabbing = false;
            }

            @Override
            public void mouseMoved(final MouseEvent e) {
                // Only the hand cursor tells the child where a press would be caught.
                setCursor(canGrab(boardX(e), boardY(e))
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

        // Right turns forwards and left turns back; SHIFT makes the step big.
        bindKey(KeyEvent.VK_RIGHT, 0, true, false);
        bindKey(KeyEvent.VK_LEFT, 0, false, false);
        bindKey(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, true, true);
        bindKey(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK, false, true);
    }

    /** @return the width this picture is drawn on. */
    public final int boardWidth() {
        return boardWidth;
    }

    /** @return the height this picture is drawn on. */
    public final int boardHeight() {
        return boardHeight;
    }

    /**
     * Draw the picture on the board, in board units throughout.
     *
     * @param g the graphics, already scaled to the component.
     */
    protected abstract void paintBoard(Graphics2D g);

    /**
     * Would the picture respond if the child pressed here?
     *
     * @param x board x.
     * @param y board y.
     * @return whether a press here would be caught.
     */
    protected boolean canGrab(final double x, final double y) {
        return false;
    }

    /**
     * The press arrived: catch the thing, if it was this thing.
     *
     * @param x board x.
     * @param y board y.
     * @return whether the picture caught the grab.
     */
    protected boolean grab(final double x, final double y) {
        return false;
    }

    /**
     * The mouse has moved with the picture caught.
     *
     * @param x board x.
     * @param y board y.
     */
    protected void dragTo(final double x, final double y) {
    }

    /** Turn the thing a step - what the arrow keys do. */
    protected void step(final boolean forward, final boolean big) {
    }

    /** Say that the picture has moved, so that what stands next to it can follow it. */
    protected final void changed() {
        changed.run();
    }

    /**
     * Write a word centred on a board x - {@link Graphics2D#drawString} measures from its left edge.
     *
     * @param g the graphics, already scaled to the component.
     * @param text the word.
     * @param cx where its centre is, in board units.
     * @param baseline where its baseline is, in board units.
     */
    protected static void centred(final Graphics2D g, final String text, final double cx, final double baseline) {
        g.drawString(text, (float) (cx - g.getFontMetrics().stringWidth(text) / 2.0), (float) baseline);
    }

    /**
     * Write a word centred both ways on a point. The baseline is worked out from the font's ascent and descent, so
     * that text of any size sits astride the point.
     *
     * @param g the graphics, already scaled to the component.
     * @param text the word.
     * @param cx where its middle is, in board units.
     * @param cy where the point is, in board units - the word sits astride it.
     */
    protected static void centredOn(final Graphics2D g, final String text, final double cx, final double cy) {
        FontMetrics metrics = g.getFontMetrics();
        // The baseline is set below the point by half of ascent minus descent. With ascent 20 and
        // descent 6, it lands 7 below, centring the glyphs' height on the point.
        centred(g, text, cx, cy + (metrics.getAscent() - metrics.getDescent()) / 2.0);
    }

    @Override
    protected final void paintComponent(final Graphics graphics) {
        // A copy, so the scale and hints never reach the caller's graphics; it is disposed even if
        // painting throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Each axis is scaled on its own, so a component of another shape stretches the
            // picture.
            g.scale(scaleX(), scaleY());
            paintBoard(g);
        } finally {
            g.dispose();
        }
    }

    private void bindKey(final int key, final int modifiers, final boolean forward, final boolean big) {
        // Action names are "forward", "back", "forwardBig" and "backBig".
        String name = (forward ? "forward" : "back") + (big ? "Big" : "");
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, modifiers), name);
        getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                step(forward, big);
            }
        });
    }

    private double boardX(final MouseEvent e) {
        // Undoes the paint scale, so mouse positions arrive in board units.
        return e.getX() / scaleX();
    }

    private double boardY(final MouseEvent e) {
        return e.getY() / scaleY();
    }

    private double scaleX() {
        // The 0.01 floor keeps a zero-width component from producing a zero scale and dividing by
        // zero in boardX.
        return Math.max(0.01, getWidth() / (double) boardWidth);
    }

    private double scaleY() {
        return Math.max(0.01, getHeight() / (double) boardHeight);
    }
}
