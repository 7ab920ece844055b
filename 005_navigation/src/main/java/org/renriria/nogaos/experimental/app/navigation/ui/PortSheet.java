package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.format.Figures;
import org.renriria.nogaos.experimental.app.navigation.geo.GreatCircle;
import org.renriria.nogaos.experimental.app.navigation.geo.PositionFormat;
import org.renriria.nogaos.experimental.app.navigation.waypoints.PortFacts;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Town;
import org.renriria.nogaos.experimental.app.navigation.waypoints.Waypoint;
import org.renriria.nogaos.experimental.app.navigation.waypoints.WaypointKind;
import org.jspecify.annotations.Nullable;

/**
 * The port information sheet: a harbour's name, the town it serves, the VHF channel to call it
 * on, its position, the distance and bearing from the boat when afloat, the phone number and,
 * where bundled facts exist, website, managing body, berths, boat length, entrance depth and
 * fuel, followed by the sources.
 */
public final class PortSheet {

    private static final Messages messages = Messages.of(PortSheet.class);

    private PortSheet() {
    }

    /**
     * Opens the sheet for a port. Afloat it offers to steer to the harbour or call it; ashore
     * only the call.
     */
    public static void open(final MainWindow main, final Waypoint port) {
        JComponent sheet = build(main, port);
        if (!main.live()) {
            // Ashore: the sheet just informs. Close, the default, is last.
            String[] options = {messages.t("port.call"), messages.t("port.close")};
            // Only index 0 (Call) acts; Close or any other result leaves the sheet without doing
            // anything.
            if (Dialogs.showOption(main.window(), sheet, port.name(),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options,
                    options[1]) == 0) {
                main.openCalls(CallSheetWindow.Berth, port);
            }
            return;
        }
        String[] options = {messages.t("port.go"), // the affirmative action first
                messages.t("port.call"), messages.t("port.close")};
        int choice = Dialogs.showOption(main.window(), sheet, port.name(),
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[2]);
        // Any result other than 0 or 1, Close included, does nothing.
        if (choice == 0) {
            main.goTo(port);
        } else if (choice == 1) {
            main.openCalls(CallSheetWindow.Berth, port);
        }
    }

