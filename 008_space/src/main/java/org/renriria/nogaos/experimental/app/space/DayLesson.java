package org.renriria.nogaos.experimental.app.space;

import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.Timer;

import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * The lesson on day and night: a turning Earth beside the clock of the house on it, at 4 minutes
 * for 1 degree.
 *
 * <p>Dragging the Earth, the arrows and the lesson's slider all turn the same {@link Turn}; the spin
 * button turns it on a timer until stopped. The sentences below always describe the current turn.
 */
public final class DayLesson extends Lesson {

    private static final Messages messages = Messages.of(DayLesson.class);

    /** The angle the lesson opens on. */
    public static final int START_ANGLE = 30;

    private static final int BIG_STEP = 15;
    private static final int SPIN_STEP = 2;
    private static final int SPIN_TICK_MS = 50;

    /**
     * The one Turn shared by the picture, the clock, the slider and the spin.
     */
    private final Turn turn = new Turn(START_ANGLE, BIG_STEP);
    private final DayPicture picture = new DayPicture(turn, this::turnedByHand);
    private final ClockPicture clock = new ClockPicture(turn);
    private final JButton spinButton = new JButton(messages.t("day.spin"));
    private final Timer spin;

    public DayLesson(final Apps apps) {
        super(messages.t("day.title"), DayPicture.BOARD_HEIGHT, 3);

        // 2 degrees every 50 ms is 40 degrees a second, so a full day takes 9 seconds.
        spin = apps.timer(SPIN_TICK_MS, event -> spinTick());

        JSlider slider =
                slider(
                        0,
                        359,
                        turn::angle,
                        degrees -> {
                            // The spin stops first, so the next tick cannot override the slider's
                            // angle.
                            stopSpinning();
                            turn.set(degrees);
                        },
                        messages.t("day.slider"));

        spinButton.setFont(Fonts.uiBold());
        spinButton.setPreferredSize(
                new Dimension(Math.max(110, spinButton.getPreferredSize().width), 40));
        spinButton.addActionListener(event -> toggleSpin());

        stage().addColumn(picture, DayPicture.BOARD_WIDTH, slider);
        stage().addColumn(clock, ClockPicture.BOARD_WIDTH, row(spinButton));

        // The spin stops as soon as the lesson is no longer showing.
        stage().addHierarchyListener(event -> {
            // Reacts only to changes in showing; other hierarchy changes are ignored.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                    && !stage().isShowing()) {
                stopSpinning();
            }
        });

        // Writes the sentences once for the start angle.
        changed();
    }

    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    public void leave() {
        stopSpinning();
    }

    @Override
    protected void describe() {
        int angle = turn.angle();

        // While spinning, the sentence names only the light, not the clock time.
        if (spin.isRunning()) {
            say(0, messages.t("day.spinning." + Earth.light(angle).name().toLowerCase(Locale.ROOT)));
        } else {
            say(
                    0,
                    messages.t(
                            "day.now." + Earth.light(angle).name().toLowerCase(Locale.ROOT),
                            Earth.clockLabel(angle)));
        }

        say(1, messages.t("day.turns"));
        say(2, messages.t("day.rule"));
    }

    private void stopSpinning() {
        // Returning early makes repeated calls harmless and skips changed() when nothing stopped.
        if (!spin.isRunning()) {
            return;
        }
        spin.stop();
        spinButton.setText(messages.t("day.spin"));
        changed();
    }

    private void toggleSpin() {
        if (spin.isRunning()) {
            stopSpinning();
        } else {
            spinButton.setText(messages.t("day.stop"));
            spin.start();
            // Called after start(), so describe() sees the timer running and picks the spinning
            // sentence.
            changed();
        }
    }

    private void spinTick() {
        turn.turnBy(SPIN_STEP);
        changed();
    }

    /** The picture was dragged or stepped with the arrows: any spin yields. */
    private void turnedByHand() {
        stopSpinning();
        // Runs even when there was no spin; when one was stopped, changed() runs twice.
        changed();
    }
}
