package org.renriria.nogaos.experimental.app.newspaper;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.renriria.nogaos.api.gui.Fonts;
import org.jspecify.annotations.Nullable;

/**
 * The vignette's type, all of it bundled: Liberation Serif Bold for headlines and Liberation Sans
 * for text and labels. Each face is loaded once, on first use.
 */
public final class Type {

  private static final String SERIF_BOLD = "fonts/LiberationSerif-Bold.ttf";
  private static final String SANS = "/fonts/LiberationSans-Regular.ttf";
  private static final String SANS_BOLD = "/fonts/LiberationSans-Bold.ttf";

  private static @Nullable Font serifBold;
  private static @Nullable Font sans;
  private static @Nullable Font sansBold;

  private Type() {}

  /** Headline type. */
  public static synchronized Font headline(float size) {
    // Synchronized, so concurrent first calls load the face only once.
    Font face = serifBold;
    if (face == null) {
      face = bundled(SERIF_BOLD);
      serifBold = face;
    }
    return face.deriveFont(size);
  }

  /** Body text. */
  public static synchronized Font body(float size) {
    Font face = sans;
    if (face == null) {
      face = Fonts.load(SANS, 1f);
      sans = face;
    }
    return face.deriveFont(size);
  }

  /** A picture's caption: body text that leans. */
  public static Font caption(float size) {
    // Not synchronized itself. The shared load happens inside body.
    return body(size).deriveFont(Font.ITALIC);
  }

  /** Bold sans for labels. */
  public static synchronized Font label(float size) {
    Font face = sansBold;
    if (face == null) {
      face = Fonts.load(SANS_BOLD, 1f);
      sansBold = face;
    }
    return face.deriveFont(size);
  }

  /** A face shipped with the application; failing to load it is an error. */
  private static Font bundled(String resource) {
    // The stream is closed whether the font loads or not. A missing resource is an error, not a
    // fallback.
    try (InputStream in = Type.class.getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalStateException("Font not bundled: " + resource);
      }
      // Font.createFont returns a one-point face, so every caller derives the size it needs.
      return Font.createFont(Font.TRUETYPE_FONT, in);
    } catch (IOException | FontFormatException e) {
      throw new IllegalStateException("Unreadable font: " + resource, e);
    }
  }
}
