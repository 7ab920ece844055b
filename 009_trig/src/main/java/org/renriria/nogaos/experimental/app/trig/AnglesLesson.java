package org.renriria.nogaos.experimental.app.trig;

import javax.swing.JSlider;

import org.renriria.nogaos.api.i18n.Messages;

/**
 * Lesson 1: an angle is an amount of turning.
 *
 * <p>An arm swings from zero to 360 degrees, and the words under the picture name the turn it has made.
 */
public final class AnglesLesson extends Lesson {

    private static final Messages messages = Messages.of(AnglesLesson.class);

    /** Where a fresh lesson starts - not zero, which is an empty sentence. */
    public static final int START_ANGLE = 60;

    /**
     * Turns from 0 to 360, starts at 60, and SHIFT with an arrow moves it 15 degrees.
     */
    private final Dial dial = new Dial(0, 360, START_ANGLE, 15);
    /**
     * Passing changed lets a drag or key on the picture refresh the sentences.
     */
    private final AnglePicture picture = new AnglePicture(dial, this::changed);

    /** Builds the lesson, with the picture and a slider for the turn. */
    public AnglesLesson() {
        super(messages.t("angles.title"), AnglePicture.BOARD_HEIGHT, 2);
        JSlider slider = slider(0, 360, dial::value, dial::set, messages.t("angles.slider"));
        stage().addColumn(picture, AnglePicture.BOARD_WIDTH, row(slider));
        // Writes the sentences for the starting angle before any input arrives.
        changed();
    }

    /** Gives focus to the picture, whose arrow keys turn the arm. */
    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe() {
        int angle = dial.value();
        // Quarter, half, three-quarter and whole turns get their own words; line 0 is the turn,
        // line 1 the hint.
        switch (angle) {
            case 0 -> {
                say(0, messages.t("angles.start"));
                say(1, messages.t("angles.hint.small"));
            }
            case 90 -> {
                say(0, messages.t("angles.quarter"));
                say(1, messages.t("angles.hint.square"));
            }
            case 180 -> {
                say(0, messages.t("angles.half"));
                say(1, messages.t("angles.hint.straight"));
            }
            case 270 -> {
                say(0, messages.t("angles.three_quarters"));
                say(1, messages.t("angles.hint.three_quarters"));
            }
            case 360 -> {
                say(0, messages.t("angles.whole"));
                say(1, messages.t("angles.hint.whole"));
            }
            default -> {
                say(0, messages.t("angles.turned", angle));
                // Below 90 counts as small, 90 to 179 as big, and 181 to 359 as bigger.
                say(1, messages.t(angle < 90 ? "angles.hint.small"
                        : angle < 180 ? "angles.hint.big" : "angles.hint.bigger"));
            }
        }
    }
}
