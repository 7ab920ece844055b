package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.LongConsumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.renriria.nogaos.api.gui.Fonts;
import org.jspecify.annotations.Nullable;

/**
 * The radio panorama: the trace of the captured band, centre ±1.2 MHz, over a waterfall of the
 * frames before it. The tuned channel is marked, the squelch drawn as a line, and a click gives the
 * frequency under the pointer.
 */
public final class PanoramaView extends JComponent {

    /** Half the captured band. */
    private static final long HalfSpanHz = 1_200_000;
    /** The trace's scale: 0 dB at the top, Floor at the bottom. */
    private static final double Floor = -100.0;
    /** The waterfall's colour scale runs over these dB. */
    private static final double WaterfallLow = -90.0;
    private static final double WaterfallHigh = -20.0;

    // Margins around the plot; the bottom one follows the font height.
    private static final int Left = 30;
    private static final int Right = 10;
    private static final int Top = 6;
    /** The share of the plot's height the trace takes; the waterfall has the rest. */
    private static final double TraceShare = 0.45;

    private static final int[] Palette = Scheme.waterfall();

    private final LongConsumer onClickHz;

    private long centreHz;
    private long tunedHz;
    private int channelHz;
    private @Nullable Double squelchDb;
    private boolean live;
    private float @Nullable [] latest;
    private @Nullable BufferedImage waterfall;

    private int[] xs = new int[0];
    private int[] ys = new int[0];

