/*
 * Holds the fixed, ordered list of facts the flipbook steps through, each pairing a message key
 * suffix with the picture drawn beside it.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.util.List;

/**
 * What the flipbook tells. Every fact is a message key and a picture.
 */
public final class Facts {

    public record Fact(String key, Picture picture) {
    }

    /**
     * The order here is the order shown; the list must not be empty, since FactsBoard takes an
     * index modulo its size.
     */
    public static final List<Fact> ALL = List.of(
            new Fact("litres", Picture.DROP),
            new Fact("beats", Picture.HEART),
            new Fact("fist", Picture.HEART),
            new Fact("millions", Picture.RED_CELL),
            new Fact("months", Picture.RED_CELL),
            new Fact("minute", Picture.DROP),
            new Fact("veins", Picture.DROP),
            new Fact("octopus", Picture.BLUE_DROP),
            new Fact("giving", Picture.DROP));

    private Facts() {
    }
}
