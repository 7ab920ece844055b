// Stand-in of the host API: the host's fonts.
package org.renriria.nogaos.api.gui;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** The fonts of the host's user interface. */
public final class Fonts {

    private static final Font Ui = new Font(Font.DIALOG, Font.PLAIN, 12);
    private static final Font UiBold = Ui.deriveFont(Font.BOLD);
    private static final Font Fixed = new Font(Font.MONOSPACED, Font.PLAIN, 12);

    private Fonts() {
    }

    public static Font ui() {
        return Ui;
    }

    public static Font uiBold() {
        return UiBold;
    }

    public static Font fixed() {
        return Fixed;
    }

    /** A TrueType font from the class path, at this size. */
    public static Font load(String resource, float size) {
        try (InputStream in = Fonts.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No font " + resource);
            }
            return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (FontFormatException e) {
            throw new IllegalArgumentException("Not a TrueType font: " + resource, e);
        }
    }
}
