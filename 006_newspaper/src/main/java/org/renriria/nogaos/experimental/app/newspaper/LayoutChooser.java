package org.renriria.nogaos.experimental.app.newspaper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.PicturePicker;
import org.renriria.nogaos.api.i18n.Messages;
import org.jspecify.annotations.Nullable;

/**
 * Where the user picks a {@link Layout}: a dialog of illustrated choices, each captioned with the
 * format's name. The same chooser serves the very first page and adding a page to the paper.
 */
public final class LayoutChooser {

    private static final Messages messages = Messages.of(LayoutChooser.class);

    /**
     * Five columns fit the five layouts on a single row.
     */
    private static final int COLUMNS = 5;

    // The width the previews are drawn at.
    private static final int THUMB_WIDTH = 110;

    private LayoutChooser() {
    }

    /**
     * Asks the user for a layout, {@code proposed} preselected.
     *
     * @return the chosen layout, {@code null} when the user declines
     */
    public static @Nullable Layout ask(final JInternalFrame window, final String title,
                                       final Layout proposed) {
        // Options follow Layout.values(), so they appear in declaration order.
        final List<PicturePicker.Option<Layout>> options = new ArrayList<>();
        for (final Layout layout : Layout.values()) {
            options.add(new PicturePicker.Option<>(
                    layout, messages.t(layout.nameKey()), sketch(layout)));
        }
        final PicturePicker<Layout> picker = new PicturePicker<>(options, COLUMNS);
        picker.select(proposed);
        final int answer = Dialogs.showConfirm(window, picker.component(), title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the dialog both give null.
        return answer == JOptionPane.OK_OPTION ? picker.selected() : null;
    }

    /** The blank sketch of a layout, drawn by the page engine and framed. */
    public static BufferedImage sketch(final Layout layout) {
        // The key function returns "" for every prompt, so the sketch shows only the slot
        // structure. The one-page paper is rendered at index 0.
        final Newspaper blank = new Newspaper("", "", List.of(Page.fresh(layout, key -> "")));
        final BufferedImage image = PagePainter.render(blank, 0,
                PagePainter.Mode.SKETCH, THUMB_WIDTH);
        final Graphics2D g = image.createGraphics();
        try {
            g.setColor(Colors.Text);
            // The rectangle is drawn to width − 1 and height − 1 so the right and bottom edges
            // fall inside the image.
            g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** A blank page of a layout, with the format's prompts filled in. */
    public static Page page(final Layout layout) {
        // Unlike sketch(), this page carries the translated prompts.
        return Page.fresh(layout, messages::t);
    }

    /** A prompt a page is stamped with. */
    public static String preset(final String key) {
        // NewspaperApp passes this to isUntouched, so prompts count as untouched when they are
        // compared.
        return messages.t(key);
    }
}
