/*
 * Lays out pictures side by side on one logical board and scales them together to fit the panel,
 * with an optional control above and a row of controls under each picture. addColumn appends
 * pictures left to right, and the running boardWidth becomes each new column's offset. doLayout
 * works out a single clamped scale, centres the board, sets the bounds of each picture and
 * control, and then calls separateUnders to shrink and push apart the controls under the pictures.
 * getPreferredSize and doLayout both reserve vertical room through controlsHeight, so the two stay
 * consistent.
 */
package org.renriria.nogaos.experimental.app.space;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jspecify.annotations.Nullable;

/// Scales and places the pictures of one lesson in display space; the pictures keep
/// their own coordinates, so resizing scales each one alike.
public final class Stage extends JPanel
{
    /**
     * Upper and lower bounds on the board scale; below the lower bound the board stays at 0.3 and
     * overflows the panel instead of shrinking further.
     */
    private static final double MAX_SCALE = 1.6;

    private static final double MIN_SCALE = 0.3;

    // The slack around the pictures.
    private static final int MARGIN = 12;

    /**
     * Space between the top control, the board and the controls row, and between neighbouring
     * controls in that row.
     */
    private static final int GAP = 8;

    private final int boardHeight;

    private final List<Column> columns = new ArrayList<>();

    private @Nullable JComponent top;

    /**
     * Grows by each column's logical width, so it is also the offset of the next column added.
     */
    private int boardWidth;

    public Stage(final int boardHeight)
    {
        // No layout manager, so components get their positions only from the setBounds calls in
        // doLayout.
        super(null);
        this.boardHeight = boardHeight;
        setBackground(SpaceColors.SPACE);
        setOpaque(true);
    }

    /// Adds one picture, with the run of controls lying under it.
    public void addColumn(final JComponent picture, final int logicalWidth, final @Nullable JComponent under)
    {
        // The offset is taken before boardWidth grows, so columns of width 640 and then 300 get
        // offsets 0 and 640.
        columns.add(new Column(picture, boardWidth, logicalWidth, under));
        boardWidth += logicalWidth;
        add(picture);

        if (under != null)
        {
            add(under);
        }
    }

    public void setTop(final JComponent top)
    {
        this.top = top;
        add(top);
    }

    @Override
    public Dimension getPreferredSize()
    {
        // The board at scale 1, plus room for the controls and a margin on every side.
        return new Dimension(boardWidth + 2 * MARGIN, boardHeight + controlsHeight() + 2 * MARGIN);
    }

    @Override
    public void doLayout()
    {
        final int availableWidth = getWidth() - 2 * MARGIN;
        final int availableHeight = getHeight() - 2 * MARGIN - controlsHeight();

        // Example: an 800×600 panel with a 640×360 board and 50 pixels of controls leaves 776×526,
        // giving ratios 1.2125 and about 1.46, so the scale is 1.2125.
        final double scale = Math.max(
                MIN_SCALE,
                Math.min(MAX_SCALE, Math.min((double) availableWidth / boardWidth, (double) availableHeight / boardHeight)));

        final int width = (int) Math.round(boardWidth * scale);
        final int height = (int) Math.round(boardHeight * scale);
        final int blockHeight = height + controlsHeight();

        // Goes negative when the minimum scale makes the board wider than the panel, so the board
        // then overflows on both sides alike.
        final int boardX = (getWidth() - width) / 2;
        // Keeps the block from starting above the margin when it is taller than the panel.
        int y = Math.max(MARGIN, (getHeight() - blockHeight) / 2);

        final @Nullable JComponent above = top;

        if (above != null)
        {
            final Dimension preferred = above.getPreferredSize();
            // The top control is centred on the panel and made at least as wide as the scaled
            // board.
            place(above, preferred.width, y, preferred.height, getWidth() / 2, width);
            y += preferred.height + GAP;
        }

        final int boardY = y;
        final int underY = boardY + height + GAP;

        for (final Column column : columns)
        {
            // Each edge is rounded from its own scaled offset, so a column's right edge equals the
            // next column's left edge and rounding leaves no gaps or overlaps.
            final int left = boardX + (int) Math.round(column.offset * scale);
            final int right = boardX + (int) Math.round((column.offset + column.width) * scale);
            column.picture.setBounds(left, boardY, right - left, height);

            final @Nullable JComponent under = column.under;

            if (under != null)
            {
                final Dimension preferred = under.getPreferredSize();
                // The control is centred under its picture and made at least as wide as it.
                place(under, preferred.width, underY, preferred.height, (left + right) / 2, right - left);
            }
        }

        // Must run last, because it reads the bounds that the loop above has just set.
        separateUnders();
    }

    /// Keeps the controls under the pictures from overlapping one another or running off the stage,
    /// shrinking them first when the row is too wide.
    private void separateUnders()
    {
        final List<JComponent> row = new ArrayList<>();
        // Starting at minus GAP means n controls add up only n − 1 gaps.
        int total = -GAP;

        for (final Column column : columns)
        {
            final @Nullable JComponent under = column.under;

            if (under != null)
            {
                row.add(under);
                total += under.getWidth() + GAP;
            }
        }

        int excess = total - getWidth();

        if (excess > 0)
        {
            for (final JComponent under : row)
            {
                // Controls give up width in column order, each only down to its minimum width,
                // until the excess is gone; if every control is already at its minimum, the excess
                // remains.
                final int give = Math.min(excess, Math.max(0, under.getWidth() - under.getMinimumSize().width));
                under.setSize(under.getWidth() - give, under.getHeight());
                excess -= give;
            }
        }

        // This pass goes left to right and pushes each control right, so that it starts at least
        // GAP past the previous one.
        int nextX = 0;

        for (final JComponent under : row)
        {
            under.setLocation(Math.max(nextX, under.getX()), under.getY());
            nextX = under.getX() + under.getWidth() + GAP;
        }

        // This pass goes right to left and pulls each control back, so that none runs past the
        // right edge; the clamp at 0 takes priority, so a row that is still too wide can overlap
        // again.
        int limit = getWidth();
        for (int i = row.size() - 1; i >= 0; i--)
        {
            final JComponent under = row.get(i);
            under.setLocation(Math.max(0, Math.min(under.getX(), limit - under.getWidth())), under.getY());
            limit = under.getX() - GAP;
        }
    }

    /// Puts one control at a row, clamped so that it is neither cut off on the left nor cut off on the right.
    private void place(final JComponent control, final int preferredWidth, final int y, final int height,
                       final int centreX, final int spanWidth)
    {
        // The width lies between the span and the preferred width, capped at the panel width; x
        // then keeps the whole control inside the panel.
        final int width = Math.min(getWidth(), Math.max(spanWidth, preferredWidth));
        final int x = Math.max(0, Math.min(getWidth() - width, centreX - width / 2));
        control.setBounds(x, y, width, height);
    }

    private int controlsHeight()
    {
        final @Nullable JComponent above = top;
        final int unders = undersHeight();

        // Each part that is present adds its own GAP, and a part that is absent adds nothing.
        return (above == null ? 0 : above.getPreferredSize().height + GAP)
                + (unders == 0 ? 0 : unders + GAP);
    }

    private int undersHeight()
    {
        int height = 0;

        for (final Column column : columns)
        {
            final @Nullable JComponent under = column.under;

            if (under != null)
            {
                height = Math.max(height, under.getPreferredSize().height);
            }
        }

        return height;
    }

    /// Where one picture sits on the logical board, and any controls lying under it.
    private record Column(JComponent picture, int offset, int width, @Nullable JComponent under)
    {
    }
}
