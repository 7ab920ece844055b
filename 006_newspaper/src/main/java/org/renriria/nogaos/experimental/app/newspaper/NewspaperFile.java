package org.renriria.nogaos.experimental.app.newspaper;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jspecify.annotations.Nullable;

/**
 * The {@code .diari} file format: a ZIP holding {@code diari.txt}, which lists the pages and what
 * is on them, next to the pictures it points at.
 *
 * <p>The text is one line per entry: {@code format}, {@code name}, {@code date}, then a
 * {@code page} line per page followed by its {@code text} and {@code picture} lines. Blank lines,
 * {@code #} comments and unknown keywords are skipped.</p>
 */
public final class NewspaperFile {
  private NewspaperFile() {}

  /** A file that cannot be read as a newspaper. */
  public static class Unreadable extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public Unreadable(final int line, final String what) {
      // Line 0 stands for no particular line and leaves the message without a "Line" prefix.
      super(line > 0 ? "Line " + line + ": " + what : what);
    }
  }

  /** A file written in a format newer than the one this reads. */
  public static final class NewerFormat extends Unreadable {
    private static final long serialVersionUID = 1L;

    public NewerFormat(final int line, final int format) {
      super(line, "Format " + format + " is newer than " + FORMAT);
    }
  }

  public static final String EXTENSION = "diari";
  /** The format written, and the newest one read. */
  public static final int FORMAT = 1;
  /** The entry holding the newspaper's text. */
  public static final String TEXT = "diari.txt";
  private static final String PICTURES = "pictures/";

  /** The time every entry is written with, so the same newspaper always gives the same bytes. */
  private static final long ENTRY_TIME = 1_767_225_600_000L;

  /** The length of an end-of-central-directory record on its own: a ZIP with no entries. */
  private static final int EMPTY_ZIP_LENGTH = 22;

  /** The most files read from one newspaper file. */
  private static final int MAX_ENTRIES = 256;
  /** The most bytes read once unpacked; with {@link #MAX_ENTRIES} it stops a small file inflating
   * without bound. */
  private static final long MAX_BYTES = 128L * 1024 * 1024;
  private static final int BUFFER = 16 * 1024;

  /**
   * @return whether the file holds nothing: no bytes at all, or a ZIP with no entries.
   */
  public static boolean isBlank(final byte[] onTheDisk) {
    // The length is checked first, so the four index reads never pass the end of the array.
    final boolean emptyZip =
        onTheDisk.length == EMPTY_ZIP_LENGTH &&
        // The end-of-central-directory signature.
        onTheDisk[0] == 0x50 && onTheDisk[1] == 0x4B &&
        onTheDisk[2] == 0x05 && onTheDisk[3] == 0x06;
    return onTheDisk.length == 0 || emptyZip;
  }

  /**
   * Read a newspaper from the bytes of one.
   *
   * @throws Unreadable if there is nothing there that can be shown, and {@link NewerFormat} if what
   *     is there is a format this does not know.
   */
  public static Newspaper read(final byte[] file) {
    final var files = unzip(file);
    final var text = files.get(TEXT);
    if (text == null) {
      throw new Unreadable(0, "No " + TEXT + " in the file");
    }
    return parse(new String(text, UTF_8), files);
  }

  /** A newspaper, as the zip it is written out as. */
  public static byte[] write(final Newspaper newspaper) {
    final var out = new ByteArrayOutputStream();
    try (var zip = new ZipOutputStream(out, UTF_8)) {
      // The text first, then the pictures it points at.
      put(zip, TEXT, text(newspaper).getBytes(UTF_8));
      for (int pageNo = 0; pageNo < newspaper.pageCount(); pageNo++) {
        final var page = newspaper.page(pageNo);
        for (final int slot : page.pictureSlots()) {
          final var picture = page.picture(slot);
          if (picture != null) {
            // These paths are the same ones text() writes, so parse finds each picture again.
            put(zip, picturePath(pageNo, slot, picture), picture.bytes());
          }
        }
      }
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  /** The newspaper, before it is put in a zip. */
  public static String text(final Newspaper newspaper) {
    final var text = new StringBuilder();
    text.append("format ").append(FORMAT).append('\n');
    text.append("name ").append(escape(newspaper.name())).append('\n');
    text.append("date ").append(escape(newspaper.date())).append('\n');
    for (int pageNo = 0; pageNo < newspaper.pageCount(); pageNo++) {
      final var page = newspaper.page(pageNo);
      text.append("page ").append(page.layout().id()).append('\n');
      final var slots = page.layout().slots();
      for (int i = 0; i < slots.size(); i++) {
        final var picture = page.picture(i);
        if (picture != null) {
          text.append("picture ").append(i).append(' ')
              .append(picturePath(pageNo, i, picture)).append('\n');
        }
        else if (slots.get(i).kind().ownsText() && !page.text(i).isEmpty()) {
          text.append("text ").append(i).append(' ')
              .append(escape(page.text(i))).append('\n');
        }
      }
    }
    return text.toString();
  }

  /** The newspaper out of its text and the files next to it. */
  public static Newspaper parse(final String text, final Map<String, byte[]> files) {
    String name = "";
    String date = "";
    final List<Page> pages = new ArrayList<>();
    @Nullable Page page = null;
    boolean started = false;

    // The -1 limit keeps trailing empty lines. They are skipped as blank, but number stays the
    // 1-based line in the file.
    final var lines = text.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      final int number = i + 1;
      // Only one trailing carriage return is removed, the one a CRLF line ending leaves.
      final String line = stripEnd(lines[i]);
      if (line.isBlank() || line.startsWith("#")) {
        continue; // blank lines and comments are skipped.
      }
      final int space = line.indexOf(' ');
      // Only the first space splits. The rest is not stripped for name, date and text, so "name
      // X" gives the name " X".
      final String keyword = space < 0 ? line : line.substring(0, space);
      final String rest = space < 0 ? "" : line.substring(space + 1);
      switch (keyword) {
        case "format" -> {
          // Only allowed before anything else.
          if (started) {
            throw new Unreadable(number, "format must be the first line");
          }
          // A file with no format line at all is still read. Below 1 is rejected, and above FORMAT
          // throws NewerFormat.
          final int format = number(rest.strip(), number);
          if (format < 1) {
            throw new Unreadable(number, "Bad format " + rest);
          }
          if (format > FORMAT) {
            throw new NewerFormat(number, format);
          }
        }
        case "name" -> name = unescape(rest);
        case "date" -> date = unescape(rest);
        case "page" -> {
          // The id is compared after stripping surrounding whitespace.
          final var layout = Layout.byId(rest.strip());
          if (layout == null) {
            throw new Unreadable(number, "Unknown page " + rest.strip());
          }
          // The thirteenth page line throws.
          if (pages.size() >= Newspaper.MAX_PAGES) {
            throw new Unreadable(number, "More than " + Newspaper.MAX_PAGES + " pages");
          }
          page = new Page(layout);
          pages.add(page);
        }
        case "text", "picture" -> {
          if (page == null) {
            throw new Unreadable(number, keyword + " before any page");
          }
          final int gap = rest.indexOf(' ');
          // "text 3" with no value gives slot 3 and an empty value. A slot that is not a number
          // throws, while an out-of-range number is only skipped.
          final int slot = number(gap < 0 ? rest.strip() : rest.substring(0, gap), number);
          final String value = gap < 0 ? "" : rest.substring(gap + 1);
          final var slots = page.layout().slots();
          if (slot < 0 || slot >= slots.size()) {
            // A slot this page's layout does not have is skipped.
            break;
          }
          final var kind = slots.get(slot).kind();
          if (keyword.equals("text") && kind.ownsText()) {
            page.setText(slot, unescape(value));
          }
          else if (keyword.equals("picture") && kind == Slot.Kind.PICTURE) {
            page.setPicture(slot, picture(files, value.strip(), number));
          }
          // A line that does not fit its slot's kind is skipped.
        }
        default -> {
          // Unknown keywords are skipped.
        }
      }
      // Set by every line that is not blank or a comment, including unknown keywords and the
      // format line itself, so a second format line throws.
      started = true;
    }

    // A file with only name and date lines ends here.
    if (pages.isEmpty()) {
      throw new Unreadable(0, "A newspaper with no pages");
    }
    return new Newspaper(name, date, pages);
  }

  /** A line of the text file, with what would split it kept as text. */
  public static String escape(final String text) {
    final var out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      switch (c) {
        case '\\' -> out.append("\\\\");
        case '\n' -> out.append("\\n");
        // Because of this, unescape(escape(s)) equals s only when s has no carriage returns.
        case '\r' -> { } // carriage returns are dropped.
        default -> out.append(c);
      }
    }
    return out.toString();
  }

  public static String unescape(final String line) {
    final var out = new StringBuilder(line.length());
    for (int i = 0; i < line.length(); i++) {
      final char c = line.charAt(i);
      if (c == '\\' && i + 1 < line.length()) {
        final char next = line.charAt(++i);
        // A backslash at the very end has nothing after it and is kept as it is. For example,
        // "a\n" gives a newline, "\\" gives one backslash and "\t" gives "t".
        out.append(next == 'n' ? '\n' : next); // any other escape gives the character after the backslash.
      }
      else {
        out.append(c);
      }
    }
    return out.toString();
  }

  private static String picturePath(final int page, final int slot, final Picture picture) {
    // Pages count from 1 in the path and slots from 0. For example, page index 0, slot 2, type png
    // gives "pictures/1-2.png".
    return PICTURES + (page + 1) + "-" + slot + '.' + picture.type();
  }

  private static Picture picture(final Map<String, byte[]> files, final String path, final int line) {
    final var bytes = files.get(path);
    if (bytes == null) {
      throw new Unreadable(line, "No " + path + " in the file");
    }
    // Any path not ending in ".png" is taken as jpg.
    return new Picture(bytes, path.endsWith(".png") ? Picture.PNG : Picture.JPEG);
  }

  private static String stripEnd(final String line) {
    return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
  }

  private static int number(final String text, final int line) {
    try {
      return Integer.parseInt(text);
    }
    catch (final NumberFormatException e) {
      throw new Unreadable(line, "Not a number: " + text);
    }
  }

  private static void put(final ZipOutputStream zip, final String name, final byte[] bytes) throws IOException {
    final var entry = new ZipEntry(name);
    // Without this, each entry carries the time of writing, and two writes of one newspaper would
    // differ.
    entry.setTime(ENTRY_TIME);
    zip.putNextEntry(entry);
    zip.write(bytes);
    zip.closeEntry();
  }

  private static Map<String, byte[]> unzip(final byte[] file) {
    final var files = new HashMap<String, byte[]>();
    long unpacked = 0;
    try (var zip = new ZipInputStream(new ByteArrayInputStream(file), UTF_8)) {
      final byte[] buffer = new byte[BUFFER];
      for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        if (entry.isDirectory()) {
          continue;
        }
        if (files.size() >= MAX_ENTRIES) {
          throw new Unreadable(0, "Too many files inside");
        }
        final var bytes = new ByteArrayOutputStream();
        int read;
        // The count runs across all entries, so MAX_BYTES limits the whole file, not each entry.
        while ((read = zip.read(buffer)) > 0) {
          unpacked += read;
          if (unpacked > MAX_BYTES) {
            throw new Unreadable(0, "Too large once unpacked");
          }
          bytes.write(buffer, 0, read);
        }
        // Backslash separators become slashes, so picture lines match either. A later entry with
        // the same name replaces the earlier one.
        files.put(entry.getName().replace('\\', '/'), bytes.toByteArray());
      }
    }
    catch (final IOException | IllegalArgumentException e) {
      // Zip stream failures, whether IO errors or IllegalArgumentException, all become Unreadable.
      throw new Unreadable(0, "Not a newspaper file: " + e.getMessage());
    }
    if (files.isEmpty()) {
      // This covers input with no file entries, including an empty ZIP.
      throw new Unreadable(0, "Not a newspaper file");
    }
    return files;
  }

}
