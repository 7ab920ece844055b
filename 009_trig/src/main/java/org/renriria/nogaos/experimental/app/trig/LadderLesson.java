package org.renriria.nogaos.experimental.app.trig;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.renriria.nogaos.api.i18n.Messages;

/**
 * The ladder and the wall, drawn as the right triangle they already are.
 */
public final class LadderLesson extends Lesson {

    private static final Messages messages = Messages.of(LadderLesson.class);

    /**
     * The angle runs from 10 to 85 degrees and starts at 60, and SHIFT with an arrow moves it 15.
     */
    private final Dial angle = new Dial(10, 85, 60, 15);
    private final LadderPicture picture = new LadderPicture(angle, this::changed);

    private boolean grownUp;

    /** Builds the lesson, with the picture, an angle slider and a grown-up names check box. */
    public LadderLesson() {
        // The lesson is as tall as the picture and holds three lines of words, 0 to 2.
        super(messages.t("ladder.title"), LadderPicture.BOARD_HEIGHT, 3);

        JSlider slider = slider(angle.min(), angle.max(), angle::value, angle::set,
                messages.t("common.angle"));
        // The box starts unticked, which matches grownUp's default of false.
        JCheckBox grownUpNames = checkBox(messages.t("common.grown_up_names"), false, on -> {
            grownUp = on;
            // Rewrites the words at once so the formula line appears or clears.
            changed();
        });
        stage().addColumn(picture, LadderPicture.BOARD_WIDTH,
                row(captioned(messages.t("common.angle"), slider), grownUpNames));

        changed();
    }

    /** Gives focus to the picture. */
    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe() {
        Slope slope = new Slope(angle.value(), LadderPicture.LENGTH);

        say(0, messages.t("ladder.now", angle.value(), slope.rise(), slope.run()));
        say(1, messages.t("ladder.same", angle.value()));
        // The formula is shown only with grown-up names.
        say(2, grownUp ? messages.t("ladder.formula", angle.value()) : "");
    }
}
