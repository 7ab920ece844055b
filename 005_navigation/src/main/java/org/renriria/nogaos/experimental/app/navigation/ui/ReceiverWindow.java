/*
 * Shows the receiver's state in an internal tool window with two tabs: a sky chart beside a grid
 * of fix figures and a satellite table, and a raw NMEA text view with per-type counts. The
 * constructor builds the widgets, opens the frame and fills it once through refresh, and every
 * later update comes through that same public method. refresh copies the satellite list from the
 * main window's GpsState into a field that the Sky painter, the SatelliteTable model and the
 * used-satellite count all read. The raw text is reloaded only while the raw tab is showing, the
 * pause box is clear and the log total has moved.
 */
package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.fix.Fix;
import org.renriria.nogaos.experimental.app.navigation.fix.GpsState;
import org.renriria.nogaos.experimental.app.navigation.fix.Satellite;
import org.renriria.nogaos.experimental.app.navigation.format.Figures;
import org.renriria.nogaos.experimental.app.navigation.geo.PositionFormat;
import org.renriria.nogaos.experimental.app.navigation.nmea.NmeaDispatcher;
import org.renriria.nogaos.experimental.app.navigation.source.Connection;
import org.renriria.nogaos.experimental.app.navigation.source.ReadHealth;
import org.jspecify.annotations.Nullable;

/**
 * The receiver window: the satellites plotted on the sky, the figures of the current fix, and the raw NMEA stream.
 * Where the receiver reports nothing, there is a {@code -} rather than an invented number.
 */
public final class ReceiverWindow extends ToolWindow {

	private static final Messages messages = Messages.of(ReceiverWindow.class);

	/** Cap of the skyplot size in a very large window. */
	private static final int SkyCap = 420;

	private final JTabbedPane tabs = new JTabbedPane();
	private final Sky sky = new Sky();
	private final SatelliteTable table = new SatelliteTable();
	/**
	 * One label per key in the constructor, in the same order, so the index passed to set() picks
	 * the figure: 0 is UTC time, 11 is the line counts; the array length must match the key count.
	 */
	private final JLabel[] figures = new JLabel[12];
	private final JTextArea raw = new JTextArea();
	private final JLabel counts = new JLabel(" ");
	private final JLabel note = new JLabel(" ");
	private final JCheckBox pause = new JCheckBox(messages.t("receiver.raw.pause"));
	// Log total last shown in the raw view – the text is replaced only on change.
	private long shownLines = -1;
	/**
	 * Last list taken from GpsState; also the row source of the table model and the dots of the
	 * sky chart.
	 */
	private List<Satellite> satellites = List.of();

