/*
 * Base for tool windows shown as internal frames: it keeps the main window and, once open has run,
 * the frame and its content. Subclasses call open once with their content; when the frame closes,
 * the closed hook runs first and then the caller's onClose. Until open has run, select returns
 * false and close does nothing.
 */
package org.renriria.nogaos.experimental.app.navigation.ui;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.gui.Frames;
import org.jspecify.annotations.Nullable;

/**
 * Base for the windows that live as internal frames inside the desktop.
 */
public abstract class ToolWindow {

	private final MainWindow main;
	/**
	 * Null until open has run.
	 */
	private @Nullable JInternalFrame frame;
	private @Nullable JComponent content;

	protected ToolWindow(final MainWindow main) {
		this.main = main;
	}

	protected final MainWindow main() {
		return main;
	}

	protected final void open(
			final String title,
			final JComponent content,
			final int width,
			final int height,
			final Runnable onClose) {
		this.content = content;
		frame = Ui
				.toolWindow(main.window(), main.apps(), title, content, width, height, () -> {
					// The subclass hook runs before the owner's callback.
					closed();
					onClose.run();
				});
	}

	/** Hook called when the frame closes, before the close callback runs. */
	protected void closed() {}

	public @Nullable JComponent content() {
		return content;
	}

	public @Nullable JInternalFrame frame() {
		return frame;
	}

	public boolean select() {
		final @Nullable JInternalFrame f = frame;
		// No frame yet or an already closed one: nothing is brought forward and false is returned.
		if (f == null || f.isClosed()) {
			return false;
		}
		f.toFront();
		Frames.select(f);
		return true;
	}

	public void close() {
		final @Nullable JInternalFrame f = frame;
		if (f != null) {
			f.dispose();
		}
	}
}
