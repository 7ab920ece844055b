/*
 * Builds the Sun lesson from one Dial that counts Earths, shared by a slider and a SunPicture,
 * plus a checkbox that switches the picture's grown-up labels. The slider, dragging and key steps
 * all change the same Dial and report through changed; describe then rewrites the three text lines
 * from the current count.
 */
package org.renriria.nogaos.experimental.app.space;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.renriria.nogaos.api.i18n.Messages;

/// The Sun lesson: how many Earths would fit across the Sun.
public final class SunLesson extends Lesson
{
    private static final Messages messages = Messages.of(SunLesson.class);

    private static final int BIG_STEP = 10;

    /**
     * This one Dial is handed to the picture below, so the slider and dragging always show the
     * same count.
     */
    private final Dial earths = new Dial(0, SunPicture.EARTHS_ACROSS, 0, 1, BIG_STEP);
    private final SunPicture picture = new SunPicture(earths, this::changed);

    public SunLesson()
    {
        // The 3 matches the three lines that describe fills through say(0) to say(2).
        super(messages.t("sun.title"), SunPicture.BOARD_HEIGHT, 3);

        final JSlider slider = slider(earths.min(), earths.max(), earths::value, earths::set,
                messages.t("sun.slider"));
        final JCheckBox numbers = checkBox(messages.t("common.grown_up_numbers"), false, picture::setGrownUp);

        stage().addColumn(picture, SunPicture.BOARD_WIDTH, row(captioned(messages.t("sun.slider"), slider), numbers));
        // Called once here, so the description is filled before any input arrives.
        changed();
    }

    @Override
    public void focusPicture()
    {
        picture.requestFocusInWindow();
    }

    @Override
    protected void describe()
    {
        final int count = earths.value();

        final String line;

        // Four wordings: none, a single Earth, the full row of 109, and any other count.
        if (count == 0)
        {
            line = messages.t("sun.now.none");
        }
        else if (count == 1)
        {
            line = messages.t("sun.now.one");
        }
        else if (count == SunPicture.EARTHS_ACROSS)
        {
            line = messages.t("sun.now.across", count);
        }
        else
        {
            line = messages.t("sun.now.some", count);
        }

        say(0, line);
        say(1, messages.t("sun.star"));
        say(2, messages.t("sun.size"));
    }
}
