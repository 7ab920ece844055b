// Stand-in of the host API: a seek bar over a sound's waveform; a click or a drag moves the playhead there.
package org.renriria.nogaos.api.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.DoubleConsumer;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

/** Shows a waveform and the playhead as a fraction 0..1 of it; tells the listener where the user puts the head. */
public final class SeekBar extends JComponent {

    private final DoubleConsumer onSeek;
    private float @Nullable [] peaks;
    private double fraction;

    public SeekBar(DoubleConsumer onSeek) {
        this.onSeek = onSeek;
        setPreferredSize(new Dimension(300, 48));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                seek(e.getX());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                seek(e.getX());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private void seek(int x) {
        if (!isEnabled()) {
            return;
        }
        setFraction((x - 1) / (double) Math.max(1, getWidth() - 2));
        onSeek.accept(fraction);
    }

    /** The sound to show, or none. */
    public void setWaveform(@Nullable Waveform waveform) {
        peaks = waveform == null ? null : waveform.peaks();
        repaint();
    }

    /** Puts the playhead there, clamped to 0..1. */
    public void setFraction(double value) {
        fraction = Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
        repaint();
    }

    public double fraction() {
        return fraction;
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(Colors.White);
        g.fillRect(0, 0, w, h);
        g.setColor(Colors.ButtonShadow);
        g.drawRect(0, 0, w - 1, h - 1);
        int middle = h / 2;
        float[] shown = peaks;
        g.setColor(isEnabled() ? new Color(0x30, 0x60, 0xb0) : Colors.TextDisabled);
        if (shown != null && shown.length > 0) {
            for (int x = 1; x < w - 1; x++) {
                float peak = shown[(int) ((long) (x - 1) * shown.length / Math.max(1, w - 2))];
                int half = Math.round(peak * (h / 2 - 3));
                g.drawLine(x, middle - half, x, middle + half);
            }
        } else {
            g.drawLine(1, middle, w - 2, middle);
        }
        int head = 1 + (int) Math.round(fraction * (w - 3));
        g.setColor(Colors.DangerText);
        g.fillRect(head, 1, 2, h - 2);
    }
}
