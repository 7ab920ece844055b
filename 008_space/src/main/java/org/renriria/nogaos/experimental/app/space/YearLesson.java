/*
 * Builds the Year lesson from an Orbit shared by an OrbitPicture and a day slider, plus a checkbox
 * that turns snapping on or off. The instance initializer fills the month names before the
 * constructor body runs, and describe later indexes that array with orbit.month(). Every input
 * goes through changed, and describe then writes three lines about the axis lean, the seasons and
 * the trip.
 */
package org.renriria.nogaos.experimental.app.space;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.renriria.nogaos.api.i18n.Messages;

/// The Year lesson: the orbit of the Earth, the months, and the way that the axis leans.
public final class YearLesson extends Lesson
{
    private static final Messages messages = Messages.of(YearLesson.class);

    private static final int START_MONTH = 6;

    private final Orbit orbit = new Orbit(Orbit.monthStart(START_MONTH));

    private final OrbitPicture picture = new OrbitPicture(orbit, this::changed);

    private final String[] months;

    {
        // Message keys run from month.1, while array slots start at 0, so orbit.month() is used
        // directly as the index.
        months = new String[Orbit.MONTHS];
        for (int month = 0; month < months.length; month++)
        {
            months[month] = messages.t("month." + (month + 1));
        }
    }

    public YearLesson()
    {
        super(messages.t("year.title"), OrbitPicture.BOARD_HEIGHT, 3);

        // The slider covers days 0 to 364, which is 365 positions.
        final JSlider slider = slider(0, 364, orbit::day, orbit::set,
                messages.t("year.slider"));
        final JCheckBox snap = checkBox(messages.t("year.snap"), orbit.snapping(), on ->
        {
            orbit.setSnapping(on);
            // snapNow runs as soon as the setting changes, before changed refreshes the text.
            orbit.snapNow();
            changed();
        });

        stage().addColumn(picture, OrbitPicture.BOARD_WIDTH, row(slider, snap));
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
        final String month = months[orbit.month()];

        final String lean = switch (orbit.leaning())
        {
            case TOP -> messages.t("year.lean.top", month);
            case BOTTOM -> messages.t("year.lean.bottom", month);
            case NEITHER -> messages.t("year.lean.neither", month);
        };

        say(0, lean);

        final Orbit.Season top = orbit.topSeason();
        // Names the top season and its opposite in one line.
        say(1, messages.t("year.seasons", season(top), season(top.opposite())));
        say(2, messages.t("year.trip"));
    }

    private static String season(final Orbit.Season season)
    {
        return switch (season)
        {
            case SPRING -> messages.t("season.spring");
            case SUMMER -> messages.t("season.summer");
            case AUTUMN -> messages.t("season.autumn");
            case WINTER -> messages.t("season.winter");
        };
    }
}
