package org.renriria.nogaos.experimental.app.newspaper;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The closed set of page formats, in the order the chooser offers them.
 *
 * <p>The page is A4 and the engine draws it at {@link #PAGE_WIDTH} x {@link #PAGE_HEIGHT}
 * points. Each layout is a table of {@link Slot}s authored against that page, and a blank page
 * is just the slots stamped out.
 */
public enum Layout {

    /**
     * Declaration order is the order values() returns, so it is the order the chooser shows the
     * formats in. The id feeds nameKey() and byId().
     */
    FRONT("front"),
    STORY("story"),
    TWO_STORIES("two-stories"),
    THREE_STORIES("three-stories"),
    CORNERS("corners");

    /** The page width, in points. */
    public static final int PAGE_WIDTH = 595;

    /** The page height, in points. */
    public static final int PAGE_HEIGHT = 842;

    /** The margin every slot keeps from the edge, in points. */
    public static final int MARGIN = 36;

    /** The body text size, in points. */
    public static final float BODY_SIZE = 12f;

    private final String id;

    /**
     * Constructors run before the slot tables below are initialized, so they must not read them;
     * slots() looks the tables up on each call instead.
     */
    Layout(final String id) {
        this.id = id;
    }

    /** The stable identifier of the format. */
    public String id() {
        return id;
    }

    /** The slots of the format, in the order a blank page is filled. */
    public List<Slot> slots() {
        // This switch has no default, so adding a constant without a table fails to compile.
        return switch (this) {
            case FRONT -> FRONT_SLOTS;
            case STORY -> STORY_SLOTS;
            case TWO_STORIES -> TWO_STORIES_SLOTS;
            case THREE_STORIES -> THREE_STORIES_SLOTS;
            case CORNERS -> CORNERS_SLOTS;
        };
    }

    /** The i18n key of the format's name, shown under its preview. */
    public String nameKey() {
        // For example, TWO_STORIES gives "layout.two-stories".
        return "layout." + id;
    }

    /** The format an {@linkplain #id()} names, {@code null} when no known one does. */
    public static @Nullable Layout byId(final String id) {
        // A null or unknown id matches nothing, because String.equals is false for both, so the
        // method returns null.
        for (Layout layout : values()) {
            if (layout.id.equals(id)) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Full-width slots run from 36 to 36 + 523 = 559 = 595 − 36, which keeps MARGIN on both sides.
     * The last slot ends at 510 + 296 = 806 = 842 − 36.
     */
    private static final List<Slot> FRONT_SLOTS = List.of(
            Slot.of(Slot.Kind.MASTHEAD, 36, 36, 523, 64, 54f),
            Slot.of(Slot.Kind.DATE, 36, 104, 523, 20, 11f),
            Slot.of(Slot.Kind.HEADLINE, 36, 134, 523, 64, 30f),
            Slot.picture(36, 204, 523, 272),
            Slot.of(Slot.Kind.CAPTION, 36, 480, 523, 22, 10f),
            Slot.story(36, 510, 523, 296, 3));

    /**
     * The story ends at 458 + 348 = 806, the bottom margin.
     */
    private static final List<Slot> STORY_SLOTS = List.of(
            Slot.of(Slot.Kind.FOLIO, 36, 36, 523, 16, 9f),
            Slot.of(Slot.Kind.HEADLINE, 36, 62, 523, 64, 30f),
            Slot.picture(36, 132, 523, 292),
            Slot.of(Slot.Kind.CAPTION, 36, 428, 523, 22, 10f),
            Slot.story(36, 458, 523, 348, 2));

    // The picture column and the text column together span the page.
    private static final List<Slot> TWO_STORIES_SLOTS = List.of(
            Slot.of(Slot.Kind.FOLIO, 36, 36, 523, 16, 9f),
            Slot.of(Slot.Kind.HEADLINE, 36, 62, 523, 40, 24f),
            Slot.picture(36, 108, 250, 280),
            Slot.of(Slot.Kind.CAPTION, 36, 392, 250, 28, 10f),
            Slot.story(296, 108, 263, 312, 1),
            Slot.of(Slot.Kind.HEADLINE, 36, 434, 523, 40, 24f),
            Slot.story(36, 480, 263, 326, 1),
            Slot.picture(309, 480, 250, 280),
            Slot.of(Slot.Kind.CAPTION, 309, 764, 250, 42, 10f));

    /**
     * The picture spans 36 to 236 and the story starts 10 points later at 246, ending at 246 + 313
     * = 559. The last story ends at 600 + 206 = 806.
     */
    private static final List<Slot> THREE_STORIES_SLOTS = List.of(
            Slot.of(Slot.Kind.FOLIO, 36, 36, 523, 16, 9f),
            Slot.of(Slot.Kind.HEADLINE, 36, 62, 523, 36, 22f),
            Slot.story(36, 102, 523, 190, 3),
            Slot.of(Slot.Kind.HEADLINE, 36, 306, 523, 36, 22f),
            Slot.picture(36, 346, 200, 200),
            Slot.story(246, 346, 313, 200, 2),
            Slot.of(Slot.Kind.HEADLINE, 36, 560, 523, 36, 22f),
            Slot.story(36, 600, 523, 206, 3));

    // The three section headlines are pre-filled with prompts.
    private static final List<Slot> CORNERS_SLOTS = List.of(
            Slot.of(Slot.Kind.FOLIO, 36, 36, 523, 16, 9f),
            Slot.of(Slot.Kind.HEADLINE, 36, 62, 523, 34, 20f).withPreset("preset.weather"),
            Slot.picture(36, 100, 170, 130),
            Slot.story(216, 100, 343, 130, 1),
            Slot.of(Slot.Kind.HEADLINE, 36, 246, 523, 34, 20f).withPreset("preset.comic"),
            Slot.picture(36, 284, 167, 170),
            Slot.picture(214, 284, 167, 170),
            Slot.picture(392, 284, 167, 170),
            Slot.of(Slot.Kind.CAPTION, 36, 458, 167, 44, 11f),
            Slot.of(Slot.Kind.CAPTION, 214, 458, 167, 44, 11f),
            Slot.of(Slot.Kind.CAPTION, 392, 458, 167, 44, 11f),
            Slot.of(Slot.Kind.HEADLINE, 36, 516, 523, 34, 20f).withPreset("preset.adverts"),
            Slot.picture(36, 554, 255, 120),
            Slot.story(36, 680, 255, 126, 1),
            Slot.picture(304, 554, 255, 120),
            Slot.story(304, 680, 255, 126, 1));
}
