package org.renriria.nogaos.experimental.app.newspaper;

import java.awt.Rectangle;

import org.jspecify.annotations.Nullable;

/**
 * One text or picture box on a page: its kind, its bounds in page points, its default type size,
 * its number of columns and an optional preset image.
 *
 * @param preset the key of the image to ship with this picture box, or {@code null}
 */
public record Slot(
    Kind kind, int x, int y, int width, int height, float size, int columns,
    @Nullable String preset) {

  public enum Kind {
    MASTHEAD, DATE, FOLIO, HEADLINE, STORY, PICTURE, CAPTION;

    /** Whether the slot's text is stored with its page. */
    public boolean ownsText() {
      // Masthead and date text belong to the paper, not the page. Folio has no stored text.
      return this == HEADLINE || this == STORY || this == CAPTION;
    }

    /** Whether the slot takes typed text. */
    public boolean isWritten() {
      // True for masthead, date, headline, story and caption.
      return this != FOLIO && this != PICTURE;
    }

    public boolean isOneLine() {
      return this == MASTHEAD || this == DATE;
    }
  }

  /** A one-column slot without a preset. */
  public static Slot of(Kind kind, int x, int y, int width, int height, float size) {
    return new Slot(kind, x, y, width, height, size, 1, null);
  }

  /** A flowing text box of {@code columns} newspaper columns. */
  public static Slot story(int x, int y, int width, int height, int columns) {
    // Stories start at 12 points.
    return new Slot(Kind.STORY, x, y, width, height, Layout.BODY_SIZE, columns, null);
  }

  /** An empty picture box, ready to be filled. */
  public static Slot picture(int x, int y, int width, int height) {
    // Size 0, since a picture sets no type.
    return new Slot(Kind.PICTURE, x, y, width, height, 0f, 1, null);
  }

  /** A copy shipping {@code key}'s image. */
  public Slot withPreset(String key) {
    return new Slot(kind, x, y, width, height, size, columns, key);
  }

  public Rectangle bounds() {
    return new Rectangle(x, y, width, height);
  }
}
