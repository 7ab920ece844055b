package org.renriria.nogaos.experimental.app.blood;

import java.util.Locale;

/** The four parts, and the text about each of them. The text lives in the resources, not here. */
public enum Part {
    /**
     * The declaration order is the order of the buttons in DropBoard.
     */
    RED_CELL(Picture.RED_CELL),
    WHITE_CELL(Picture.WHITE_CELL),
    PLATELET(Picture.PLATELET),
    PLASMA(Picture.PLASMA);

    private final Picture picture;

    Part(final Picture picture) {
        this.picture = picture;
    }

    public Picture picture() {
        return picture;
    }

    public String titleKey() {
        return "part." + id() + ".title";
    }

    public String textKey() {
        return "part." + id() + ".text";
    }

    public String buttonKey() {
        return "part." + id() + ".button";
    }

    /**
     * RED_CELL gives "red_cell", so renaming a constant changes its message keys. Locale.ROOT
     * keeps the keys the same in every default locale.
     */
    private String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