    /** The sheet panel, without any action buttons. */
    public static JComponent build(final MainWindow main, final Waypoint port) {
        JPanel sheet = new JPanel();
        sheet.setLayout(new BoxLayout(sheet, BoxLayout.Y_AXIS));
        sheet.setOpaque(false);

        @Nullable String town = townName(main, port);

        JLabel name = Ui.label(port.name(), Ui.large());
        // Only non-editable ports get the harbour icon; the user's own waypoints do not.
        if (port.kind() == WaypointKind.Port && !port.editable()) {
            // If the icon resource is absent, the name is shown without an icon rather than
            // failing.
            @Nullable URL anchor = PortSheet.class.getResource(
                    "/org/renriria/nogaos/experimental/app/navigation/chart/harbor-24.png");
            if (anchor != null) {
                name.setIcon(new ImageIcon(anchor));
                name.setIconTextGap(8);
            }
        }
        add(sheet, name);
        if (town != null) {
            add(sheet, Ui.label(town, Ui.medium()));
        }

        @Nullable String channel = port.port().vhfChannel();
        // VHF gets the biggest type in the sheet. Red when missing, in the port colour when
        // present.
        JLabel vhf = Ui.label(channel == null ? messages.t("port.vhf.none")
                : messages.t("port.vhf", channel),
                channel == null ? Ui.large() : Fonts.uiBold().deriveFont(40f));
        vhf.setForeground(channel == null ? Ui.Danger : Ui.Port);
        vhf.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        add(sheet, vhf);

        // Harbour facts only exist for bundled harbours.
        @Nullable PortFacts facts = main.bundled().factsOf(port.id());
        Ui.Form form = new Ui.Form();
        form.add(messages.t("port.position"), text(PositionFormat.format(port.position())));
        @Nullable Fix fix = main.voyage().fix();
        // Both are required: a fix kept while ashore does not produce a distance line.
        if (fix != null && main.live()) {
            // Only afloat with a position fix.
            form.add(messages.t("port.from_boat"), new JLabel(messages.t("port.from_boat.value",
                    Figures.miles(GreatCircle.distanceNm(fix.position(), port.position())),
                    Figures.bearing(GreatCircle.initialBearing(fix.position(), port.position())))));
        }
        form.add(messages.t("port.phone"), text(port.port().phone()));
        if (facts != null) {
            form.add(messages.t("port.website"), text(facts.website()));
            form.add(messages.t("port.managed"), new JLabel(orNone(facts.managedBy())));
            form.add(messages.t("port.berths"), new JLabel(
                    facts.berths() == null ? "–" : String.valueOf(facts.berths())));
            form.add(messages.t("port.length"), new JLabel(facts.boatLength() == null ? "–"
                    : messages.t("port.length.value", facts.boatLength())));
            form.add(messages.t("port.depth"), new JLabel(facts.entranceDepth() == null ? "–"
                    : messages.t("port.depth.value", facts.entranceDepth())));
            // A false fuel flag is shown as unknown, not as no fuel.
            form.add(messages.t("port.fuel"), new JLabel(facts.fuel() ? messages.t("port.fuel.yes")
                    : messages.t("port.fuel.unknown")));
        }
        add(sheet, form.panel());

        @Nullable String info = port.port().info();
        if (info != null) {
            add(sheet, wrapped(info, Ui.medium()));
        }
        // Bundled facts take precedence: when they exist, the port's own single source is never
        // shown, but the checked date is added either way.
        StringBuilder sources = new StringBuilder(messages.t("port.sources"));
        if (facts != null) {
            for (String source : facts.sources()) {
                sources.append("\n").append(source);
            }
        } else if (port.port().source() != null) {
            sources.append("\n").append(port.port().source());
        }
        if (port.port().sourceDate() != null) {
            sources.append("\n").append(messages.t("port.checked", port.port().sourceDate()));
        }
        JTextArea footer = wrapped(sources.toString(), Ui.small());
        footer.setForeground(Colors.ButtonShadow.darker());
        add(sheet, footer);

        // Runs after every child is added, because the height is taken from them; only the width
        // is pinned at 560.
        sheet.setPreferredSize(new Dimension(560, sheet.getPreferredSize().height));
        return sheet;
    }

    private static @Nullable String townName(final MainWindow main, final Waypoint port) {
        @Nullable String townId = port.townId();
        if (townId == null) {
            return null;
        }
        // The first town with a matching id wins; none matching falls through to null.
        for (Town town : main.towns()) {
            if (town.id().equals(townId)) {
                // The comarca, when known, tells apart towns of the same name.
                @Nullable String comarca = main.bundled().comarcaOf(townId);
                return comarca == null ? town.name() : town.name() + " (" + comarca + ")";
            }
        }
        return null; // unknown town id
    }

    /**
     * The dash stands in for any missing value, matching the berths, length and depth rows.
     */
    private static String orNone(final @Nullable String text) {
        return text == null ? "–" : text;
    }

    /**
     * A read-only, borderless text field looks like a label but still lets the value be selected
     * and copied.
     */
    private static JTextField text(final @Nullable String value) {
        JTextField field = new JTextField(orNone(value));
        field.setEditable(false);
        field.setBorder(BorderFactory.createEmptyBorder());
        field.setOpaque(false);
        field.setFont(Fonts.uiBold());
        return field;
    }

    private static JTextArea wrapped(final String text, final Font font) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        area.setFont(font);
        // 540 is 20 less than the sheet's 560 width, so wrapped text fits inside the sheet.
        area.setSize(540, Short.MAX_VALUE); // needs a width to compute its wrapped height
        area.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        return area;
    }

    private static void add(final JPanel panel, final JComponent component) {
        // BoxLayout on the Y axis lines children up by their X alignment, so every child gets the
        // same left alignment to keep them flush.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(component);
    }

}
