package org.renriria.nogaos.experimental.app.newspaper;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renriria.nogaos.api.gui.Colors;
import org.jspecify.annotations.Nullable;

/**
 * The newspaper's pages in one scrolling column, each drawn at 595 by 842 points scaled to the
 * available width.
 *
 * <p>Clicking a written slot puts a text box over it for editing; clicking a picture slot asks the
 * owner to choose a picture.
 */
public final class PageView extends JComponent implements Scrollable {

  /**
   * Largest zoom; scaleFor never returns more, however wide the viewport.
   */
  public static final double MAX_SCALE = 1.6;
  /**
   * Smallest zoom. Below the width it needs, the view stops tracking the viewport and scrolls
   * sideways instead.
   */
  public static final double MIN_SCALE = 0.6;
  /**
   * Pixels of margin around the column and between pages, at every zoom.
   */
  public static final int GAP = 16;
  /**
   * Drop-shadow offset in pixels. Painting widens its clip test by this amount.
   */
  private static final int SHADOW = 3;

  /** What the view cannot do for itself. */
  public interface Owner {
    void changed();
    void choosePicture(int page, int slot);
    void menu(int page, int slot, Point at);
    void currentChanged();
  }

  /**
   * At most one text box is open at a time. Page and slot say where its text is committed.
   */
  private record Editing(int page, int slot, JTextArea field) {}

  private final Owner owner;
  private Newspaper paper;
  private int current;
  private @Nullable Editing editing;

