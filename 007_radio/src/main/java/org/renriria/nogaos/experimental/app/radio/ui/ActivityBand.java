/*
 * Shows what the receiver is doing as a bold headline on a panel tinted by the activity, with the
 * given button at its east end. Each call to show replaces the headline, the background and the
 * text colour together.
 */
package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.experimental.app.radio.listen.ActivityBanner;

/** The band that tells what the receiver does, tinted by the activity, with the recordings button at its end. */
public final class ActivityBand extends JPanel {

    /**
     * A single space rather than empty text, so the label takes a line's height before show is
     * first called.
     */
    private final JLabel headline = new JLabel(" ");

    public ActivityBand(final JButton recordingsButton) {
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 3));
        headline.setFont(Fonts.uiBold());
        add(headline, BorderLayout.CENTER);
        add(recordingsButton, BorderLayout.EAST);
    }

    /** Shows the banner's look. */
    public void show(final ActivityBanner.Look look) {
        headline.setText(look.headline());
        setBackground(tint(look.activity()));
        // Only Stopped dims the headline; every other activity uses the normal text colour.
        headline.setForeground(look.activity() == ActivityBanner.Activity.Stopped ? Colors.TextDisabled : Colors.Text);
    }

    private static Color tint(final ActivityBanner.Activity activity) {
        // The switch expression has no default, so it must name every activity, and an activity
        // added without a tint here does not compile.
        return switch (activity) {
            case Stopped -> Colors.ButtonFace;
            case Starting -> new Color(0xf4, 0xe4, 0xa8);
            case Listening -> new Color(0xc4, 0xe8, 0xc4);
            case WaitingToRecord -> new Color(0xf6, 0xd0, 0xa0);
            case Recording -> new Color(0xf4, 0xb0, 0xa8);
            case Playing -> new Color(0xb8, 0xd4, 0xf4);
        };
    }
}
