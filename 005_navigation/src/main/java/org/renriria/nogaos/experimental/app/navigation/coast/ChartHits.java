package org.renriria.nogaos.experimental.app.navigation.coast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// Which chart object the pointer is on.
///
/// The chart records every object it draws while it paints, so a pointer lookup only scans
/// the recorded list instead of drawing again.
///
/// Points and boxes are kept apart: a point is reached from the pixels around it, while a
/// box (the drawn rectangle of a name) is reached only inside its rectangle.
///
/// @param <T>  what an object is
public final class ChartHits<T>
{
    private final List<T> pointObjects = new ArrayList<>();
    /**
     * Parallel to pointObjects by index; the arrays can be longer than the list, and the list's
     * size is the count.
     */
    private int[] pointXs = new int[256];
    private int[] pointYs = new int[256];
    private final List<T> boxObjects = new ArrayList<>();
    private int[] boxes = new int[1024];

    /// Forgets everything: the chart has just been painted again.
    public void clear()
    {
        // Only the lists are cleared. The arrays keep their size, and the stale entries are
        // overwritten as new objects arrive.
        pointObjects.clear();
        boxObjects.clear();
    }

    /// A point the pointer can reach.
    ///
    /// @param object  what stands there
    /// @param x       its pixel
    /// @param y       its pixel
    public void point(final T object, final int x, final int y)
    {
        final int count = pointObjects.size();
        if (pointXs.length <= count)
        {
            // Reached only when count equals the length, so this doubles the arrays; the length
            // never starts at zero.
            pointXs = Arrays.copyOf(pointXs, count * 2);
            pointYs = Arrays.copyOf(pointYs, count * 2);
        }
        pointXs[count] = x;
        pointYs[count] = y;
        pointObjects.add(object);
    }

    /// A rectangle the pointer can reach — the drawn rectangle of a name.
    ///
    /// @param object  what the name names
    /// @param x       the left edge
    /// @param top     the top edge
    /// @param width   the width of the text
    /// @param height  the height of the line
    public void box(final T object, final int x, final int top, final int width, final int height)
    {
        final int count = boxObjects.size();
        // Four ints per box: x, top, width, height.
        if (boxes.length < (count + 1) * 4)
        {
            boxes = Arrays.copyOf(boxes, boxes.length * 2);
        }
        boxes[count * 4] = x;
        boxes[count * 4 + 1] = top;
        boxes[count * 4 + 2] = width;
        boxes[count * 4 + 3] = height;
        boxObjects.add(object);
    }

    /// What the pixel is on: the last drawn rectangle containing it, else the nearest point
    /// within reach of the pixel.
    ///
    /// @param x       the pixel
    /// @param y       the pixel
    /// @param radius  how far from a point anything still counts
    /// @return        the object, {@code null} when nothing is near enough
    public @Nullable T at(final int x, final int y, final int radius)
    {
        // Scanned from the last recorded box, so where names overlap the one drawn on top wins.
        // Any box containing the pixel beats every point, however near.
        for (int index = boxObjects.size() - 1; index >= 0; index--)
        {
            final int offset = index * 4;
            // The left and top edges are inside; the right and bottom edges are outside.
            if (x >= boxes[offset]
                    && x < boxes[offset] + boxes[offset + 2]
                    && y >= boxes[offset + 1]
                    && y < boxes[offset + 1] + boxes[offset + 3])
            {
                return boxObjects.get(index);
            }
        }
        @Nullable T nearest = null;
        // With a strict comparison, a point exactly at the radius still counts: for radius 5, 25 <
        // 26. On a tie, the first recorded point wins.
        int best = radius * radius + 1; // squared pixels: anything up to the radius counts
        for (int index = 0; index < pointObjects.size(); index++)
        {
            final int dx = pointXs[index] - x;
            final int dy = pointYs[index] - y;
            final int distance = dx * dx + dy * dy;
            if (distance < best)
            {
                best = distance;
                nearest = pointObjects.get(index);
            }
        }
        return nearest;
    }
}
