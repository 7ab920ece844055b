package org.renriria.nogaos.experimental.app.blood;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.renriria.nogaos.api.gui.Fonts;

/**
 * One chapter's picture: a fixed 760 x 500 board, scaled uniformly (never distorted) into
 * the canvas.
 */
public abstract class Board extends JPanel {

    /** The board's virtual size. */
    public static final int WIDTH = 760;
    public static final int HEIGHT = 500;

    /** The part of the board the pictures draw into; the card region starts below it. */
    public static final int PICTURE_HEIGHT = 350;

    /**
     * Shared colours of all boards.
     */
    public static final Color BACKDROP = new Color(0xFC, 0xEF, 0xEA);
    public static final Color INK = new Color(0x33, 0x33, 0x33);
    public static final Color TITLE_INK = new Color(0xB7, 0x1C, 0x1C);

    /** Boards are vector art; this caps the magnification on large canvases. */
    private static final double MAX_SCALE = 1.6;

    /**
     * 350 + 6 = 356, a small gap between picture and card.
     */
    private static final int CARD_TOP = PICTURE_HEIGHT + 6;
    private static final int CARD_MARGIN = 10;
    private static final int CARD_PADDING = 14;
    private static final Color CARD = Color.WHITE;
    private static final Color CARD_EDGE = new Color(0xE3, 0xB9, 0xB0);

    private final Font titleFont = Fonts.uiBold().deriveFont(26f);
    private final Font textFont = Fonts.ui().deriveFont(23f);

    private String cardTitle = "";
    private String cardText = "";
    /**
     * A no-op until the app sets one, so setCard works before setOnCardChanged is called.
     */
    private Runnable onCardChanged = () -> { };

