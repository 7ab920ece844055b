package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * The spectrum display: power over the audio frequencies from 0 to 24 kHz, on a scale from {@code -70} to
 * {@code 0} dB.
 */
public final class SpectrumView extends JComponent {
    private static final Messages messages = Messages.of(SpectrumView.class);

    // Margins around the plot; the bottom one follows the font height.
    private static final int Left = 30;
    private static final int Right = 10;
    private static final int Top = 6;

    /** The frequency axis ticks, in kHz. */
    private static final int[] AudioTicksKhz = {0, 5, 10, 15, 20};

    /**
     * Levels in dB, expected from -70 to 0, spread evenly from 0 to 24 kHz. The array is kept, not
     * copied, so later writes to it appear at the next paint.
     */
    private float @Nullable [] picture;
    private boolean live;

    private int[] xs = new int[0];
    private int[] ys = new int[0];

    public SpectrumView() {
        setPreferredSize(new Dimension(100, 140));
        setOpaque(true);
    }

    /** Shows the freshly computed picture, or blanks it with {@code null}. */
    public void show(final float @Nullable [] shown) {
        picture = shown;
        repaint();
    }

    /** A trace is drawn dimmed while nothing is playing. */
    public void setLive(final boolean playing) {
        live = playing;
        repaint();
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        // A copy, so the hints and the font set here do not leak into the caller's Graphics.
        final var g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(Fonts.ui().deriveFont(10f));
            final var fm = g.getFontMetrics();
            final int bottom = fm.getHeight() + 4;
            final int x0 = Left;
            final int y0 = Top;
            // At least 1 each, so a very small component still gets valid arrays and coordinates.
            final int w = Math.max(1, getWidth() - Left - Right);
            final int h = Math.max(1, getHeight() - Top - bottom);

            g.setColor(Scheme.Background);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Scheme.Plot);
            g.fillRect(x0, y0, w, h);
            paintScale(g, fm, x0, y0, w, h);

            final var shown = picture;
            if (shown != null && shown.length > 0) {
                paintTrace(g, shown, x0, y0, w, h);
            }

        } finally {
            g.dispose();
        }
    }

    private void paintScale(final Graphics2D g, final FontMetrics fm, final int x0, final int y0, final int w,
            final int h) {
        // dB
        final double floor = -70.0;
        // From 0 dB at the top to -70 at the bottom: y = h·db/floor, e.g. with h = 140, -30 lies
        // 60 pixels down.
        for (int db = 0; db >= floor; db -= 10) {
            final int y = y0 + (int) Math.round(h * (db / floor));
            g.setColor(Scheme.Grid);
            g.drawLine(x0, y, x0 + w, y);
            // Labels appear at 0, -20, -40 and -60.
            if (db % 20 == 0) {
                // Every other line gets a label in the left margin.
                g.setColor(Scheme.Text);
                final var label = Integer.toString(db);
                g.drawString(label, x0 - 4 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
            }
        }

        // kHz
        final int[] ticks = AudioTicksKhz;
        final double spanKhz = 24.0;
        final int baseline = y0 + h + 2 + fm.getAscent();
        for (int t = 0; t < ticks.length; t++) {
            // 24 kHz spans the full width, so with w = 240 the 20 kHz tick lies at x0 + 200. No
            // tick is drawn at 24.
            final int x = x0 + (int) Math.round(w * ticks[t] / spanKhz);
            g.setColor(Scheme.Grid);
            g.drawLine(x, y0, x, y0 + h);
            // Only the last tick carries the unit.
            g.setColor(Scheme.Text);
            final var number = Integer.toString(ticks[t]);
            final var label = t == ticks.length - 1 ? messages.t("spectrum.khz", number) : number;
            final int width = fm.stringWidth(label);
            // Labels are kept inside the component, so 0 and the last label are not cut off at the
            // edges.
            final int left = Math.max(0, Math.min(getWidth() - width, x - width / 2));
            g.drawString(label, left, baseline);
        }
    }

    private void paintTrace(final Graphics2D g, final float[] shown, final int x0, final int y0, final int w,
            final int h) {
        // Allocated only when the width changes.
        if (xs.length != w + 3) {
            xs = new int[w + 3];
            ys = new int[w + 3];
        }
        final double floor = -70.0;
        final int bins = shown.length;
        // Several bins may share a pixel column; the loudest of them is drawn, so no peak is lost.
        for (int c = 0; c <= w; c++) {
            // The long arithmetic keeps c·bins from overflowing. With 1024 bins and w+1 = 512,
            // each column covers 2 bins. With more columns than bins, to = from+1 and a bin
            // repeats over several columns.
            final int from = (int) ((long) c * bins / (w + 1));
            final int to = Math.max(from + 1, (int) ((long) (c + 1) * bins / (w + 1)));
            float loudest = -200f;
            for (int b = from; b < to && b < bins; b++) {
                loudest = Math.max(loudest, shown[b]);
            }
            // 0 dB maps to the top and -70 to the bottom; -35 gives 0.5. Values above 0 or below
            // -70 are clamped to the plot.
            final double fraction = Math.max(0, Math.min(1, loudest / floor));
            xs[c] = x0 + c;
            ys[c] = y0 + (int) Math.round(h * fraction);
        }

        // A shape to the baseline, so it is grounded in the plot.
        xs[w + 1] = x0 + w; ys[w + 1] = y0 + h;
        xs[w + 2] = x0;     ys[w + 2] = y0 + h;
        g.setColor(live ? Scheme.TraceFill : Scheme.DimmedFill);
        g.fillPolygon(xs, ys, w + 3);
        g.setColor(live ? Scheme.Trace : Scheme.Dimmed);
        // Only the w+1 trace points are stroked, so the outline does not run down the closing
        // corners.
        g.drawPolyline(xs, ys, w + 1);
    }
}
