/*
 * Shows either the live state of the voyage or a replayed trip, with the choice made again by
 * main.viewing() on every update(). In live mode update() reads the fix, receiver state, clock and
 * destination from MainWindow and rewrites the labels. In replay it hides the destination box and
 * clock note and hands off to replay(), which fills the same position labels from the timeline
 * moment. The event list is rebuilt only when the timeline object changes, which the listed field
 * tracks. Labels are built once as fields; after that only their text, colour and visibility
 * change.
 */
package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.fix.GpsState;
import org.renriria.nogaos.experimental.app.navigation.fix.ReceiverStatus;
import org.renriria.nogaos.experimental.app.navigation.format.Figures;
import org.renriria.nogaos.experimental.app.navigation.geo.PositionFormat;
import org.renriria.nogaos.experimental.app.navigation.source.ReadHealth;
import org.renriria.nogaos.experimental.app.navigation.sun.SunTimes;
import org.renriria.nogaos.experimental.app.navigation.trip.Trip;
import org.renriria.nogaos.experimental.app.navigation.trip.TripTimeline;
import org.jspecify.annotations.Nullable;

/**
 * The side column: position, speeds, destination and daylight, or, while a trip is replayed, the
 * trip's figures and events.
 */
public final class InstrumentPanel extends Ui.Column {

    private static final Messages messages = Messages.of(InstrumentPanel.class);

    /**
     * Source of every figure shown; apart from listed, the panel keeps no voyage state of its own.
     */
    private final MainWindow main;

    /**
     * Each label starts as a single space rather than empty text, so it already has a line's
     * height before the first update fills it.
     */
    private final JLabel fixStatus = Ui.label(" ", Fonts.uiBold());
    private final JLabel latitude = Ui.label(" ", Ui.big());
    private final JLabel longitude = Ui.label(" ", Ui.big());
    private final JLabel sog = Ui.label(" ", Ui.big());
    private final JLabel cog = Ui.label(" ", Ui.big());
    private final JLabel times = small();
    private final JLabel clockNote = small();

    private final JPanel destinationBox = section();
    private final JLabel destinationName = Ui.label(" ", Ui.large());
    private final JLabel bearing = Ui.label(" ", Ui.large());
    private final JLabel distance = Ui.label(" ", Ui.large());
    private final JLabel vmg = value();
    private final JLabel timeToGo = value();
    private final JLabel eta = value();
    private final JLabel darkNote = small();

    private final JLabel sunLine = value();
    /**
     * Kept as a field because its visibility is switched with sunLine whenever replay starts or
     * stops.
     */
    private final JComponent daylightCaption;

    // Replay
    private final JPanel replayBox = section();
    private final JLabel soFar = value();
    private final JLabel totalsLine = small();
    private final JPanel eventList = section();
    /**
     * The timeline whose events eventList currently holds, compared by identity in replay(). It
     * starts null, so the first non-null timeline triggers a build, and later builds happen only
     * when main returns a different timeline object.
     */
    private @Nullable TripTimeline listed;

