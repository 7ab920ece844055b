package org.renriria.nogaos.experimental.app.trig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * Two bars side by side, growing from a line that runs through zero.
 *
 * <p>The bar reaches up the screen when the number is positive and down when it is negative, so a negative number is
 * a negative length in the picture instead of an absolute number wearing a minus sign.
 */
public final class BarsPanel extends Board {

    private static final Messages messages = Messages.of(BarsPanel.class);

    /** Panel width in board units. */
    public static final int BOARD_WIDTH = 260;

    /** Centre of the height bar, in board units. */
    public static final int HEIGHT_BAR_X = 65;
    /** Centre of the width bar, in board units. */
    public static final int WIDTH_BAR_X = 195;

    private static final int BAR_WIDTH = 30;

    private static final Color TRACK = Color.WHITE;

    private static final BasicStroke THIN = new BasicStroke(1f);

    /* Every signed number from -100 to 100, prepared once, indexed by value + 100. */
    private static final String[] NUMBERS = numbers();

    private final Wheel wheel;

    /** Each bar carries its own strings, read once. */
    private final Gauge heightGauge = new Gauge("bar.height", HEIGHT_BAR_X, WheelPanel.HEIGHT_COLOR);
    private final Gauge widthGauge = new Gauge("bar.width", WIDTH_BAR_X, WheelPanel.WIDTH_COLOR);

    private final Font titleFont = Fonts.uiBold().deriveFont(18f);
    private final Font nameFont = Fonts.ui().deriveFont(Font.ITALIC, 16f);
    private final Font numberFont = Fonts.uiBold().deriveFont(32f);
    private final Font cueFont = Fonts.ui().deriveFont(15f);

    private final Line2D.Double line = new Line2D.Double();
    private final Rectangle2D.Double rect = new Rectangle2D.Double();

    private boolean grownUpNames;

    /**
     * @param wheel the wheel whose lengths these bars draw.
     */
    public BarsPanel(final Wheel wheel) {
        super(BOARD_WIDTH, WheelPanel.BOARD_HEIGHT);
        this.wheel = wheel;
    }

    /** Whether sine and cosine appear under the bars, with the formula that makes each of them. */
    public void setGrownUpNames(final boolean grownUpNames) {
        this.grownUpNames = grownUpNames;
        repaint();
    }

    @Override
    protected void paintBoard(final Graphics2D g) {
        // The height bar shows the sine and the width bar the cosine.
        paintBar(g, heightGauge, wheel.height(), wheel.sine());
        paintBar(g, widthGauge, wheel.width(), wheel.cosine());
    }

    private void paintBar(final Graphics2D g, final Gauge gauge, final int value, final double exact) {
        int cx = gauge.x;
        // The track runs from 75 to 275, and the zero line at 175 is its middle. A value from -100
        // to 100 therefore stays within the track.
        int top = 75;
        int bottom = 275;

        // The track the bar can fill.
        rect.setRect(cx - BAR_WIDTH / 2.0, top, BAR_WIDTH, bottom - top);
        g.setColor(TRACK);
        g.fill(rect);
        g.setStroke(THIN);
        g.setColor(WheelPanel.FAINT);
        g.draw(rect);

        // The bar itself, up from the zero line for positive values and down for negative ones.
        rect.setRect(cx - BAR_WIDTH / 2.0, Math.min(175, 175 - value), BAR_WIDTH, Math.abs(value));
        g.setColor(gauge.color);
        g.fill(rect);

        // The zero line.
        g.setColor(WheelPanel.INK);
        line.setLine(cx - BAR_WIDTH / 2.0 - 8, 175, cx + BAR_WIDTH / 2.0 + 8, 175);
        g.draw(line);

        // Title, grown-up name if asked for, and the number.
        g.setColor(gauge.color);
        centred(g, gauge.title, titleFont, cx, 34);
        if (grownUpNames) {
            centred(g, gauge.name, nameFont, cx, 56);
        }
        // A value outside -100 to 100 falls outside the table and throws
        // ArrayIndexOutOfBoundsException.
        centred(g, NUMBERS[value + 100], numberFont, cx, 312);

        // A negative number also says so in words.
        g.setColor(WheelPanel.INK);
        if (value < 0) {
            centred(g, gauge.negative, cueFont, cx, 334);
        }

        if (grownUpNames) {
            // Formatted for the current language, so the decimal separator follows it.
            String exactly = Wheel.twoDecimals(exact, I18n.language().locale());
            // The formula text takes the angle and the two-decimal exact value, so it is filled on
            // each paint.
            centred(g, messages.t(gauge.formulaKey, wheel.angle(), exactly), cueFont, cx, 358);
        }
    }

    private static void centred(final Graphics2D g, final String text, final Font font, final int cx, final int y) {
        g.setFont(font);
        g.drawString(text, cx - g.getFontMetrics().stringWidth(text) / 2f, y);
    }

    private static String[] numbers() {
        // 201 entries hold -100 to 100 inclusive; the entry at index 0 is -100.
        String[] labels = new String[201];
        for (int value = 0; value < labels.length; value++) {
            labels[value] = Wheel.signed(value - 100);
        }
        return labels;
    }

    /** One bar's own strings and position, read once and held. */
    private static final class Gauge {
        private final int x;
        private final Color color;
        private final String title;
        private final String name;
        private final String negative;
        private final String formulaKey;

        private Gauge(final String key, final int x, final Color color) {
            this.x = x;
            this.color = color;
            // Keys are the bar's key plus a suffix, for example "bar.height.title".
            this.title = messages.t(key + ".title");
            this.name = messages.t(key + ".name");
            this.negative = messages.t(key + ".negative");
            // Only the key is held, because the text needs the current angle each time.
            this.formulaKey = key + ".formula";
        }
    }
}
