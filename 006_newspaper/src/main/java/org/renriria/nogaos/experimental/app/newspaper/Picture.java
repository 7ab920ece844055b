package org.renriria.nogaos.experimental.app.newspaper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/**
 * A picture as it is stored: its bytes and their format.
 *
 * <p>A PNG or JPEG file no larger than {@link #MAX_SIDE} is kept byte for byte. Anything else is
 * re-encoded once on arrival, shrunk to fit {@link #MAX_SIDE}: as a JPEG when it has no alpha, as a
 * PNG when it has.
 */
public final class Picture {

  /** The largest side a stored picture may have. */
  public static final int MAX_SIDE = 1400;

  /**
   * Stored type names. encode turns JPEG into ImageIO's "jpeg" format name.
   */
  public static final String PNG = "png";
  public static final String JPEG = "jpg";

  /** The file's own bytes if usable as they are, otherwise re-encoded ones; null if unreadable. */
  public static @Nullable Picture fromFile(byte[] file, String extension) {
    // Even files kept byte for byte are decoded, to reject unreadable data and learn the size.
    @Nullable BufferedImage read = decode(file);
    if (read == null) {
      return null;
    }
    // Example: 1400 by 900 may be kept, 1401 by 900 is always re-encoded.
    boolean kept =
        Math.max(read.getWidth(), read.getHeight()) <= MAX_SIDE;
    if (kept && extension.equals(PNG)) {
      return new Picture(file, PNG);
    }
    // Extensions are compared exactly as given. Any other spelling is re-encoded.
    if (kept && (extension.equals(JPEG) || extension.equals("jpeg"))) {
      return new Picture(file, JPEG);
    }
    // Small images of other formats still pass through shrink, which redraws them as INT_ARGB or
    // INT_RGB.
    BufferedImage shrunk = shrink(read);
    boolean opaque = !shrunk.getColorModel().hasAlpha();
    String type = opaque ? JPEG : PNG;
    return new Picture(encode(opaque ? opaque(shrunk) : shrunk, type), type);
  }

  private final byte[] bytes;
  private final String type;
  private @Nullable BufferedImage image;

  public Picture(byte[] bytes, String type) {
    // Copied in and out, so no caller's array can change a stored picture.
    this.bytes = bytes.clone();
    this.type = type;
  }

  /** The stored bytes, unchanged since they arrived. */
  public byte[] bytes() {
    return bytes.clone();
  }

  public String type() {
    return type;
  }

  /** Decoded on first use and kept. */
  public @Nullable BufferedImage image() {
    // A failed decode leaves this null, so it is tried again on the next call.
    if (image == null) {
      image = decode(bytes);
    }
    return image;
  }

  @Override
  public boolean equals(@Nullable Object other) {
    // Equal only with the same type and identical bytes. The cached image plays no part.
    return other instanceof Picture picture
        && type.equals(picture.type)
        && Arrays.equals(bytes, picture.bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes) * 31 + type.hashCode();
  }

  private static @Nullable BufferedImage decode(byte[] bytes) {
    try {
      return ImageIO.read(new ByteArrayInputStream(bytes));
    } catch (IOException | RuntimeException ex) {
      return null;
    }
  }

  private static BufferedImage shrink(BufferedImage source) {
    int longest = Math.max(source.getWidth(), source.getHeight());
    if (longest <= MAX_SIDE) {
      return withAlphaKnown(source);
    }
    // Example: 2800 by 1000 scales by 0.5 to 1400 by 500.
    double scale = MAX_SIDE / (double) longest;
    // At least one pixel: 14000 by 4 would otherwise round to a height of 0.
    int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
    int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
    BufferedImage out =
        new BufferedImage(
            width, height, source.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.drawImage(source, 0, 0, width, height, null);
    } finally {
      g.dispose();
    }
    return out;
  }

  /** A copy as TYPE_INT_ARGB when the source has alpha, TYPE_INT_RGB when it has not. */
  private static BufferedImage withAlphaKnown(BufferedImage source) {
    BufferedImage out =
        new BufferedImage(
            source.getWidth(), source.getHeight(),
            source.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    try {
      g.drawImage(source, 0, 0, null);
    } finally {
      g.dispose();
    }
    return out;
  }

  private static BufferedImage opaque(BufferedImage source) {
    if (source.getType() == BufferedImage.TYPE_INT_RGB) {
      return source;
    }
    BufferedImage out =
        new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    try {
      g.drawImage(source, 0, 0, null);
    } finally {
      g.dispose();
    }
    return out;
  }

  private static byte[] encode(BufferedImage image, String type) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // ImageIO.write returns false when it has no writer for the format.
      if (!ImageIO.write(image, type.equals(JPEG) ? "jpeg" : "png", out)) {
        throw new IllegalStateException("No writer for " + type);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }
}
