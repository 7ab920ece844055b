package org.renriria.nogaos.experimental.app.newspaper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

/**
 * Wraps text into lines, distributes it over a slot's columns and fits a headline to its box: the
 * pure part of setting type.
 *
 * <p>Everything here takes a width measure rather than touching fonts or the screen, so it can be
 * used without a graphics context.
 *
 * <p>Text that does not fit is cut and the last line kept ends in {@link #MORE}.
 */
public final class TextFlow {

  private TextFlow() {}

  /** The mark left where set text has been cut short. */
  public static final String MORE = "\u2026";

  /** The leading a slot's block sets at, as a multiple of its point size. */
  public static final double LEADING = 1.2;

  /** Text distributed over a slot's columns, and whether it could all be set. */
  public record Flow(List<List<String>> columns, boolean cut) {}

  /**
   * Breaks {@code words} into lines no wider than {@code width}, honouring the text's own newlines.
   *
   * @param width  the measure available, in whatever unit {@code measure} answers
   * @param measure the advance width of a string at the size being set
   */
  public static List<String> wrap(String words, double width, ToDoubleFunction<String> measure) {
    List<String> lines = new ArrayList<>();
    // The -1 limit keeps trailing empty strings, so "a\n" gives two lines, the second empty.
    for (String paragraph : words.split("\n", -1)) {
      StringBuilder line = new StringBuilder();
      // Runs of spaces collapse, since empty words are skipped.
      for (String word : paragraph.split(" ", -1)) {
        if (word.isEmpty()) {
          continue;
        }
        // The whole candidate line is measured, spaces included, not a sum of word widths.
        String tried = line.isEmpty() ? word : line + " " + word;
        if (measure.applyAsDouble(tried) <= width) {
          line.setLength(0);
          line.append(tried);
        } else {
          if (!line.isEmpty()) {
            lines.add(line.toString());
            line.setLength(0);
          }
          // One word wider than the measure is wrapped inside itself rather than clipped.
          String rest = word;
          // A single letter wider than the measure is kept as it is, so the loop always ends.
          while (measure.applyAsDouble(rest) > width && rest.length() > 1) {
            int cut = longestFitting(rest, width, measure);
            lines.add(rest.substring(0, cut));
            rest = rest.substring(cut);
          }
          line.append(rest);
        }
      }
      // An empty paragraph still produces an empty line.
      lines.add(line.toString());
    }
    return lines;
  }

  /**
   * Sets {@code words} in {@code columns} newspaper columns of {@code linesPerColumn} lines each,
   * filling the first column down before starting the next, as a column reads.
   *
   * @param columnWidth the measure of one column, in {@code measure}'s unit
   * @return the columns, and whether any of the text was cut to fit
   */
  public static Flow flow(
      String words, int columns, double columnWidth, int linesPerColumn,
      ToDoubleFunction<String> measure) {
    List<String> lines = new ArrayList<>(wrap(words, columnWidth, measure));
    // A trailing empty line is the text's shape, not content to set.
    while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
      lines.remove(lines.size() - 1);
    }
    int room = Math.max(0, columns * linesPerColumn);
    boolean cut = lines.size() > room;
    // Example: 2 columns of 10 lines with 23 wrapped lines keeps 20. Line 20 is shortened to end
    // in the mark.
    if (cut && room > 0) {
      lines.subList(room, lines.size()).clear();
      lines.set(room - 1, ended(lines.get(room - 1), columnWidth, measure));
    } else if (cut) {
      lines.clear();
    }
    List<List<String>> out = new ArrayList<>();
    for (int c = 0; c < columns; c++) {
      // Example: 3 columns of 4 lines over 9 lines give lines 0-3, 4-7 and 8.
      int from = Math.min(lines.size(), c * linesPerColumn);
      int to = Math.min(lines.size(), from + linesPerColumn);
      out.add(List.copyOf(lines.subList(from, to)));
    }
    return new Flow(out, cut);
  }

  /**
   * Shrinks {@code words} one point at a time until it sets inside {@code height} at {@code width},
   * down to {@code floor}, which is returned when no larger size fits.
   *
   * @param measureAt the measure to use at a given size
   */
  public static float fit(
      String words, float largest, float floor, double width, double height,
      DoubleFunction<ToDoubleFunction<String>> measureAt) {
    // Steps down one point from largest. A size of floor or below is never tested, and floor is
    // returned regardless.
    for (float size = largest; size > floor; size--) {
      int lines = wrap(words, width, measureAt.apply(size)).size();
      // Half a point of slack absorbs rounding: 3 lines at 20 points need 72 and fit a height of
      // 71.6.
      if (lines * size * LEADING <= height + 0.5) {
        return size;
      }
    }
    return floor;
  }

  /**
   * How many lines of {@code size} fit in {@code height}, rounded down but at least one.
   */
  public static int linesIn(double height, double size) {
    // Example: height 100 at 12 points gives 100.5 / 14.4 = 6.98, so 6 lines.
    return Math.max(1, (int) Math.floor((height + 0.5) / (size * LEADING)));
  }

  /** {@code line} shortened to end in {@value #MORE}, set within {@code width}. */
  private static String ended(String line, double width, ToDoubleFunction<String> measure) {
    String kept = line.stripTrailing();
    // A line may shrink to nothing, leaving only the mark.
    while (!kept.isEmpty() && measure.applyAsDouble(kept + MORE) > width) {
      kept = kept.substring(0, kept.length() - 1).stripTrailing();
    }
    return kept + MORE;
  }

  /** The longest prefix of {@code word}, at least one letter, that sets within {@code width}. */
  private static int longestFitting(String word, double width, ToDoubleFunction<String> measure) {
    // Starts at one letter, so every cut makes progress.
    int length = 1;
    while (length < word.length() && measure.applyAsDouble(word.substring(0, length + 1)) <= width) {
      length++;
    }
    return length;
  }
}
