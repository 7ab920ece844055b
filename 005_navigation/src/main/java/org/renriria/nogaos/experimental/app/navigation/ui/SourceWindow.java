/*
 * Lets the user pick a serial port and a speed, hands both to the main window to connect, and
 * shows the main window's connection or detection status. The port list is filled asynchronously
 * through main().listPorts, and the listing flag covers the time between request and callback.
 * refresh rebuilds the status text and the enabled state of the buttons from the main window and
 * from this window's list; it runs after each action here, on each list selection change and when
 * the port list arrives.
 */
package org.renriria.nogaos.experimental.app.navigation.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.serial.SerialPortInfo;
import org.jspecify.annotations.Nullable;

/**
 * Port selection and baud rate. Detection runs in the main window; this window picks <em>which</em> port and
 * <em>at what speed</em> one starts, and shows where the connection stands.
 */
public final class SourceWindow extends ToolWindow {

	private static final Messages messages = Messages.of(SourceWindow.class);

	private final DefaultListModel<SerialPortInfo> entries = new DefaultListModel<>();
	private final JList<SerialPortInfo> list = new JList<>(entries);
	private final JLabel state = Ui.label(" ", Ui.medium());
	private final JButton use;
	private final JButton cancel;
	private final JButton refresh;
	/**
	 * Each rate sits two places further on in the speed box, after the automatic and detect
	 * entries.
	 */
	private static final int[] Rates = {
			4800,
			9600,
			19200,
			38400,
			57600,
			115200
	};
	private final JComboBox<String> speed = new JComboBox<>();
	/**
	 * True from the port request until its callback runs; refresh shows a waiting text and
	 * disables the refresh button meanwhile.
	 */
	private boolean listing;

	public SourceWindow(final MainWindow main, final Runnable onClose) {
		super(main);
		list.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		list.setFont(Ui.medium());
		list.setFixedCellHeight(40);
		list.setCellRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(
					final JList<?> l,
					final Object value,
					final int index,
					final boolean selected,
					final boolean focused) {
				final SerialPortInfo port = (SerialPortInfo) value;
				final String text = messages.t("sources.port", port.description(), port.id());
				return super.getListCellRendererComponent(l, text, index, selected, focused);
			}
		});
		list.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2) {
					use();
				}
			}
		});
		// A selection change can enable or disable the use button and the speed box.
		list.addListSelectionListener(e -> refresh());
		use = Ui.button(messages.t("sources.use"), this::use);
		speed.addItem(messages.t("sources.speed.auto"));
		speed.addItem(messages.t("sources.speed.detect"));
		for (final int rate : Rates) {
			speed.addItem(messages.t("sources.speed.rate", rate));
		}
		cancel = Ui.button(messages.t("sources.cancel"), main()::cancelDetection);
		refresh = Ui.button(messages.t("sources.refresh"), this::listPorts);
		final JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setOpaque(false);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		final JPanel bottom = new JPanel(new BorderLayout(0, 4));
		bottom.setOpaque(false);
		bottom.add(state, BorderLayout.NORTH);
		bottom.add(Ui.leftRow(new JLabel(messages.t("sources.speed")), speed), BorderLayout.CENTER);
		bottom.add(Ui.buttonRow(refresh, cancel, use), BorderLayout.SOUTH);
		content.add(bottom, BorderLayout.SOUTH);
		open(messages.t("sources.title"), content, 520, 360, onClose);
		listPorts();
		refresh();
	}

	private void listPorts() {
		// When serial use is not allowed no request is made and the list stays as it is.
		if (!main().serialAllowed()) {
			return;
		}
		listing = true;
		refresh();
		main().listPorts(ports -> {
			listing = false;
			final @Nullable SerialPortInfo selected = list.getSelectedValue();
			entries.clear();
			// The remembered port goes first.
			final @Nullable String remembered = main().settings().lastPort();
			final List<SerialPortInfo> ordered = new ArrayList<>(ports);
			// The comparator puts the remembered port first; List.sort is stable, so the other
			// ports keep their order, and with no remembered port the order is unchanged.
			ordered.sort(
					(a, b) -> Boolean.compare(!a.id().equals(remembered), !b.id().equals(remembered)));
			for (final SerialPortInfo port : ordered) {
				entries.addElement(port);
			}
			// The previous selection is kept if that port is still listed; otherwise the first
			// entry is chosen, which selects nothing in an empty list.
			if (selected != null && entries.contains(selected)) {
				list.setSelectedValue(selected, true);
			} else {
				list.setSelectedIndex(0);
			}
			refresh();
		});
	}

	private void use() {
		final @Nullable SerialPortInfo chosen = list.getSelectedValue();
		if (chosen != null) {
			final int index = speed.getSelectedIndex();
			// Index 0 passes no rate and no detection, index 1 asks for detection, and from index
			// 2 on the rate is Rates[index - 2], e.g. index 4 gives 38400.
			main().connect(chosen, index >= 2 ? Rates[index - 2] : null, index == 1);
		}
		refresh();
	}

	/** Shows the current connection state and updates the buttons. */
	public void refresh() {
		final boolean detecting = main().detecting();
		String text = detecting ? main().detectionText() : main().sourceText();
		// While idle with no source mode, the last detection message stays on view instead of the
		// source text.
		if (!detecting && !main().detectionText().isEmpty() && main().mode() == MainWindow.SourceMode.None) {
			text = main().detectionText();
		}
		// The listing text takes priority; an empty port list prefixes the no-ports text to the
		// status.
		if (listing) {
			text = messages.t("sources.listing");
		} else if (main().serialAllowed() && entries.isEmpty() && !detecting) {
			text = messages.t("sources.no_ports") + "  " + text;
		}
		state.setText(Ui.wrap(text, 500));
		cancel.setEnabled(detecting);
		// Connecting needs a chosen port and no detection in progress.
		use.setEnabled(!detecting && list.getSelectedValue() != null);
		refresh.setEnabled(main().serialAllowed() && !listing);
		speed.setEnabled(list.getSelectedValue() != null);
	}
}