	public ReceiverWindow(final MainWindow main, final Runnable onClose) {
		super(main);
		final Ui.Form form = new Ui.Form();
		final String[] keys = {
				"utc",
				"latitude",
				"longitude",
				"altitude",
				"speed",
				"course",
				"kind",
				"satellites",
				"dop",
				"since",
				"port",
				"lines",};
		// The position of each key here is the index refresh later writes that figure with.
		for (int i = 0; i < keys.length; i++) {
			figures[i] = new JLabel(" ");
			figures[i].setFont(Fonts.uiBold());
			form.add(messages.t("receiver.fix." + keys[i]), figures[i]);
		}
		// --- Skyplot tab
		final JPanel left = new JPanel(new BorderLayout(0, 8));
		left.setOpaque(false);
		left.add(sky, BorderLayout.CENTER);
		left.add(form.panel(), BorderLayout.SOUTH);
		note.setForeground(Ui.Danger);
		left.add(note, BorderLayout.NORTH);

		final JTable grid = new JTable(table);
		grid.setRowHeight(24);
		// Column 4 gets an Integer from getValueAt, or -1 when the signal is missing, which
		// SignalRenderer turns into text plus a coloured bar.
		grid.getColumnModel().getColumn(4).setCellRenderer(new SignalRenderer());
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(grid));
		split.setResizeWeight(0.5);
		split.setBorder(null);
		tabs.addTab(messages.t("receiver.tab.sky"), split);
		// --- Raw tab
		raw.setEditable(false);
		raw.setFont(Fonts.fixed());
		final JPanel rawPane = new JPanel(new BorderLayout(0, 6));
		rawPane.setOpaque(false);
		rawPane.add(new JScrollPane(raw), BorderLayout.CENTER);
		final JPanel rawBottom = new JPanel(new BorderLayout());
		rawBottom.setOpaque(false);
		rawBottom.add(counts, BorderLayout.CENTER);
		rawBottom.add(Ui
				.buttonRow(pause, Ui.button(messages.t("receiver.raw.clear"), this::clear)), BorderLayout.EAST);
		rawPane.add(rawBottom, BorderLayout.SOUTH);
		tabs.addTab(messages.t("receiver.tab.raw"), rawPane);
		// ---
		open(messages.t("receiver.title"), tabs, 880, 640, onClose);
		// Fills the figures right away so the window does not open blank.
		refresh();
	}

	public void refresh() {
		final GpsState state = main().gpsState();
		final @Nullable Fix fix = state.fix();
		// Compares by content so the table model is told of a change only when the satellite list
		// really differs, not on every refresh.
		if (!state.satellites().equals(satellites)) {
			satellites = state.satellites();
			table.fireTableDataChanged();
		}
		// The chart is repainted each time because its centre message also depends on whether
		// there is a fix and whether the source is simulated.
		sky.repaint();
		final GpsState.Precision p = state.precision();
		final StringBuilder notes = new StringBuilder();
		if (main().health() == ReadHealth.Status.Unreadable) {
			notes.append(messages.t("receiver.note.unreadable"));
		}
		if (p.dateCorrected()) {
			notes.append(
					(notes.length() > 0 ? "<br>" : "") + messages.t("receiver.note.rollover"));
		}
		// Both notes are joined with a line break inside HTML so the label shows them on two
		// lines; with no note the text is empty.
		note.setText(notes.length() == 0 ? "" : "<html>" + notes + "</html>");
		// --- Figures of the fix.
		final @Nullable Connection connection = main().connection();
		set(0, fix == null
				? "–"
				: Figures.clockSeconds(fix.time(), ZoneOffset.UTC) + " UTC  "
						+ Figures.day(fix.time(), ZoneOffset.UTC));
		set(1, fix == null ? "–" : PositionFormat.formatLatitude(fix.position().latitude()));
		set(2, fix == null ? "–" : PositionFormat.formatLongitude(fix.position().longitude()));
		// Altitude can be missing even when there is a fix, so it gets its own null check.
		final @Nullable Double alt = fix == null ? null : fix.altitudeMetres();
		set(3, alt == null ? "–" : Figures.metres(alt));
		set(4, fix == null ? "–" : Figures.knots(fix.speedKnots()));
		set(5, fix == null ? "–" : Figures.bearing(fix.courseTrue()));
		set(6, kind(state));
		// Counts the satellites flagged as used; this is only the fallback when the fix does not
		// report its own count, e.g. 3 of 8 flagged gives the values 3 and 8.
		long used = 0L;
		for (final Satellite s : satellites) {
			if (s.used()) {
				used++;
			}
		}
		final @Nullable Integer usedByFix = fix == null ? null : fix.satellitesUsed();
		set(7, main().simulated()
				? "–"
				: messages.t(
						"receiver.fix.satellites.value",
						usedByFix != null ? usedByFix : used,
						satellites.size()));
		set(8, messages.t(
				"receiver.fix.dop.value",
				dop(p.pdop()),
				dop(p.hdop()),
				dop(p.vdop())));
		// Elapsed time from the start of the fix to now, so this figure grows on every refresh
		// even without new data.
		final @Nullable Instant since = p.fixSince();
		set(9, since == null ? "–" : Figures.duration(Duration.between(since, Instant.now())));
		set(10, main().sourceText());
		// --- Line counts and the raw stream
		if (connection != null) {
			// Line counts and the raw view need a connection; without one the figure shows a dash
			// and the raw text is left as it is.
			final NmeaDispatcher.Counts c = connection.dispatcher().counts();
			set(11, messages
					.t("receiver.fix.lines.value", c.lines(), c.sentences(), c.malformed()));
			refreshRaw(connection);
		} else {
			set(11, "–");
		}
	}

	/**
	 * Updates the per-type summary and the counts label on every call, but replaces the raw text
	 * only under the conditions checked below.
	 */
	private void refreshRaw(final Connection connection) {
		final StringBuilder text = new StringBuilder();
		for (final NmeaDispatcher.TypeCount t : connection.dispatcher().typeCounts()) {
			if (text.length() > 0) {
				text.append("   ");
			}
			text.append(messages.t("receiver.raw.type", t.type(), t.valid(), t.rejected()));
		}
		final NmeaDispatcher.Counts c = connection.dispatcher().counts();
		counts.setText(
				messages.t("receiver.raw.counts", c.unhandled(), c.otherLines()) + "   " + text);
		// Index 1 is the raw tab, the second one added in the constructor.
		if (pause.isSelected() || tabs.getSelectedIndex() != 1) {
			return;
		}
		final long total = connection.log().total();
		// An unchanged log total means nothing new, so the text is not replaced.
		if (total == shownLines) {
			return;
		}
		shownLines = total;
		raw.setText(String.join("\n", connection.log().snapshot()));
		// Moves the caret to the end so the newest line is in view.
		raw.setCaretPosition(raw.getDocument().getLength());
	}

	private void clear() {
		final @Nullable Connection connection = main().connection();
		if (connection != null) {
			connection.log().clear();
		}
		raw.setText("");
	}

	private void set(final int index, final String text) {
		figures[index].setText(text);
	}

	private static String dop(final @Nullable Double value) {
		return value == null ? "–" : Figures.plain(value);
	}

	/**
	 * A simulated fix ends the check before the fix type is read; a fix type of 3 gives "3D, " and
	 * 2 gives "2D, " before the quality text, and any other or missing type gives the quality
	 * alone.
	 */
	private String kind(final GpsState state) {
		final @Nullable Fix fix = state.fix();
		if (fix == null) {
			return messages.t("receiver.kind.none");
		}
		if (fix.simulated()) {
			return messages.t("receiver.kind.simulated");
		}
		final @Nullable Integer type = state.precision().fixType();
		final String dimension = type == null
				? ""
				: type == 3 ? "3D" : type == 2 ? "2D" : "";
		// The quality constant's name in lower case forms the message key, so each constant needs
		// a matching receiver.quality entry.
		final String quality = messages.t("receiver.quality." + fix.quality().name().toLowerCase(Locale.ROOT));
		return dimension.isEmpty() ? quality : dimension + ", " + quality;
	}

	/**
	 * Colour ramp by signal-to-noise ratio (dB-Hz).
	 */
	private static Color signal(final @Nullable Integer snr) {
		// Four bands split at 20, 30 and 40 dB-Hz, so e.g. 35 falls in the third band; a missing
		// value uses the shadow colour.
		if (snr == null) {
			return Colors.ButtonShadow;
		}
		return snr < 20
				? new Color(0xd2, 0x28, 0x1e)
				: snr < 30
						? new Color(0xeb, 0x96, 0x00)
						: snr < 40 ? new Color(0x96, 0xbe, 0x00) : new Color(0x00, 0x96, 0x3c);
	}

	/** The sky chart: dome, elevation rings, bearing cross, the satellites on it. */
	private final class Sky extends JComponent {

		private Sky() {
			setPreferredSize(new Dimension(300, 300));
		}

		@Override
		protected void paintComponent(final Graphics graphics) {
			final Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			// The chart side is the smaller of width and height less 30, capped at SkyCap, less a
			// 40 px margin: in a 1000 by 800 pane this is min(420, 770) - 40 = 380, so r is 190.
			final int size = Math.min(SkyCap, Math.min(getWidth(), getHeight() - 30)) - 40;
			// Below 60 px nothing is drawn, the legend included.
			if (size < 60) {
				return;
			}
			final int cx = getWidth() / 2;
			// The 30 px kept at the bottom hold the legend; the extra 4 px move the dome down.
			final int cy = (getHeight() - 30) / 2 + 4;
			final int r = size / 2;
			// Horizon
			g.setColor(Colors.WindowBackground);
			g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
			g.setColor(Colors.ButtonShadow);
			g.setStroke(new BasicStroke(1.5F));
			g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
			// 45° ring, the cross and the cardinal markers
			g.drawOval(cx - r / 2, cy - r / 2, r, r);
			g.drawLine(cx - r, cy, cx + r, cy);
			g.drawLine(cx, cy - r, cx, cy + r);
			g.setFont(Fonts.uiBold());
			g.setColor(Colors.Text);
			final FontMetrics m = g.getFontMetrics();
			g.drawString(messages.t("receiver.sky.n"), cx - m
					.stringWidth(messages.t("receiver.sky.n")) / 2, cy - r - 4);
			g.drawString(messages.t("receiver.sky.s"), cx - m
					.stringWidth(messages.t("receiver.sky.s")) / 2, cy + r + m.getAscent());
			g.drawString(messages.t("receiver.sky.e"), cx + r + 4, cy + m.getAscent() / 2);
			g.drawString(
					messages.t("receiver.sky.w"),
					cx - r - 4 - m.stringWidth(messages.t("receiver.sky.w")),
					cy + m.getAscent() / 2);
			// Message in the middle of the dome when there is nothing to plot.
			if (main().simulated()) {
				centred(g, messages.t("receiver.sky.simulated"), cx, cy);
			} else if (satellites.isEmpty()) {
				// With no satellites listed, a present fix selects the not-reported text,
				// otherwise the none text.
				centred(
						g,
						messages
								.t(main().gpsState().fix() != null
										? "receiver.sky.not_reported"
										: "receiver.sky.none"),
						cx,
						cy);
			}
			// --- Satellites
			g.setFont(Fonts.ui().deriveFont(12F));
			for (final Satellite s : satellites) {
				final @Nullable Integer elevation = s.elevation();
				final @Nullable Integer azimuth = s.azimuth();
				if (elevation == null || azimuth == null) {
					continue;
				}
				// Elevation is clamped to 0..90 and mapped linearly to the distance from the
				// centre: 90° sits at the centre, 0° on the horizon; with r 190 and elevation 45,
				// d is 95, on the 45° ring.
				final double d = r * (90 - Math.max(0, Math.min(90, elevation))) / 90.0;
				// Azimuth is measured clockwise from north at the top: azimuth 90 with d 95 gives
				// x = cx + 95 and y = cy, to the east.
				final int x = (int) Math.round(cx + d * Math.sin(Math.toRadians(azimuth)));
				final int y = (int) Math.round(cy - d * Math.cos(Math.toRadians(azimuth)));
				g.setColor(signal(s.signalToNoise()));
				// A satellite used in the fix is a filled 18 px dot; any other is a 16 px ring.
				if (s.used()) {
					g.fillOval(x - 9, y - 9, 18, 18);
				} else {
					g.setStroke(new BasicStroke(2.5F));
					g.drawOval(x - 8, y - 8, 16, 16);
				}
				g.setColor(Colors.Text);
				g.drawString(String.valueOf(s.id()), x + 11, y + 4);
			}
			legend(g, getHeight() - 10);
		}

		private void centred(final Graphics2D g, final String text, final int cx, final int cy) {
			final FontMetrics m = g.getFontMetrics();
			final int w = m.stringWidth(text);
			// Translucent white backing keeps the message readable over the cross lines.
			g.setColor(new Color(0xff, 0xff, 0xff, 0xdc));
			g.fillRect(cx - w / 2 - 4, cy - m.getAscent(), w + 8, m.getHeight() + 2);
			g.setColor(main().simulated() ? Ui.Simulated : Colors.Text);
			g.drawString(text, cx - w / 2, cy);
		}

		private void legend(final Graphics2D g, final int y) {
			g.setFont(Fonts.ui().deriveFont(12F));
			final FontMetrics m = g.getFontMetrics();
			int x = 6;
			// One sample value inside each band of signal(), so each dot takes its band's colour.
			final int[] steps = {10, 25, 35, 45};
			final String[] labels = {
					"< 20", "20–29", "30–39", "≥ 40"
			};
			for (int i = 0; i < steps.length; i++) {
				g.setColor(signal(steps[i]));
				g.fillOval(x, y - 10, 11, 11);
				g.setColor(Colors.Text);
				g.drawString(labels[i], x + 14, y);
				// The next entry starts after the 11 px dot, its label and a gap.
				x += 20 + m.stringWidth(labels[i]);
			}
			final String text = messages.t("receiver.sky.legend");
			g.drawString(text, x + 4, y);
		}
	}

	private final class SatelliteTable extends AbstractTableModel {

		private final String[] columns = {
				"receiver.col.id",
				"receiver.col.system",
				"receiver.col.elevation",
				"receiver.col.azimuth",
				"receiver.col.signal",
				"receiver.col.used"
		};

		@Override
		public int getRowCount() {
			return satellites.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(final int column) {
			return messages.t(columns[column]);
		}

		@Override
		public Object getValueAt(final int row, final int column) {
			final Satellite s = satellites.get(row);
			return switch (column) {
				case 0 -> s.id();
				case 1 -> constellation(s.constellation());
				case 2 -> s.elevation() == null ? "–" : s.elevation() + "°";
				case 3 -> s.azimuth() == null ? "–" : s.azimuth() + "°";
				// -1 marks a missing signal value for the renderer.
				case 4 -> s.signalToNoise() == null ? -1 : s.signalToNoise();
				default -> s.used()
						? messages.t("receiver.used.yes")
						: messages.t("receiver.used.no");
			};
		}

		/**
		 * Maps the two-letter talker id to a system name; an unknown id is shown as it is.
		 */
		private String constellation(final String talker) {
			return switch (talker) {
				case "GP" -> "GPS";
				case "GL" -> "GLONASS";
				case "GA" -> "Galileo";
				case "GB", "BD" -> "BeiDou";
				case "GQ", "QZ" -> "QZSS";
				case "GN" -> messages.t("receiver.system.mixed");
				default -> talker;
			};
		}
	}

	/** Bar for the S/N value, drawn in the colour ramp – in addition to the number. */
	private static final class SignalRenderer extends DefaultTableCellRenderer {

		/**
		 * Set in getTableCellRendererComponent and read by paintComponent; the one renderer serves
		 * every cell, so it is reset on each call.
		 */
		private int snr = -1;

		@Override
		public Component getTableCellRendererComponent(
				final JTable table,
				final Object value,
				final boolean selected,
				final boolean focused,
				final int row,
				final int column) {
			snr = value instanceof Integer i ? i : -1;
			super.getTableCellRendererComponent(
					table,
					snr < 0 ? "–" : snr + " dB-Hz",
					selected,
					focused,
					row,
					column);
			setHorizontalAlignment(LEFT);
			// The 64 px left inset leaves room for the bar, which reaches at most 4 + 56 = 60 px.
			setBorder(BorderFactory.createEmptyBorder(0, 64, 0, 4));
			return this;
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			if (snr > 0) {
				// Width grows with the value up to 50 dB-Hz, which fills 56 px: 35 gives round(0.7
				// * 56) = 39 px; zero or a missing value draws no bar.
				final int w = (int) Math.round(Math.min(50, snr) / 50.0 * 56);
				g.setColor(signal(snr));
				g.fillRect(4, 6, w, getHeight() - 12);
			}
		}
	}
}
