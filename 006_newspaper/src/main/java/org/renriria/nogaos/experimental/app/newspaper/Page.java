package org.renriria.nogaos.experimental.app.newspaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * One page of a newspaper: a layout, and the text and picture in each of its slots. The arrays
 * always have one entry per slot of the layout.
 */
public final class Page {
  private final Layout layout;
  private final String[] texts;
  /**
   * Both arrays are sized once from the layout. A slot index outside 0 to slots-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  private final @Nullable Picture[] pictures;

  /** @param layout the layout this page is. Nothing on it yet; see {@link #fresh}. */
  public Page(final Layout layout) {
    this.layout = layout;
    final int slots = layout.slots().size();
    this.texts = new String[slots];
    this.pictures = new Picture[slots];
    // Texts start as empty strings rather than null, so strip and equals work on a new page.
    Arrays.fill(this.texts, "");
  }

  /**
   * A page for {@code layout}, holding what that layout holds by default.
   *
   * @param words turns a slot's preset into the words put in that slot.
   */
  public static Page fresh(final Layout layout, final Function<String, String> words) {
    final var page = new Page(layout);
    final var slots = layout.slots();
    for (int i = 0; i < slots.size(); i++) {
      final var preset = slots.get(i).preset();
      // Slots without a preset stay empty.
      if (preset != null) {
        page.setText(i, words.apply(preset));
      }
    }
    return page;
  }

  public Layout layout() {
    return layout;
  }

  /** What is in the slot. Empty is empty. */
  public String text(final int slot) {
    return texts[slot];
  }

  public void setText(final int slot, final String text) {
    texts[slot] = text;
  }

  /** The picture in the slot, or {@code null} if there is not one. */
  public @Nullable Picture picture(final int slot) {
    return pictures[slot];
  }

  public void setPicture(final int slot, final @Nullable Picture picture) {
    pictures[slot] = picture;
  }

  /**
   * Whether nothing has been put on it: every slot still holds what {@link #fresh} puts there,
   * ignoring surrounding whitespace, and no slot holds a picture.
   *
   * @param words the same as for {@link #fresh}.
   */
  public boolean isUntouched(final Function<String, String> words) {
    final var fresh = Page.fresh(layout, words);
    for (int i = 0; i < texts.length; i++) {
      // Only surrounding whitespace is ignored. A preset with edited inner text, or any picture,
      // makes the page touched.
      if (!texts[i].strip().equals(fresh.texts[i].strip()) || pictures[i] != null) {
        return false;
      }
    }
    return true;
  }

  /** The slots there is a picture in. */
  public List<Integer> pictureSlots() {
    final var slots = new ArrayList<Integer>();
    for (int i = 0; i < pictures.length; i++) {
      if (pictures[i] != null) {
        slots.add(i);
      }
    }
    return slots;
  }

  @Override
  public boolean equals(final @Nullable Object o) {
    return o instanceof Page p
        && layout == p.layout
        && Arrays.equals(texts, p.texts)
        && Arrays.equals(pictures, p.pictures);
  }

  @Override
  public int hashCode() {
    // Built from the same three parts equals compares, so equal pages hash alike.
    return (layout.hashCode() * 31 + Arrays.hashCode(texts)) * 31 + Arrays.hashCode(pictures);
  }
}
