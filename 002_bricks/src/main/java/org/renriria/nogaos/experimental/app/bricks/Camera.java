package org.renriria.nogaos.experimental.app.bricks;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/**
 * The view angle and zoom of a scene: a turnable yaw that snaps to the 15-degree steps of
 * {@link #YAW_STEP}, and a scale in pixels per stud.
 */
public final class Camera {

    /** The turn a single step makes; the yaw snaps to multiples of it (see {@link #snap}). */
    private static final double YAW_STEP = Math.toRadians(15.0);

    /**
     * zoomBy keeps the scale within MIN_SCALE and MAX_SCALE, but fit applies only MIN_SCALE.
     */
    private static final double MIN_SCALE = 8.0;
    private static final double MAX_SCALE = 80.0;

    /** Pixels the pointer may move to still count as a click. */
    private static final int CLICK_SLOP = 3;

    /** Yaw starts two steps back (-30 degrees). */
    private double yaw = -2 * YAW_STEP;

    /**
     * Zero means not yet fitted; unset() tests for it and reset() puts it back.
     */
    private double scale;

    /** The current yaw in radians */
    public double yaw() {
        return yaw;
    }

    /** The pixels for a stud for this camera */
    public double scale() {
        return scale;
    }

    /** {@code true} if the scale has not been fitted to the canvas yet */
    public boolean unset() {
        return scale == 0;
    }

    /** Set the scale so the whole base plate fits the width and height of the canvas */
    public void fit(int plate, int width, int height) {
        // Example: plate 20 on an 800x600 canvas gives min(800/32, 600/22.5) = min(25, 26.7), so a
        // scale of 25 pixels per stud.
        scale = Math.max(MIN_SCALE, Math.min(width / (plate * 1.6), height / (plate * 0.6 + 10.5)));
    }

    /** The painter projecting for this camera.  Scene centered at the view center */
    public BrickPainter painter(int width, int height, int plate) {
        return new BrickPainter(yaw, scale, width / 2.0, height / 2.0 + scale * 1.5,
                plate / 2.0);
    }

    /** Turn by radians */
    public void turnBy(double radians) {
        // The yaw is never wrapped, so it may grow past a full turn in either direction.
        yaw += radians;
    }

    /** Zoom by scale steps */
    public void zoomBy(int steps) {
        // Each step scales by 1.15, so 2 steps from 20 give 26.45, and negative steps zoom out. On
        // an unset scale of 0 this yields MIN_SCALE, so unset() turns false and fit is skipped.
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * Math.pow(1.15, steps)));
    }

    /** Reset to the default yaw and recompute the scale on the next paint */
    public void reset() {
        yaw = -2 * YAW_STEP;
        scale = 0;
    }

    /** Rounds yaw to the nearest 15-degree step. */
    public void snap() {
        // Example: a yaw of 20 degrees is 1.33 steps, which rounds to 1 step, or 15 degrees.
        yaw = Math.round(yaw / YAW_STEP) * YAW_STEP;
    }

    /**
     * Wires the pointer to the scene: press and drag turns the camera, a left-click performs the primary
     * action, any other click the alternate one, and the mouse wheel zooms. {@code view} is repainted
     * whenever the camera moves or zooms. The callbacks are optional.
     */
    public void attach(JComponent view, @Nullable Consumer<MouseEvent> onClick,
                       @Nullable Consumer<MouseEvent> onAltClick, @Nullable Consumer<MouseEvent> onMove) {
        MouseAdapter mouse = new MouseAdapter() {
            int pressX, pressY, lastX;
            boolean moved;

            @Override
            public void mousePressed(MouseEvent e) {
                // Starting lastX at the press point makes the first drag delta count from the
                // press.
                pressX = lastX = e.getX();
                pressY = e.getY();
                moved = false;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Once past the slop, moved stays true until the next press.
                if (!moved && (Math.abs(e.getX() - pressX) > CLICK_SLOP
                        || Math.abs(e.getY() - pressY) > CLICK_SLOP)) moved = true;
                if (moved) {
                    // Only horizontal motion turns the camera, at 0.01 rad per pixel (100 px is
                    // about 57 degrees).
                    turnBy((e.getX() - lastX) * 0.01);
                    view.repaint();
                }
                // lastX also follows the pointer inside the slop, so those first pixels never turn
                // the camera.
                lastX = e.getX();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release that ends a drag only snaps the yaw; it fires no click callback.
                if (moved) {
                    snap();
                    view.repaint();
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    if (onClick != null) onClick.accept(e);
                } else if (onAltClick != null) onAltClick.accept(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (onMove != null) onMove.accept(e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Wheel rotation is negative when rolled away from the user, so rolling away zooms
                // in.
                zoomBy(-e.getWheelRotation());
                view.repaint();
            }
        };
        // One adapter serves all three listener kinds, and each attach call adds another full set.
        view.addMouseListener(mouse);
        view.addMouseMotionListener(mouse);
        view.addMouseWheelListener(mouse);
    }
}
