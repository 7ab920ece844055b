package org.renriria.nogaos.experimental.app.newspaper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.ToDoubleFunction;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * Draws a {@link Page} -- the shared engine behind every view.
 *
 * <p>Three {@linkplain Mode modes} answer the question "which slots carry
 * dummy copy?": {@link Mode#SCREEN} shows hint text inside every empty slot,
 * {@link Mode#SKETCH} replaces it with grey bars and blocks, and
 * {@link Mode#PRINT} leaves empty slots empty.
 *
 * <p>The painter knows no GUI framework -- it draws into any
 * {@link Graphics2D}, including off-screen images. Everything is measured with
 * {@link Font#getStringBounds} on the same {@link Type} fonts used to draw.
 */
public final class PagePainter {

  private static final Messages messages = Messages.of(PagePainter.class);

  /** How the empty slots of a page are shown. */
  public enum Mode {
    /** On screen: hint text where nothing has been typed yet. */
    SCREEN,
    /** On paper: empty slots stay empty. */
    PRINT,
    /** Grey bars and blocks instead of any text. */
    SKETCH
  }

  /**
   * Index for {@link #paint(Graphics2D, Newspaper, int, Mode, int)} meaning
   * "no slot is being edited right now" -- the {@code editing} argument of
   * that method.
   */
  public static final int NONE = -1;

  /**
   * Identity transform, antialiasing and fractional metrics, matching the hints set in paint, so
   * widths measured here equal widths drawn at any scale.
   */
  private static final FontRenderContext MEASURE = new FontRenderContext(null, true, true);

  /** Space between adjacent text columns, in points. */
  private static final float GUTTER = 12f;
  /** Headlines never get below this many points, however long they are. */
  private static final float SMALLEST_HEADLINE = 12f;
  /** Headlines starting below this y get a rule drawn above them. */
  private static final int RULED_BELOW = 140;

  private static final Color INK = Colors.Text;
  private static final Color HINT = new Color(140, 140, 140);
  private static final Color EMPTY_PICTURE = new Color(236, 239, 244);
  private static final Color SKETCH_TEXT = new Color(170, 170, 170);
  private static final Color SKETCH_HEAD = new Color(90, 90, 90);
  private static final Color SKETCH_PICTURE = new Color(196, 206, 222);
  private static final Color FRAME = new Color(160, 160, 160);

  private PagePainter() {
  }

  /**
   * Draws page {@code index} of {@code paper} into {@code g} -- which must
   * already be scaled so that the 595 x 842 design rectangle fills it.
   *
   * @param editing the slot index whose text field is active in the editor,
   *                 or {@link #NONE}. That slot is drawn empty so the field
   *                 beneath it does not double up with the stored text.
   */
  public static void paint(Graphics2D g, Newspaper paper, int index, Mode mode, int editing) {
    Page page = paper.page(index);

    g.setColor(Colors.White);
    g.fillRect(0, 0, Layout.PAGE_WIDTH, Layout.PAGE_HEIGHT);

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Must stay on to match MEASURE; with integer metrics the drawn text would drift from the
    // measured widths used for centring and wrapping.
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    List<Slot> slots = page.layout().slots();
    for (int i = 0; i < slots.size(); i++) {
      Slot slot = slots.get(i);
      // NONE is -1 and never equals a slot index, so nothing is treated as edited.
      boolean edited = i == editing;
      switch (slot.kind()) {
        // The edited slot gets empty text, and the edited flag also suppresses the hint, so only
        // the editor field shows there.
        case MASTHEAD -> masthead(g, slot, edited ? "" : paper.name(), mode, edited);
        case DATE -> date(g, slot, edited ? "" : paper.date(), mode, edited);
        case FOLIO -> folio(g, slot, paper, index, mode);
        case HEADLINE -> headline(g, slot, edited ? "" : page.text(i), mode, edited);
        case STORY -> story(g, slot, edited ? "" : page.text(i), mode, edited);
        case CAPTION -> caption(g, slot, edited ? "" : page.text(i), mode, edited);
        case PICTURE -> picture(g, slot, page.picture(i), mode);
        default -> {
        }
      }
    }
  }

  /**
   * Renders the page to an off-screen image of the given width, keeping the
   * page proportions.
   */
  public static BufferedImage render(Newspaper paper, int index, Mode mode, int width) {
    // Keeps the 595 x 842 proportion, e.g. width 300 gives round(424.5...) = 425.
    int height = (int) Math.round(width * (double) Layout.PAGE_HEIGHT / Layout.PAGE_WIDTH);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    try {
      // paint expects the graphics already scaled to the design rectangle.
      double scale = width / (double) Layout.PAGE_WIDTH;
      g.scale(scale, scale);
      paint(g, paper, index, mode, NONE);
    } finally {
      // Disposed even if painting throws.
      g.dispose();
    }
    return image;
  }

  /**
   * Measures the width of a string in {@code font} the way the painter will
   * draw it.
   */
  public static ToDoubleFunction<String> measure(Font font) {
    return text -> font.getStringBounds(text, MEASURE).getWidth();
  }

  /**
   * The largest headline size at which {@code text} fits the slot
   * ({@link TextFlow#fit}), starting from the slot's own size and floored at
   * {@link #SMALLEST_HEADLINE}.
   */
  public static float headlineSize(Slot slot, String text) {
    return TextFlow.fit(text, slot.size(), SMALLEST_HEADLINE, slot.width(), slot.height(),
        size -> measure(Type.headline((float) size)));
  }

  /** The font a slot is drawn with, by slot kind and type size. */
  public static Font font(Slot.Kind kind, float size) {
    return switch (kind) {
      case MASTHEAD, HEADLINE -> Type.headline(size);
      case DATE, FOLIO -> Type.label(size);
      case STORY, PICTURE -> Type.body(size);
      case CAPTION -> Type.caption(size);
    };
  }

  // --- one painter per slot kind --------------------------------------------

  private static void masthead(Graphics2D g, Slot slot, String name, Mode mode, boolean edited) {
    // Sketch mode stands in the application name for a blank masthead; print mode shows nothing.
    String shown = !name.isBlank() ? name.strip()
        : mode == Mode.SKETCH ? messages.t("app.name")
        : mode == Mode.SCREEN && !edited ? messages.t("hint.masthead")
        : "";
    if (shown.isEmpty()) {
      return;
    }
    Font font = Type.headline(slot.size());
    double width = measure(font).applyAsDouble(shown);
    if (width > slot.width()) {
      // Assumes width grows in proportion to size, e.g. size 40, slot width 300, text width 400
      // gives 40 * 300 / 400 = 30 points.
      font = Type.headline((float) (slot.size() * slot.width() / width));
    }
    g.setFont(font);
    // Hint grey only when a hint is shown; the sketch-mode name is drawn in ink.
    g.setColor(name.isBlank() && mode != Mode.SKETCH ? HINT : INK);
    // Measured again because the shrunken font's width need not scale exactly.
    double shownWidth = measure(font).applyAsDouble(shown);
    drawCentredLine(g, shown, font, slot.x() + (slot.width() - shownWidth) / 2, slot);
  }

  private static void date(Graphics2D g, Slot slot, String date, Mode mode, boolean edited) {
    g.setColor(INK);
    g.setStroke(new BasicStroke(2f));
    // A 2-point stroke spreads 1 point each side of the line, so y + 1 puts its top edge on the
    // slot top.
    g.draw(new Line2D.Double(slot.x(), slot.y() + 1, slot.x() + slot.width(), slot.y() + 1));
    g.setStroke(new BasicStroke(0.75f));
    g.draw(new Line2D.Double(slot.x(), slot.y() + slot.height(), slot.x() + slot.width(), slot.y() + slot.height()));

    if (mode == Mode.SKETCH) {
      // A bar 30% wide starting at 35% is centred; minus 2 centres its 4-point height.
      bar(g, slot.x() + slot.width() * 0.35, slot.y() + slot.height() / 2.0 - 2, slot.width() * 0.3, 4, SKETCH_TEXT);
      return;
    }
    String shown = !date.isBlank() ? date.strip()
        : mode == Mode.SCREEN && !edited ? messages.t("hint.date")
        : "";
    if (shown.isEmpty()) {
      return;
    }
    Font font = Type.label(slot.size());
    g.setFont(font);
    g.setColor(date.isBlank() ? HINT : INK);
    double width = measure(font).applyAsDouble(shown);
    drawCentredLine(g, shown, font, slot.x() + (slot.width() - width) / 2, slot);
  }

  private static void folio(Graphics2D g, Slot slot, Newspaper paper, int index, Mode mode) {
    g.setColor(INK);
    g.setStroke(new BasicStroke(0.75f));
    g.draw(new Line2D.Double(slot.x(), slot.y() + slot.height(), slot.x() + slot.width(), slot.y() + slot.height()));

    if (mode == Mode.SKETCH) {
      // Left and right bars stand for the name and date drawn in the other modes.
      bar(g, slot.x(), slot.y() + slot.height() / 2.0 - 2, slot.width() * 0.25, 4, SKETCH_TEXT);
      bar(g, slot.x() + slot.width() * 0.75, slot.y() + slot.height() / 2.0 - 2, slot.width() * 0.25, 4, SKETCH_TEXT);
      return;
    }
    Font font = Type.label(slot.size());
    g.setFont(font);
    ToDoubleFunction<String> measure = measure(font);
    // Page numbers shown to readers start at 1.
    String number = messages.t("folio.page", Integer.toString(index + 1));
    // Name left-aligned, number centred, date right-aligned; blank parts are skipped by
    // drawCentredLine.
    drawCentredLine(g, paper.name().strip(), font, slot.x(), slot);
    drawCentredLine(g, number, font, slot.x() + (slot.width() - measure.applyAsDouble(number)) / 2, slot);
    String date = paper.date().strip();
    drawCentredLine(g, date, font, slot.x() + slot.width() - measure.applyAsDouble(date), slot);
  }

  private static void headline(Graphics2D g, Slot slot, String text, Mode mode, boolean edited) {
    // Headlines near the top, at y 140 or above, get no rule above them.
    if (slot.y() > RULED_BELOW) {
      g.setColor(INK);
      g.setStroke(new BasicStroke(1f));
      g.draw(new Line2D.Double(slot.x(), slot.y() - 7, slot.x() + slot.width(), slot.y() - 7));
    }
    if (text.isBlank()) {
      if (mode == Mode.SKETCH) {
        // Bar is the smaller of 40% of slot height and 70% of type size, centred vertically.
        double height = Math.min(slot.height() * 0.4, slot.size() * 0.7);
        bar(g, slot.x(), slot.y() + (slot.height() - height) / 2, slot.width() * 0.8, height, SKETCH_HEAD);
      }
      else if (mode == Mode.SCREEN && !edited) {
        lines(g, messages.t("hint.headline"), Type.headline(slot.size() * 0.75f), slot, HINT);
      }
      return;
    }
    // Size is fitted to the same stripped text that is drawn.
    lines(g, text.strip(), Type.headline(headlineSize(slot, text.strip())), slot, INK);
  }

  private static void story(Graphics2D g, Slot slot, String text, Mode mode, boolean edited) {
    int columns = slot.columns();
    // Columns must be at least 1. For example, width 400 with 3 columns gives (400 - 24) / 3,
    // about 125.3 points each.
    double columnWidth = (slot.width() - GUTTER * (columns - 1)) / columns;

    // Thin rules between the columns.
    g.setColor(FRAME);
    g.setStroke(new BasicStroke(0.5f));
    for (int c = 1; c < columns; c++) {
      // Each rule sits in the middle of its gutter, half a gutter left of the next column.
      double x = slot.x() + c * (columnWidth + GUTTER) - GUTTER / 2;
      g.draw(new Line2D.Double(x, slot.y(), x, slot.y() + slot.height()));
    }

    if (text.isBlank()) {
      if (mode == Mode.SKETCH) {
        double step = slot.size() * TextFlow.LEADING;
        for (int c = 0; c < columns; c++) {
          double x = slot.x() + c * (columnWidth + GUTTER);
          // Bars stop once a 4-point bar would cross the slot bottom.
          for (double y = slot.y() + 2; y + 4 <= slot.y() + slot.height(); y += step) {
            bar(g, x, y, columnWidth, 4, SKETCH_TEXT);
          }
        }
      }
      else if (mode == Mode.SCREEN && !edited) {
        lines(g, messages.t("hint.story"), Type.body(slot.size()), slot, HINT);
      }
      return;
    }

    Font font = Type.body(slot.size());
    int perColumn = TextFlow.linesIn(slot.height(), slot.size());
    TextFlow.Flow flow = TextFlow.flow(text, columns, columnWidth, perColumn, measure(font));
    g.setFont(font);
    g.setColor(INK);
    // A fixed sample string gives every line the same ascent, so baselines form a regular grid.
    LineMetrics metrics = font.getLineMetrics("Ag", MEASURE);
    for (int c = 0; c < columns; c++) {
      double x = slot.x() + c * (columnWidth + GUTTER);
      List<String> column = flow.columns().get(c);
      for (int l = 0; l < column.size(); l++) {
        // Leading is 1.2 times the type size, the same step used by the sketch bars and by lines.
        double baseline = slot.y() + metrics.getAscent() + l * slot.size() * TextFlow.LEADING;
        g.drawString(column.get(l), (float) x, (float) baseline);
      }
    }
  }

  private static void caption(Graphics2D g, Slot slot, String text, Mode mode, boolean edited) {
    if (text.isBlank()) {
      if (mode == Mode.SKETCH) {
        bar(g, slot.x(), slot.y() + 3, slot.width() * 0.7, 3, SKETCH_TEXT);
      }
      else if (mode == Mode.SCREEN && !edited) {
        lines(g, messages.t("hint.caption"), Type.caption(slot.size()), slot, HINT);
      }
      return;
    }
    lines(g, text.strip(), Type.caption(slot.size()), slot, INK);
  }

  private static void picture(Graphics2D g, Slot slot, @Nullable Picture picture, Mode mode) {
    Rectangle2D box = new Rectangle2D.Double(slot.x(), slot.y(), slot.width(), slot.height());
    // A missing picture and a picture without an image are both drawn as empty.
    BufferedImage image = picture == null ? null : picture.image();
    if (image != null) {
      // "Fill" scaling: cover the whole slot, crop the overflow.
      double scale = Math.max(slot.width() / (double) image.getWidth(), slot.height() / (double) image.getHeight());
      double width = image.getWidth() * scale;
      double height = image.getHeight() * scale;
      // The clip is saved and restored so later slots are not cut to this box.
      Shape clip = g.getClip();
      g.clip(box);
      g.drawImage(image,
          (int) Math.round(slot.x() - (width - slot.width()) / 2),
          (int) Math.round(slot.y() - (height - slot.height()) / 2),
          (int) Math.round(width), (int) Math.round(height), null);
      g.setClip(clip);
    } else if (mode == Mode.SKETCH) {
      g.setColor(SKETCH_PICTURE);
      g.fill(box);
    } else if (mode == Mode.SCREEN) {
      g.setColor(EMPTY_PICTURE);
      g.fill(box);
      g.setColor(FRAME);
      g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4f, 3f}, 0f));
      g.draw(box);
      // Hint size is slot width / 14, held between 10 and 14 points, e.g. width 168 gives 12.
      Font font = Type.body(Math.min(14f, Math.max(10f, slot.width() / 14f)));
      // Inset 8 points on each side; only its width is used, for wrapping.
      Slot inner = Slot.of(Slot.Kind.CAPTION, slot.x() + 8, slot.y(), slot.width() - 16, slot.height(), font.getSize2D());
      List<String> hint = TextFlow.wrap(messages.t("hint.picture"), inner.width(), measure(font));
      double lineHeight = font.getSize2D() * TextFlow.LEADING;
      // Centres the whole block of hint lines vertically in the slot.
      double top = slot.y() + (slot.height() - hint.size() * lineHeight) / 2;
      g.setFont(font);
      g.setColor(HINT);
      LineMetrics metrics = font.getLineMetrics("Ag", MEASURE);
      for (int l = 0; l < hint.size(); l++) {
        double width = measure(font).applyAsDouble(hint.get(l));
        g.drawString(hint.get(l), (float) (slot.x() + (slot.width() - width) / 2),
            (float) (top + metrics.getAscent() + l * lineHeight));
      }
    } // Mode.PRINT: no picture, empty stays empty
  }

  // --- shared helpers --------------------------------------------------------

  /** Wraps and draws text top-aligned into the slot, clipped to its height. */
  private static void lines(Graphics2D g, String text, Font font, Slot slot, Color color) {
    double lineHeight = font.getSize2D() * TextFlow.LEADING;
    int room = TextFlow.linesIn(slot.height(), font.getSize2D());
    List<String> wrapped = TextFlow.wrap(text, slot.width(), measure(font));
    LineMetrics metrics = font.getLineMetrics("Ag", MEASURE);
    g.setFont(font);
    g.setColor(color);
    // Wrapped lines beyond what fits the slot height are not drawn.
    for (int l = 0; l < Math.min(room, wrapped.size()); l++) {
      g.drawString(wrapped.get(l), slot.x(),
          (float) (slot.y() + metrics.getAscent() + l * lineHeight));
    }
  }

  /** Draws one line of text vertically centred in the slot, starting at {@code x}. */
  private static void drawCentredLine(Graphics2D g, String text, Font font, double x, Slot slot) {
    // Blank name or date fields draw nothing.
    if (text.isEmpty()) {
      return;
    }
    LineMetrics metrics = font.getLineMetrics(text, MEASURE);
    // Centres the ascent-plus-descent box in the slot, e.g. y 0, height 30, ascent 10, descent 3
    // gives baseline (30 - 13) / 2 + 10 = 18.5.
    double baseline = slot.y() + (slot.height() - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent();
    g.drawString(text, (float) x, (float) baseline);
  }

  private static void bar(Graphics2D g, double x, double y, double width, double height, Color color) {
    g.setColor(color);
    g.fill(new Rectangle2D.Double(x, y, width, height));
  }
}
