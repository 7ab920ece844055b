/*
 * Teaches the Moon's phases with one Turn shared by the top-down MoonPicture and the
 * SeenMoonPicture view. The slider and MoonPicture, which is given changed as its callback, both
 * move that Turn; changed then puts the slider back, rewrites the three lines through describe and
 * repaints. The constructor ends with changed so the words match the starting angle.
 */
package org.renriria.nogaos.experimental.app.space;

import javax.swing.JSlider;

import org.renriria.nogaos.api.i18n.Messages;

/**
 * The Moon going around the Earth: seen from above on the left, and as it
 * looks from the ground on the right.
 */
public final class MoonLesson extends Lesson {

    private static final Messages messages = Messages.of(MoonLesson.class);

    /**
     * At 45° MoonPhase.of finds 45 from new, which is CRESCENT, and growing is true, so the page
     * opens on a growing crescent.
     */
    private static final int START_ANGLE = 45;  // starts as a crescent
    private static final int BIG_STEP = 45;     // an eighth of the way round
    private final Turn moon = new Turn(START_ANGLE, BIG_STEP);
    private final MoonPicture picture = new MoonPicture(moon, this::changed);
    private final SeenMoonPicture seen = new SeenMoonPicture(moon);

    public MoonLesson() {
        super(messages.t("moon.title"), MoonPicture.BOARD_HEIGHT, 3);

        // 0 to 359 is one full turn; 360 would be the same place as 0.
        JSlider slider = slider(0, 359, moon::angle, moon::set, messages.t("moon.slider"));
        stage().addColumn(picture, MoonPicture.BOARD_WIDTH, slider);
        stage().addColumn(seen, SeenMoonPicture.BOARD_WIDTH, null);
        changed();
    }

    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe() {
        int angle = moon.angle();
        boolean growing = MoonPhase.growing(angle);
        // Only the middle phases depend on direction: at 300° the nearest new is 60 away, giving
        // CRESCENT, and 300 is not below 180, so the shrinking words are used.
        String now = switch (MoonPhase.of(angle)) {
            case NEW -> messages.t("moon.now.new");
            case CRESCENT -> messages.t(growing ? "moon.now.crescent.growing" : "moon.now.crescent.shrinking");
            case HALF -> messages.t(growing ? "moon.now.half.growing" : "moon.now.half.shrinking");
            case GIBBOUS -> messages.t(growing ? "moon.now.gibbous.growing" : "moon.now.gibbous.shrinking");
            case FULL -> messages.t("moon.now.full");
        };
        say(0, now);
        say(1, messages.t("moon.month"));
        say(2, messages.t("moon.shape"));
    }
}
