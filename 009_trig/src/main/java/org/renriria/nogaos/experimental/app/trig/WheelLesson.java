package org.renriria.nogaos.experimental.app.trig;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.renriria.nogaos.api.i18n.Messages;

/**
 * The wheel: sine and cosine as the height and width of a point going round, lengths that go below zero once the
 * point passes the middle.
 */
public final class WheelLesson extends Lesson {

    private static final Messages messages = Messages.of(WheelLesson.class);

    /** Where a fresh lesson starts: up and to the right, both lengths positive. */
    public static final int START_ANGLE = 30;

    private final Dial dial = new Dial(0, 360, START_ANGLE, 15);
    private final Wheel wheel = new Wheel(dial);
    private final WheelPanel picture = new WheelPanel(dial, wheel, this::changed);
    private final BarsPanel bars = new BarsPanel(wheel);

    /** Builds the lesson: the wheel with its slider and check box, and the bars beside it. */
    public WheelLesson() {
        super(messages.t("wheel.title"), WheelPanel.BOARD_HEIGHT, 2);
        JSlider slider = slider(dial.min(), dial.max(), dial::value, dial::set, messages.t("common.angle"));
        JCheckBox grownUpNames = checkBox(messages.t("common.grown_up_names"), false, on -> {
            bars.setGrownUpNames(on);
            changed();
        });
        stage().addColumn(picture, WheelPanel.BOARD_WIDTH,
                row(captioned(messages.t("common.angle"), slider), grownUpNames));
        stage().addColumn(bars, BarsPanel.BOARD_WIDTH, null);
        changed();
    }

    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe() {
        int height = wheel.height();
        int width = wheel.width();
        say(0, messages.t("wheel.now", wheel.angle(), Wheel.signed(height), Wheel.signed(width)));
        // The hint names the quarter by the signs: "wheel.hint.up_right" to "wheel.hint.down_right".
        say(1, messages.t("wheel.hint." + (height < 0 ? "down" : "up") + "_" + (width < 0 ? "left" : "right")));
    }
}