  public PageView(Newspaper paper, Owner owner) {
    this.paper = paper;
    this.owner = owner;
    setLayout(null);
    setOpaque(true);
    setFocusable(true);
    MouseAdapter mouse =
        new MouseAdapter() {
          @Override public void mousePressed(MouseEvent e) { pressed(e); }
          @Override public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) popup(e); }
          @Override public void mouseMoved(MouseEvent e) { hover(e.getPoint()); }
        };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    // Pages are laid out in absolute coordinates, so resizing moves every slot under any text box
    // still open over the old geometry.
    addComponentListener(
        new ComponentAdapter() {
          @Override public void componentResized(ComponentEvent e) { stopEditing(true); }
        });
  }

  /** Replaces the shown issue and makes its first page current. */
  public void show(Newspaper shown) {
    // The open box refers to the old issue's slots, so it is abandoned rather than written into
    // the new one.
    stopEditing(false);
    this.paper = shown;
    this.current = 0;
    revalidate();
    repaint();
    owner.currentChanged();
  }

  public int current() {
    return current;
  }

  /** Makes {@code page} the current page and brings it into view. */
  public void setCurrent(int page) {
    // Clamped into range. With 7 pages, 9 gives 6 and -3 gives 0. With no pages, min gives -1 and
    // max lifts it to 0.
    current = Math.max(0, Math.min(page, paper.pageCount() - 1));
    revalidate();
    repaint();
    scrollRectToVisible(pageBounds(current));
    owner.currentChanged();
  }

  /** Commits an open text box into the model, or abandons it. */
  public void stopEditing(boolean keep) {
    Editing open = editing;
    if (open == null) {
      return;
    }
    // Cleared before the field is removed, so a focus-lost or re-entrant call returns at the null
    // check instead of committing twice.
    editing = null;
    remove(open.field());
    if (keep) {
      String typed = open.field().getText();
      Slot.Kind kind = slot(open.page(), open.slot()).kind();
      String before = text(open.page(), open.slot());
      // Unchanged text neither touches the model nor tells the owner.
      if (!typed.equals(before)) {
        switch (kind) {
          // Masthead and date are one-line fields on the paper, so newlines become spaces.
          case MASTHEAD -> paper.setName(typed.replace('\n', ' '));
          case DATE -> paper.setDate(typed.replace('\n', ' '));
          default -> paper.page(open.page()).setText(open.slot(), typed);
        }
        owner.changed();
      }
    }
    repaint();
  }

  /** The current zoom: the component's width over the page's, clamped so a page is never tiny. */
  public double scale() {
    return scaleFor(getWidth());
  }

  /** The zoom for a viewport or component {@code width} points across. */
  public static double scaleFor(int width) {
    // Example: 627 wide gives (627 - 32) / 595 = 1.0. 400 gives about 0.62. 200 gives 0.28,
    // clamped up to 0.6.
    double fits = (width - 2.0 * GAP) / Layout.PAGE_WIDTH;
    return Math.max(MIN_SCALE, Math.min(MAX_SCALE, fits));
  }

  /** The rectangle page {@code index} is drawn into, in this component's coordinates. */
  public Rectangle pageBounds(int index) {
    double scale = scale();
    int width = (int) Math.round(Layout.PAGE_WIDTH * scale);
    int height = (int) Math.round(Layout.PAGE_HEIGHT * scale);
    // Centred, but never closer than GAP to the left edge when the page is wider than the
    // component.
    int x = Math.max(GAP, (getWidth() - width) / 2);
    // Pages stack downward. At scale 1.0 page 2 starts at y = 16 + 2 * (842 + 16) = 1732.
    return new Rectangle(x, GAP + index * (height + GAP), width, height);
  }

  @Override
  public Dimension getPreferredSize() {
    // Outside a viewport, assume the width that gives scale 1.0: 595 + 32 = 627.
    int width = getParent() instanceof JViewport viewport
        ? viewport.getWidth() : (int) Math.round(Layout.PAGE_WIDTH + 2.0 * GAP);
    double scale = scaleFor(width);
    int pageWidth = (int) Math.round(Layout.PAGE_WIDTH * scale);
    int pageHeight = (int) Math.round(Layout.PAGE_HEIGHT * scale);
    // Never narrower than a page plus margins. Height is GAP plus one page and gap per page, so
    // with no pages it is just GAP.
    return new Dimension(
        Math.max(width, pageWidth + 2 * GAP),
        GAP + paper.pageCount() * (pageHeight + GAP));
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
    return 24;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
    // A vertical block scroll keeps one 24-pixel unit of the old view on screen.
    return orientation == SwingConstants.VERTICAL ? visible.height - 24 : visible.width;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // Track the viewport only while it holds a page at MIN_SCALE plus margins: 32 + 357 = 389.
    // Narrower, it scrolls horizontally.
    return getParent() instanceof JViewport viewport && viewport.getWidth() >= 2.0 * GAP + Layout.PAGE_WIDTH * MIN_SCALE;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    // Stretch to the viewport when the pages are shorter, so the background fills it.
    return getParent() instanceof JViewport viewport && viewport.getHeight() >= getPreferredSize().height;
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    try {
      g.setColor(Colors.ButtonShadow);
      g.fillRect(0, 0, getWidth(), getHeight());
      // With no clip, the whole component counts as dirty.
      Rectangle clip = g.getClipBounds() != null ? g.getClipBounds() : new Rectangle(getSize());
      double scale = scale();
      Editing open = editing;
      for (int i = 0; i < paper.pageCount(); i++) {
        Rectangle bounds = pageBounds(i);
        // A page paints from its outline, 2 pixels above and left of it, to its shadow, SHADOW
        // pixels below and right of it, so a clip over any of these repaints the page.
        if (!clip.intersects(bounds.x - 2, bounds.y - 2, bounds.width + 2 + SHADOW, bounds.height + 2 + SHADOW)) {
          continue;
        }
        g.setColor(Colors.DefaultOutline);
        g.fillRect(bounds.x + SHADOW, bounds.y + SHADOW, bounds.width, bounds.height);
        // A child graphics clipped and translated to the page, so after scaling PagePainter works
        // in page points.
        Graphics2D page = (Graphics2D) g.create(bounds.x, bounds.y, bounds.width, bounds.height);
        try {
          page.scale(scale, scale);
          PagePainter.paint(
              page, paper, i, PagePainter.Mode.SCREEN,
              open != null && open.page() == i ? open.slot() : PagePainter.NONE);
        } finally {
          page.dispose();
        }
        // The current page is only marked when there is more than one.
        boolean marked = i == current && paper.pageCount() > 1;
        g.setColor(marked ? Colors.accent() : Colors.DefaultOutline);
        // Outline drawn one pixel outside the page, so it never covers page content.
        g.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1);
        if (marked) {
          g.drawRect(bounds.x - 2, bounds.y - 2, bounds.width + 3, bounds.height + 3);
        }
      }
    } finally {
      g.dispose();
    }
  }

  /** The page a point falls on, or {@code -1}. */
  private int pageAt(Point at) {
    for (int i = 0; i < paper.pageCount(); i++) {
      if (pageBounds(i).contains(at)) {
        return i;
      }
    }
    return -1;
  }

  /** The slot under a point on {@code page}, or {@code -1}. */
  private int slotAt(int page, Point at) {
    Rectangle bounds = pageBounds(page);
    double scale = scale();
    // Undo the page offset and the zoom to get page points, the unit slot bounds use.
    double x = (at.x - bounds.x) / scale;
    double y = (at.y - bounds.y) / scale;
    List<Slot> slots = paper.page(page).layout().slots();
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).bounds().contains(x, y)) {
        return i;
      }
    }
    return -1;
  }

  private Slot slot(int page, int slot) {
    return paper.page(page).layout().slots().get(slot);
  }

  /** The text of a slot, whichever of the three stores holds it. */
  private String text(int page, int slot) {
    return switch (slot(page, slot).kind()) {
      case MASTHEAD -> paper.name();
      case DATE -> paper.date();
      default -> paper.page(page).text(slot);
    };
  }

  private void pressed(MouseEvent e) {
    // Any press commits an open box first, even a press on the same slot.
    stopEditing(true);
    requestFocusInWindow();
    int page = pageAt(e.getPoint());
    if (page < 0) {
      return;
    }
    // Unlike setCurrent, a click makes the page current without scrolling to it.
    if (page != current) {
      current = page;
      repaint();
      owner.currentChanged();
    }
    // Swing reports the popup trigger on press on some platforms and on release on others, so both
    // listeners check it.
    if (e.isPopupTrigger()) {
      popup(e);
      return;
    }
    if (e.getButton() != MouseEvent.BUTTON1) {
      return;
    }
    int slot = slotAt(page, e.getPoint());
    if (slot < 0) {
      return;
    }
    Slot.Kind kind = slot(page, slot).kind();
    if (kind == Slot.Kind.PICTURE) {
      owner.choosePicture(page, slot);
    } else if (kind.isWritten()) {
      startEditing(page, slot);
    }
  }

  private void popup(MouseEvent e) {
    int page = pageAt(e.getPoint());
    if (page >= 0) {
      // The slot is -1 when the point is on the page but outside every slot.
      owner.menu(page, slotAt(page, e.getPoint()), e.getPoint());
    }
  }

  private void hover(Point at) {
    int page = pageAt(at);
    int slot = page < 0 ? -1 : slotAt(page, at);
    // A null kind means the point is over no slot.
    Slot.Kind kind = slot < 0 ? null : slot(page, slot).kind();
    setCursor(
        kind == Slot.Kind.PICTURE
            ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            : kind != null && kind.isWritten()
                ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
                : Cursor.getDefaultCursor());
  }

  /** Opens an edit box over the slot, its type at the slot's size times the current zoom. */
  private void startEditing(int page, int slot) {
    Slot box = slot(page, slot);
    double scale = scale();
    Rectangle bounds = pageBounds(page);
    JTextArea field = new JTextArea(text(page, slot));
    field.setLineWrap(true);
    field.setWrapStyleWord(true);
    float size =
        box.kind() == Slot.Kind.HEADLINE
            ? PagePainter.headlineSize(box, text(page, slot).strip()) : box.size();
    field.setFont(PagePainter.font(box.kind(), (float) (size * scale)));
    field.setForeground(Colors.Text);
    field.setBackground(Colors.White);
    field.setBorder(BorderFactory.createLineBorder(Colors.accent(), 2));
    // The slot's scaled bounds, widened by two pixels on each side for the border.
    Rectangle at =
        new Rectangle(
            bounds.x + (int) Math.floor(box.x() * scale) - 2,
            bounds.y + (int) Math.floor(box.y() * scale) - 2,
            (int) Math.ceil(box.width() * scale) + 4,
            (int) Math.ceil(box.height() * scale) + 4);
    field.setBounds(at);
    field.getDocument().addDocumentListener(
        new DocumentListener() {
          @Override public void insertUpdate(DocumentEvent e) { grow(field, at); }
          @Override public void removeUpdate(DocumentEvent e) { grow(field, at); }
          @Override public void changedUpdate(DocumentEvent e) { grow(field, at); }
        });
    // Only a story takes new lines; Enter finishes any other slot.
    if (box.kind() != Slot.Kind.STORY) {
      // Only non-story slots remap Enter. A story keeps the text area's default, a new line.
      field.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "finish");
    }
    field.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
    field.getActionMap().put("finish", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent e) { stopEditing(true); requestFocusInWindow(); }
    });
    field.getActionMap().put("cancel", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent e) { stopEditing(false); requestFocusInWindow(); }
    });
    field.addFocusListener(
        new FocusAdapter() {
          @Override public void focusLost(FocusEvent e) {
            // A temporary loss, such as another window taking focus, leaves the box open.
            if (!e.isTemporary()) {
              stopEditing(true);
            }
          }
        });
    // Recorded before the field gets focus, so its focus listener finds it open.
    editing = new Editing(page, slot, field);
    add(field);
    grow(field, at);
    repaint();
    field.requestFocusInWindow();
    field.setCaretPosition(field.getDocument().getLength());
  }

  /** Grows the box downward with the text, never shorter than {@code at}. */
  private static void grow(JTextArea field, Rectangle at) {
    // Fix the width and allow any height, so the preferred height is that of the text wrapped at
    // this width.
    field.setSize(at.width, Short.MAX_VALUE);
    int needed = field.getPreferredSize().height;
    // Keeps the slot's position and width. Only the height grows past the slot's.
    field.setBounds(at.x, at.y, at.width, Math.max(at.height, needed));
  }
}
