package org.renriria.nogaos.experimental.app.blood;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Greedy word wrapping for the texts drawn on the boards. */
public final class Wrap {

    private Wrap() {
    }

    /**
     * Breaks the text at spaces into lines that each measure at most {@code width}; '\n' is a hard
     * break. A word wider than the width stands on a line of its own. Empty text gives no lines.
     *
     * @param text the text
     * @param measure the width of a piece of text, e.g. {@code FontMetrics::stringWidth}
     * @param width the widest a line may measure
     * @return the lines, without leading or trailing spaces
     */
    public static List<String> lines(final String text, final ToIntFunction<String> measure, final int width) {
        List<String> lines = new ArrayList<>();
        if (text.isBlank()) {
            return lines;
        }
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                // The first word of a line always goes on it, so a long word cannot loop.
                if (!line.isEmpty() && measure.applyAsInt(line + " " + word) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
