/*
 * Shows the planets picture with a hint below it and describes the picked planet in two sentences.
 * The picture and the lesson share one Dial, whose value is the planet's index counted from the
 * Sun; describe reads that value back.
 */
package org.renriria.nogaos.experimental.app.space;

import javax.swing.JLabel;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The Planets lesson: a planet is picked on the picture, and the lesson describes its size and
 * the light reaching it.
 */
public final class PlanetsLesson extends Lesson {

    private static final Messages messages = Messages.of(PlanetsLesson.class);

    /**
     * Built from index 0, the last index 7 and Jupiter's index 4 among the eight planets.
     */
    private final Dial picked = new Dial(0, Planet.FROM_THE_SUN.size() - 1,
            Planet.FROM_THE_SUN.indexOf(Planet.JUPITER), 1, 1);
    private final PlanetsPicture picture = new PlanetsPicture(picked, this::changed);

    public PlanetsLesson() {
        super(messages.t("planets.title"), PlanetsPicture.BOARD_HEIGHT, 2);

        final var hint = new JLabel(messages.t("planets.hint"));
        hint.setFont(Fonts.ui());
        hint.setForeground(SpaceColors.FAINT);
        stage().addColumn(picture, PlanetsPicture.BOARD_WIDTH, row(hint));

        changed();
    }

    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe() {
        // The Dial value indexes FROM_THE_SUN directly, so it must stay between 0 and 7.
        final var planet = Planet.FROM_THE_SUN.get(picked.value());
        say(0, messages.t("planets.size." + planet.key()));
        // The light sentence uses the same key for every planet.
        say(1, messages.t("planets.light"));
    }
}