    public InstrumentPanel(final MainWindow main) {
        super(null);
        this.main = main;
        // The layout from the superclass is replaced by a vertical BoxLayout. Everything added
        // directly goes through the add() override below and is left-aligned.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Colors.WindowBackground);
        setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));

        // Says what the receiver is doing; clicking it opens the receiver, except during replay.
        fixStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        fixStatus.setToolTipText(messages.t("panel.fix.tip"));
        fixStatus.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(final MouseEvent e) {
                // Ignored while viewing, because the label then shows replay text rather than the
                // receiver's state.
                if (!main.viewing()) {
                    main.openReceiver();
                }
            }
        });
        add(fixStatus);
        add(gap());

        add(caption(messages.t("panel.position")));
        add(latitude);
        add(longitude);
        add(gap());

        // A 2×2 grid fills row by row, so the two captions form the first row and their values sit
        // directly beneath them.
        final var speeds = new JPanel(new GridLayout(2, 2, 8, 0));
        speeds.setOpaque(false);
        speeds.add(caption(messages.t("panel.sog")));
        speeds.add(caption(messages.t("panel.cog")));
        speeds.add(sog);
        speeds.add(cog);
        // left() caps the grid's height at its preferred size, so BoxLayout cannot stretch it into
        // the glue's space.
        add(left(speeds));

        add(times);
        add(clockNote);
        add(rule());

        destinationBox.add(caption(messages.t("panel.destination")));
        destinationBox.add(destinationName);
        final var way = new JPanel(new GridLayout(1, 2, 8, 0));
        way.setOpaque(false);
        way.add(bearing);
        way.add(distance);
        destinationBox.add(left(way));
        destinationBox.add(vmg);
        destinationBox.add(timeToGo);
        destinationBox.add(eta);
        destinationBox.add(darkNote);
        // After the destination is cleared, the whole box hides on the next update, because its
        // visibility follows voyage.destination() being non-null.
        destinationBox.add(Ui.button(messages.t("panel.destination.clear"), main::clearDestination));
        destinationBox.add(rule());
        add(destinationBox);

        replayBox.add(caption(messages.t("panel.so_far")));
        replayBox.add(soFar);
        replayBox.add(Box.createVerticalStrut(6));
        replayBox.add(caption(messages.t("panel.whole_trip")));
        replayBox.add(totalsLine);
        replayBox.add(Box.createVerticalStrut(6));
        replayBox.add(caption(messages.t("panel.events")));
        replayBox.add(eventList);
        add(replayBox);

        daylightCaption = caption(messages.t("panel.daylight"));
        add(daylightCaption);
        add(sunLine);
        add(Box.createVerticalGlue());

        // Called last so every label already holds real values before the panel is first shown.
        update();
    }

    /** The position as it stands: the live fix, or the position replay has placed on the line. */
    public void update() {
        final var moment = main.moment();
        final var viewing = main.viewing();

        replayBox.setVisible(viewing);
        // Daylight is hidden during replay.
        daylightCaption.setVisible(!viewing);
        sunLine.setVisible(!viewing);

        if (viewing) {
            destinationBox.setVisible(false);
            clockNote.setVisible(false);
            // Returns right after replay() so the live code below cannot overwrite the replayed
            // position with the live fix.
            replay(moment);
            revalidate();
            repaint();
            return;
        }

        final var voyage = main.voyage();
        final var state = main.gpsState();
        final var fix = voyage.fix();

        // The whole sentence within one HTML element, underlined as a link.
        fixStatus.setText("<html><u>" + fixWords(state, main.health()) + "</u></html>");
        // Only HasFix gets the destination colour; every other status is drawn in the danger
        // colour.
        fixStatus.setForeground(state.status() == ReceiverStatus.HasFix ? Ui.Destination : Ui.Danger);

        if (fix != null) {
            latitude.setText(PositionFormat.formatLatitude(fix.position().latitude()));
            longitude.setText(PositionFormat.formatLongitude(fix.position().longitude()));
            sog.setText(Figures.knots(fix.speedKnots()));
            cog.setText(Figures.bearing(fix.courseTrue()));
        } else {
            // Longitude gets a blank rather than a dash, so a missing position reads as a single
            // dash on the latitude line.
            latitude.setText("–");
            longitude.setText(" ");
            sog.setText("–");
            cog.setText("–");
        }
        // A simulated fix is shown in the simulated colour.
        final var positionColour = (fix != null && fix.simulated()) ? Ui.Simulated : Colors.Text;
        latitude.setForeground(positionColour);
        longitude.setForeground(positionColour);

        // The fix time in UTC, next to the current clock in the boat's zone.
        times.setText(messages.t("panel.times",
                Figures.clockSeconds(fix == null ? null : fix.time(), ZoneOffset.UTC),
                Figures.clock(main.now(), main.zone())));
        final @Nullable String note = main.clockNote();
        // When the note is null the label is hidden and its text reset to a space, so no stale
        // note remains for the next time it shows.
        clockNote.setVisible(note != null);
        clockNote.setText(note == null ? " " : Ui.wrap(note, 280));
        clockNote.setForeground(Ui.Simulated);

        final var target = voyage.destination();
        // The fields inside are rewritten only while a destination exists; once hidden they keep
        // their last text until shown again.
        destinationBox.setVisible(target != null);
        if (target != null) {
            destinationName.setText(target.name());
            destinationName.setForeground(Ui.Destination);

            final var approach = voyage.approach();
            // With no approach computed, bearing, distance, VMG, time to go and ETA each show a
            // dash.
            bearing.setText(approach == null ? "–" : Figures.bearing(approach.bearing()));
            distance.setText(approach == null ? "–" : Figures.miles(approach.distanceNm()));
            vmg.setText(messages.t("panel.vmg", approach == null ? "–" : Figures.knots(approach.vmgKnots())));
            timeToGo.setText(messages.t("panel.ttg", approach == null ? "–" : Figures.duration(approach.timeToGo())));
            eta.setText(messages.t("panel.eta",
                    approach == null ? "–" : Figures.clock(approach.eta(), main.zone())));
            // The note's text never changes; only its visibility follows whether the voyage
            // arrives in the dark.
            darkNote.setVisible(voyage.arrivesInTheDark());
            darkNote.setText(messages.t("panel.eta.dark"));
            darkNote.setForeground(Ui.Simulated);
        }

        if (fix == null) {
            sunLine.setText("–");
        } else {
            final var now = fix.time();
            // The day passed to SunTimes is the fix's date in the position's mean solar time, the
            // day whose sunset daylightLeft counts to.
            final var day = SunTimes.of(fix.position(), LocalDate.ofInstant(now, SunTimes.meanSolarTime(fix.position())));
            // A null result is shown as a dash and a zero duration as the dark message; any other
            // value is formatted as time left, for example 1h 20m before sunset.
            final @Nullable Duration left = SunTimes.daylightLeft(fix.position(), now);
            sunLine.setText(messages.t("panel.sun", Figures.clock(day.sunset(), main.zone()),
                    left == null ? "–" : left.isZero() ? messages.t("panel.sun.dark") : Figures.duration(left)));
        }

        revalidate();
        repaint();
    }

    private void replay(final TripTimeline.@Nullable Moment moment) {
        final @Nullable Trip trip = main.trip();
        final @Nullable TripTimeline timeline = main.timeline();

        // A null trip counts as not simulated, so it gets the ordinary replay wording and the past
        // colour.
        fixStatus.setText(messages.t(trip != null && trip.simulated()
                ? "panel.replay.simulated" : "panel.replay"));
        fixStatus.setForeground(Ui.Past);
        final var colour = trip != null && trip.simulated() ? Ui.Simulated : Ui.Past;
        latitude.setForeground(colour);
        longitude.setForeground(colour);

        // With no moment on the line, every position figure and the distance so far show dashes or
        // blanks instead of old values.
        if (moment == null) {
            latitude.setText("–");
            longitude.setText(" ");
            sog.setText("–");
            cog.setText("–");
            times.setText(" ");
            soFar.setText("–");
        } else {
            latitude.setText(PositionFormat.formatLatitude(moment.position().latitude()));
            longitude.setText(PositionFormat.formatLongitude(moment.position().longitude()));
            sog.setText(Figures.knots(moment.speedKnots()));
            cog.setText(Figures.bearing(moment.courseTrue()));
            // Day and time of the moment, in the boat's zone.
            times.setText(messages.t("panel.replay.when",
                    Figures.day(moment.time(), main.zone()), Figures.clockSeconds(moment.time(), main.zone())));
            soFar.setText(messages.t("panel.so_far.value",
                    Figures.miles(moment.distanceNm()), Figures.duration(moment.elapsed())));
        }

        // An identity check, so the list, which can hold up to 201 labels, is rebuilt only when
        // the timeline itself is replaced and not on every seek.
        if (timeline != listed) {
            listed = timeline;
            listEvents(timeline);
        }
    }

    /** The trip's events, each a link that seeks the replay to its time; at most 200 are listed. */
    private void listEvents(@Nullable final TripTimeline timeline) {
        // The old labels are removed together with their click listeners before anything new is
        // added.
        eventList.removeAll();
        if (timeline == null) {
            totalsLine.setText(" ");
            return;
        }
        final var totals = timeline.totals();
        totalsLine.setText(Ui.wrap(messages.t("panel.whole_trip.value",
                Figures.miles(totals.distanceNm()),
                Figures.duration(totals.duration()),
                Figures.knots(totals.averageKnots()),
                Figures.knots(totals.maximumKnots())), 290));

        // An empty timeline gets a single "none" line; the loop below then adds nothing.
        if (timeline.events().isEmpty()) {
            eventList.add(small(messages.t("panel.events.none")));
        }
        // Counts events listed so far, and shadows the field-less name only within this method.
        // The comparison runs before the increment, so events 0 to 199 are listed and the 201st
        // triggers the "more" line. For example, 250 events give 200 lines and a note of 50 more,
        // while exactly 200 events give no note.
        int shown = 0;
        for (final var event : timeline.events()) {
            if (shown++ == 200) {
                eventList.add(small(messages.t("panel.events.more", timeline.events().size() - 200)));
                break;
            }
            final var line = small(Figures.clock(event.time(), main.zone()) + "  " + Ui.eventText(event));
            // A darker shade of the colour for the event's kind.
            line.setForeground(Ui.eventColour(event.kind()).darker());
            line.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            line.setToolTipText(messages.t("panel.events.tip"));
            line.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(final MouseEvent e) {
                    // Each listener captures its own event, so a click seeks to that event's time
                    // and not to the last one in the loop.
                    main.seekTo(event.time());
                }
            });
            eventList.add(line);
        }
    }

    private static JLabel small(final String text) {
        final var label = Ui.label(text, Fonts.ui());
        // Sets left alignment itself because these labels go into eventList, a plain panel that
        // lacks this class's add() override.
        label.setAlignmentX(Container.LEFT_ALIGNMENT);
        return label;
    }

    /** What the fix is doing, in a few words. */
    private static String fixWords(final GpsState state, final ReadHealth.@Nullable Status health) {
        // The order of checks matters. The unreadable case must come before the plain no-data
        // case, which would otherwise match first. A missing fix reports how many satellites are
        // in view. A simulated fix is named before any satellite or HDOP figures are read.
        final var fix = state.fix();
        // No data from an input that cannot be read is reported as unreadable.
        if (state.status() == ReceiverStatus.NoData && health == ReadHealth.Status.Unreadable) {
            return messages.t("fix.unreadable");
        }
        if (state.status() == ReceiverStatus.NoData) {
            return messages.t("fix.no_data");
        }
        if (fix == null) {
            return messages.t("fix.searching", state.satellites().size());
        }
        if (fix.simulated()) {
            return messages.t("fix.simulated");
        }
        final var used = fix.satellitesUsed();
        final var hdop = fix.hdop();
        // Either figure may be null and is then shown as a dash; for example, 7 satellites with no
        // HDOP reads as 7 and a dash.
        return messages.t("fix.fix",
                used == null ? "–" : String.valueOf(used),
                hdop == null ? "–" : Figures.plain(hdop));
    }

    private static JLabel small() {
        return Ui.label(" ", Fonts.ui());
    }

    private static JLabel value() {
        return Ui.label(" ", Ui.medium());
    }

    // Small all-caps headings above each figure.
    private static JLabel caption(final String text) {
        // Upper-casing with Locale.ROOT keeps captions the same whatever the default locale, which
        // could otherwise change letters such as i.
        final var label = Ui.label(text.toUpperCase(Locale.ROOT), Fonts.uiBold().deriveFont(12f));
        label.setForeground(Colors.ButtonShadow.darker());
        return label;
    }

    private static JPanel section() {
        final var panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Container.LEFT_ALIGNMENT);
        return panel;
    }

    private static Component gap() {
        return Box.createVerticalStrut(6);
    }

    private static JComponent rule() {
        final var separator = new JSeparator();
        // Capping the height keeps BoxLayout from giving the separator spare vertical space when
        // the column is taller than its content.
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
        separator.setAlignmentX(Container.LEFT_ALIGNMENT);
        return separator;
    }

    private static JComponent left(final JComponent component) {
        component.setAlignmentX(Container.LEFT_ALIGNMENT);
        // The width may grow to the column, but the height is fixed at the preferred height
        // measured at call time.
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, component.getPreferredSize().height));
        return component;
    }

    @Override
    public Component add(final Component component) {
        // BoxLayout lines children up by their X alignment, so giving every directly added
        // component LEFT_ALIGNMENT keeps them sharing one left edge.
        if (component instanceof JComponent jc) {
            jc.setAlignmentX(Container.LEFT_ALIGNMENT);
        }
        return super.add(component);
    }
}