    public PanoramaView(final LongConsumer onClickHz) {
        this.onClickHz = onClickHz;
        setPreferredSize(new Dimension(100, 200));
        setOpaque(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                final int w = plotWidth();
                final int x = e.getX() - Left;
                if (x < 0 || x > w) return;
                onClickHz.accept(hzAt(x, w));
            }
        });
    }

    /** A new frame: 2048 dBFS bins over the captured band, the most negative frequency first. */
    public void addFrame(final float[] bins) {
        latest = bins;
        scroll(bins);
        repaint();
    }

    /** The centre of the captured band. A new centre starts a new waterfall. */
    public void setCentre(final long hz) {
        if (hz == centreHz) return;
        centreHz = hz;
        waterfall = null;
        latest = null;
        repaint();
    }

    /** The tuned frequency and the width of its channel. */
    public void setTuned(final long hz, final int channelHz) {
        tunedHz = hz;
        this.channelHz = channelHz;
        repaint();
    }

    /** The squelch level in the panorama's dB, or null for none. */
    public void setSquelch(final @Nullable Double db) {
        squelchDb = db;
        repaint();
    }

    /** While nothing plays, the plot is veiled. */
    public void setLive(final boolean playing) {
        live = playing;
        repaint();
    }

    private int plotWidth() {
        return Math.max(1, getWidth() - Left - Right);
    }

    /** The frequency x pixels into a plot w wide. */
    private long hzAt(final int x, final int w) {
        return centreHz - HalfSpanHz + Math.round(2.0 * HalfSpanHz * x / w);
    }

    private int xOf(final long hz, final int w) {
        return Left + (int) Math.round((hz - (centreHz - HalfSpanHz)) * (double) w / (2 * HalfSpanHz));
    }

    /** Moves the waterfall down one row and writes the frame in at the top. */
    private void scroll(final float[] bins) {
        final int w = plotWidth();
        @Nullable BufferedImage image = waterfall;
        if (image == null || image.getWidth() != w) {
            image = new BufferedImage(w, 256, BufferedImage.TYPE_INT_RGB);
            final var ground = image.createGraphics();
            ground.setColor(new Color(Palette[0]));
            ground.fillRect(0, 0, w, 256);
            ground.dispose();
            waterfall = image;
        }
        final int h = image.getHeight();
        final int[] rows = image.getRGB(0, 0, w, h - 1, null, 0, w);
        image.setRGB(0, 1, w, h - 1, rows, 0, w);
        for (int x = 0; x < w; x++) {
            image.setRGB(x, 0, colour(loudest(bins, x, w)));
        }
    }

    /** The loudest bin that falls in column c of w, so no peak is lost. */
    private static float loudest(final float[] bins, final int c, final int w) {
        final int from = (int) ((long) c * bins.length / w);
        final int to = Math.max(from + 1, (int) ((long) (c + 1) * bins.length / w));
        float loudest = -200f;
        for (int b = from; b < to && b < bins.length; b++) loudest = Math.max(loudest, bins[b]);
        return loudest;
    }

    private static int colour(final float db) {
        final double t = Math.max(0, Math.min(1, (db - WaterfallLow) / (WaterfallHigh - WaterfallLow)));
        final double at = t * (Palette.length - 1);
        final int low = Math.min(Palette.length - 2, (int) at);
        final double mix = at - low;
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            final int a = (Palette[low] >> shift) & 0xff;
            final int b = (Palette[low + 1] >> shift) & 0xff;
            rgb |= (int) Math.round(a + (b - a) * mix) << shift;
        }
        return rgb;
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        final var g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(Fonts.ui().deriveFont(10f));
            final FontMetrics fm = g.getFontMetrics();
            final int bottom = fm.getHeight() + 4;
            final int w = plotWidth();
            final int h = Math.max(2, getHeight() - Top - bottom);
            final int traceH = Math.max(1, (int) (h * TraceShare));
            final int fallY = Top + traceH;
            final int fallH = h - traceH;

            g.setColor(Scheme.Background);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Scheme.Plot);
            g.fillRect(Left, Top, w, traceH);
            final @Nullable BufferedImage image = waterfall;
            if (image != null) {
                g.drawImage(image, Left, fallY, Left + w, fallY + fallH, 0, 0, image.getWidth(),
                        Math.min(image.getHeight(), fallH), null);
            } else {
                g.setColor(Scheme.Plot.darker());
                g.fillRect(Left, fallY, w, fallH);
            }
            paintScale(g, fm, w, traceH, Top + h);

            final float @Nullable [] shown = latest;
            if (shown != null && shown.length > 0) paintTrace(g, shown, w, traceH);

            // The tuned channel: a tinted band with its edges, and a hairline at its middle.
            final int x = xOf(tunedHz, w);
            final int half = Math.max(1, (int) Math.round(channelHz / 2.0 * w / (2 * HalfSpanHz)));
            g.setClip(Left, Top, w + 1, h);
            g.setColor(Scheme.Band);
            g.fillRect(x - half, Top, 2 * half, h);
            g.setColor(Scheme.BandEdge);
            g.drawLine(x - half, Top, x - half, Top + h);
            g.drawLine(x + half, Top, x + half, Top + h);
            g.setColor(Scheme.Centre);
            g.drawLine(x, Top, x, Top + h);
            final @Nullable Double squelch = squelchDb;
            if (squelch != null) {
                final int y = Top + (int) Math.round(traceH * Math.max(0, Math.min(1, squelch / Floor)));
                g.setColor(Scheme.Squelch);
                g.drawLine(Left, y, Left + w, y);
            }
            if (!live) {
                g.setColor(Scheme.Veil);
                g.fillRect(Left, Top, w, h);
            }
        } finally {
            g.dispose();
        }
    }

    private void paintScale(final Graphics2D g, final FontMetrics fm, final int w, final int traceH,
                            final int baselineTop) {
        for (int db = 0; db >= Floor; db -= 20) {
            final int y = Top + (int) Math.round(traceH * (db / Floor));
            g.setColor(Scheme.Grid);
            g.drawLine(Left, y, Left + w, y);
            g.setColor(Scheme.Text);
            final var label = Integer.toString(db);
            g.drawString(label, Left - 4 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
        }
        // A tick at each whole 200 kHz, labelled in MHz on every whole MHz and half MHz.
        final long first = Math.floorDiv(centreHz - HalfSpanHz + 199_999, 200_000) * 200_000;
        final int baseline = baselineTop + 2 + fm.getAscent();
        for (long hz = first; hz <= centreHz + HalfSpanHz; hz += 200_000) {
            final int x = xOf(hz, w);
            g.setColor(Scheme.Grid);
            g.drawLine(x, Top, x, Top + traceH);
            if (hz % 400_000 != (centreHz % 400_000)) continue;
            final var label = String.format("%.1f", hz / 1e6);
            final int width = fm.stringWidth(label);
            g.setColor(Scheme.Text);
            g.drawString(label, Math.max(0, Math.min(getWidth() - width, x - width / 2)), baseline);
        }
    }

    private void paintTrace(final Graphics2D g, final float[] shown, final int w, final int traceH) {
        if (xs.length != w + 3) {
            xs = new int[w + 3];
            ys = new int[w + 3];
        }
        for (int c = 0; c <= w; c++) {
            final double fraction = Math.max(0, Math.min(1, loudest(shown, Math.min(c, w - 1), w) / Floor));
            xs[c] = Left + c;
            ys[c] = Top + (int) Math.round(traceH * fraction);
        }
        xs[w + 1] = Left + w; ys[w + 1] = Top + traceH;
        xs[w + 2] = Left;     ys[w + 2] = Top + traceH;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(live ? Scheme.TraceFill : Scheme.DimmedFill);
        g.fillPolygon(xs, ys, w + 3);
        g.setColor(live ? Scheme.Trace : Scheme.Dimmed);
        g.drawPolyline(xs, ys, w + 1);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }
}
