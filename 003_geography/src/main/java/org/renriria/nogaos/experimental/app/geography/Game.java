package org.renriria.nogaos.experimental.app.geography;

/**
 * The games the Geography app offers on each map, in menu order. {@code EXPLORE} is free play; the
 * others are graded quizzes.
 */
public enum Game {
    /**
     * Free play: hovering names a place and a click labels it. Nothing is graded and no stars are
     * kept.
     */
    EXPLORE,
    /** "Click on …": pick the asked region on the map. */
    FIND,
    /** "Name this …": the highlighted region, answered from name choices. */
    NAME,
    /** "Click on …": pick the asked city on the map. */
    CITIES
}
