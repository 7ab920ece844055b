/*
 * Keeps an angle dial and a length dial that the sliders and the slide picture both change, and
 * turns their values into three lines of text. Every change reaches Lesson.changed, which moves
 * the sliders to the dial values, calls describe and repaints; the picture gets that same method
 * as its callback.
 */
package org.renriria.nogaos.experimental.app.trig;

import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The slide lesson: both the angle and the length can change, and the text shows that the rise per
 * hundred depends only on the angle.
 */
public final class SlideLesson extends Lesson {
    private static final Messages messages = Messages.of(SlideLesson.class);

    private static final int HALF = 50;

    private final Dial angle = new Dial(10, 80, 30, 15);
    private final Dial length = new Dial(50, 200, 100, 50);

    /**
     * The picture's drags and steps go through changed, so they rewrite the text and move the
     * sliders just as slider moves do.
     */
    private final SlidePicture picture = new SlidePicture(angle, length, this::changed);

    private boolean grownUp;

    public SlideLesson() {
        super(messages.t("slide.title"), SlidePicture.BOARD_HEIGHT, 3);

        final var angleSlider = slider(angle.min(), angle.max(), angle::value, angle::set,
                messages.t("common.angle"));

        final var lengthSlider = slider(length.min(), length.max(), length::value, length::set,
                messages.t("slide.length"));

        final var names = checkBox(messages.t("common.grown_up_names"), false, on -> {
            grownUp = on;
            changed();
        });

        stage().addColumn(picture, SlidePicture.BOARD_WIDTH,
                rows(row(captioned(messages.t("common.angle"), angleSlider),
                             captioned(messages.t("slide.length"), lengthSlider)),
                        row(names)));
        // Fills the text and places the sliders before the lesson is first shown, since the lines
        // start blank.
        changed();
    }

    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe() {
        final var slope = new Slope(angle.value(), length.value());
        final var perHundred = slope.perHundred();

        say(0, messages.t("slide.now", length.value(), slope.rise(), slope.run()));
        // round(100 sin A) is 50 only at exactly 30 degrees, as Slope takes whole degrees, so that
        // angle gets its own wording; the last value is the rise for 200, twice the rise per
        // hundred give or take rounding.
        say(1, messages.t(perHundred == HALF ? "slide.rule_half" : "slide.rule",
                angle.value(), perHundred, new Slope(angle.value(), 200).rise()));
        // With the names off the line is empty, which say turns into a single space.
        say(2, grownUp
                ? messages.t("slide.sine", angle.value(), perHundred,
                        Wheel.twoDecimals(slope.sine(), I18n.language().locale()))
                : "");
    }
}
