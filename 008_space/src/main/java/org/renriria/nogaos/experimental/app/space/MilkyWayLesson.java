package org.renriria.nogaos.experimental.app.space;

import javax.swing.JSlider;

import org.renriria.nogaos.api.i18n.Messages;

/**
 * What is around us, zoomed outwards one notch at a time: the Earth, the
 * Moon, the solar system, the nearby stars, and the whole galaxy.
 */
public final class MilkyWayLesson extends Lesson {

    private static final Messages messages = Messages.of(MilkyWayLesson.class);

    /** What the page says at each step. */
    private static final String[][] WORDS = {
        {"galaxy.earth.1", "galaxy.earth.2"},
        {"galaxy.moon.1", "galaxy.moon.2"},
        {"galaxy.solar.1", "galaxy.solar.2"},
        {"galaxy.neighbours.1", "galaxy.neighbours.2"},
        {"galaxy.milky_way.1", "galaxy.milky_way.2"},
    };

    /**
     * zoom.value() indexes WORDS directly and picks the picture. Its range must match the five
     * WORDS rows and the step constants.
     */
    private final Dial zoom = new Dial(0, MilkyWayPicture.GALAXY_STEP, 0, 1, 1);
    /**
     * The picture reports its own key presses through changed(), so the slider and words follow
     * them too.
     */
    private final MilkyWayPicture picture = new MilkyWayPicture(zoom, this::changed);

    public MilkyWayLesson() {
        super(messages.t("galaxy.title"), MilkyWayPicture.BOARD_HEIGHT, 2);
        JSlider slider = slider(zoom.min(), zoom.max(), zoom::value, zoom::set,
                messages.t("galaxy.zoom"));
        stage().addColumn(picture, MilkyWayPicture.BOARD_WIDTH,
                captioned(messages.t("galaxy.zoom"), slider));
        // Fills the words and places the handle before the page is first shown.
        changed();
    }

    @Override
    public void focusPicture() {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe() {
        // Rows are in step order, EARTH_STEP through GALAXY_STEP.
        String[] words = WORDS[zoom.value()];
        say(0, messages.t(words[0]));
        say(1, messages.t(words[1]));
    }
}