    protected Board() {
        setBackground(BACKDROP);
        setOpaque(true);
        setFocusable(true);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A click takes the focus so that keyTyped reaches typed().
                requestFocusInWindow();
                pressed(toBoard(e.getPoint()));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                dragged(toBoard(e.getPoint()));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                released(toBoard(e.getPoint()));
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                moved(toBoard(e.getPoint()));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                typed(e.getKeyChar());
            }
        });
    }

    /** Extra controls placed below the board. */
    public List<JComponent> controls() {
        return List.of();
    }

    /** Called when the reader leaves the chapter. Default: nothing. */
    public void leave() {
    }

    /**
     * The words a read-aloud speaks: the card title and text.
     *
     * @return the spoken text
     */
    public String spokenText() {
        return cardTitle + ". " + cardText;
    }

    public String cardTitle() {
        return cardTitle;
    }

    public String cardText() {
        return cardText;
    }

    /**
     * Tells the surrounding app that the card text changed, so reading aloud can follow.
     *
     * @param onCardChanged what to do on every change
     */
    public void setOnCardChanged(Runnable onCardChanged) {
        this.onCardChanged = onCardChanged;
    }

    /**
     * Sets the card text under the picture.
     *
     * @param title the card title
     * @param text the card text
     */
    protected final void setCard(String title, String text) {
        // An unchanged card neither repaints nor calls back, so reading aloud does not restart.
        if (title.equals(cardTitle) && text.equals(cardText)) {
            return;
        }
        cardTitle = title;
        cardText = text;
        // Only the card region, from y 356 to 500, is redrawn.
        repaintBoard(new Rectangle2D.Double(0, CARD_TOP, WIDTH, HEIGHT - CARD_TOP));
        // This runs after the fields are updated, so spokenText() already returns the new card.
        onCardChanged.run();
    }

    /**
     * Draws the chapter picture; the graphics are already transformed to board units.
     */
    protected abstract void paintPicture(Graphics2D g);

    protected void pressed(Point2D p) {
    }

    protected void dragged(Point2D p) {
    }

    protected void released(Point2D p) {
    }

    protected void moved(Point2D p) {
    }

    protected void typed(char key) {
    }

    @Override
    public Dimension getPreferredSize() {
        // The preferred size is the virtual size. The real size may differ, and scale() adapts to
        // it.
        return new Dimension(WIDTH, HEIGHT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        double scale = scale();
        // The scale is 0 while the component has zero width or height, for example before layout.
        // Nothing is drawn then.
        if (scale <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.translate(left(scale), top(scale));
            g2.scale(scale, scale);
            // The picture draws on its own copy, so colour, stroke, clip or transform changes it
            // makes do not reach paintCard.
            Graphics2D picture = (Graphics2D) g2.create();
            try {
                paintPicture(picture);
            } finally {
                picture.dispose();
            }
            paintCard(g2);
        } finally {
            g2.dispose();
        }
    }

    /** The white card under the picture with the auto-wrapped chapter text. */
    private void paintCard(Graphics2D g) {
        RoundRectangle2D card = new RoundRectangle2D.Double(CARD_MARGIN, CARD_TOP,
                WIDTH - 2 * CARD_MARGIN, HEIGHT - CARD_TOP - 4, 20, 20);
        g.setColor(CARD);
        g.fill(card);
        g.setColor(CARD_EDGE);
        g.draw(card);

        int x = CARD_MARGIN + CARD_PADDING;
        // Text wraps at 760 - 20 - 28 = 712 board units.
        int width = WIDTH - 2 * CARD_MARGIN - 2 * CARD_PADDING;
        int y = CARD_TOP + 10;

        g.setFont(titleFont);
        g.setColor(TITLE_INK);
        FontMetrics titleMetrics = g.getFontMetrics();
        y += titleMetrics.getAscent();
        g.drawString(cardTitle, x, y);
        // A 2-unit gap separates the title from the body text.
        y += titleMetrics.getDescent() + 2;

        g.setFont(textFont);
        g.setColor(INK);
        FontMetrics metrics = g.getFontMetrics();
        for (String line : Wrap.lines(cardText, metrics::stringWidth, width)) {
            y += metrics.getAscent();
            g.drawString(line, x, y);
            y += metrics.getDescent() + 1;
        }
    }

    /**
     * Draws text centred on {@code cx}, word-wrapped to {@code width}.
     *
     * @param g the graphics
     * @param text the text
     * @param font the font
     * @param cx the horizontal centre
     * @param y the baseline of the first line
     * @param width the wrapping width
     */
    protected static void drawCentred(Graphics2D g, String text, Font font,
            double cx, double y, int width) {
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        double baseline = y;
        for (String line : Wrap.lines(text, metrics::stringWidth, width)) {
            g.drawString(line, (float) (cx - metrics.stringWidth(line) / 2.0), (float) baseline);
            // getHeight() includes leading, so wrapped lines do not touch.
            baseline += metrics.getHeight();
        }
    }

    /**
     * Converts a mouse position into board coordinates.
     *
     * @param p the position in canvas pixels
     * @return the board position, or a point outside the board in a degenerate layout
     */
    protected final Point2D toBoard(Point p) {
        double scale = scale();
        if (scale <= 0) {
            // (-1, -1) lies outside the board, so hit tests on it find nothing.
            return new Point2D.Double(-1, -1);
        }
        // This inverts the translate-then-scale done in paintComponent.
        return new Point2D.Double((p.x - left(scale)) / scale, (p.y - top(scale)) / scale);
    }

    /**
     * Repaints a board rectangle, padded against screen scaling rounding.
     *
     * @param area the dirty rectangle in board coordinates
     */
    protected final void repaintBoard(Rectangle2D area) {
        double scale = scale();
        // There are 2 extra pixels on each side, hence -2 here and +4 on the size, so fractional
        // scaling does not leave edges stale.
        int x = (int) Math.floor(left(scale) + area.getX() * scale) - 2;
        int y = (int) Math.floor(top(scale) + area.getY() * scale) - 2;
        repaint(x, y, (int) Math.ceil(area.getWidth() * scale) + 4,
                (int) Math.ceil(area.getHeight() * scale) + 4);
    }

    /**
     * Creates a bold button sized for use below the board.
     *
     * @param text the button text
     * @param action what happens on click
     * @return the button
     */
    protected static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.setFont(Fonts.uiBold());
        // The width is at least 120, otherwise text width plus 24, and the height is 40.
        button.setPreferredSize(new Dimension(Math.max(120, button.getPreferredSize().width + 24), 40));
        button.addActionListener(e -> action.run());
        return button;
    }

    private double scale() {
        // The scale is uniform, using the smaller of the two ratios, and capped at 1.6. A 1140 x
        // 600 canvas gives min(1.5, 1.2) = 1.2. The board is drawn at 912 x 600, 114 px from the
        // left and 0 from the top.
        return Math.min(MAX_SCALE, Math.min((double) getWidth() / WIDTH, (double) getHeight() / HEIGHT));
    }

    private double left(double scale) {
        return (getWidth() - WIDTH * scale) / 2.0;
    }

    private double top(double scale) {
        return (getHeight() - HEIGHT * scale) / 2.0;
    }
}
