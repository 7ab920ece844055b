/*
 * Tests the .diari reader and writer: a zip holding a text entry, named by NewspaperFile.TEXT,
 * plus picture entries. A helper builds raw zips with a chosen entry count to probe limits. The
 * tests cover byte-identical round trips, how the line parser skips comments and unknown lines,
 * the errors it raises for bad or newer input, and the one-to-twelve page bounds that Newspaper
 * keeps.
 */
package org.renriria.nogaos.experimental.app.newspaper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The .diari format: the round trip, and what it refuses. */
class NewspaperFileTest {

    /**
     * entries counts every entry: the text entry first, then entries - 1 empty picture entries; 0
     * gives a zip with no entries.
     */
    private static byte[] zip(int entries, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (entries > 0) {
                zip.putNextEntry(new ZipEntry(NewspaperFile.TEXT));
                zip.write(text.getBytes(UTF_8));
            }
            for (int i = 1; i < entries; i++) {
                zip.putNextEntry(new ZipEntry("pictures/" + i + ".png"));
            }
        }
        // Read only after the try closes the zip stream, which writes the central directory the
        // reader needs.
        return out.toByteArray();
    }

    @Test
    void aPaperWithPicturesAndEscapedTextReadsBackEqualAndWritesTheSameBytes() {
        Page page = LayoutChooser.page(Layout.CORNERS);
        // Backslash and newline are the characters the text format has to escape.
        page.setText(3, "a \\ b\nc");
        page.setPicture(2, new Picture(new byte[] {1, 2, 3}, Picture.PNG));
        page.setPicture(5, new Picture(new byte[] {4, 5}, Picture.JPEG));
        Newspaper paper = new Newspaper("The \\ Gazette", "Monday\n1st", List.of(LayoutChooser.page(Layout.FRONT), page));

        byte[] bytes = NewspaperFile.write(paper);
        assertEquals(paper, NewspaperFile.read(bytes));
        // Writing what was read gives the same bytes, so the output depends only on the paper.
        assertArrayEquals(bytes, NewspaperFile.write(NewspaperFile.read(bytes)));
        // Escaping and unescaping turn CRLF into a plain LF.
        assertEquals("x\ny", NewspaperFile.unescape(NewspaperFile.escape("x\r\ny")));
    }

    @Test
    void blankLinesCommentsUnknownKeywordsAndForeignSlotsAreSkipped() {
        // Slot 99 does not exist on a story page and x.png is not in the empty picture map;
        // neither causes a failure and neither is kept.
        Newspaper read = NewspaperFile.parse(
                "# made by hand\r\n\nformat 1\nname Daily\nstyle bold\npage story\ntext 99 lost\npicture 1 x.png\ntext 1 Hi\n",
                Map.of());
        assertEquals("Daily", read.name());
        // A missing date line reads as an empty date.
        assertEquals("", read.date());
        assertEquals("Hi", read.page(0).text(1));
        assertTrue(read.page(0).pictureSlots().isEmpty());
    }

    @Test
    void aNewerFormatAndBrokenTextAreRefused() {
        assertThrows(NewspaperFile.NewerFormat.class, () -> NewspaperFile.parse("format 2\npage front\n", Map.of()));
        // Rejected: format after name, format 0, an unknown layout, text before any page, a slot
        // that is not a number, a picture entry that is absent, no page at all, and thirteen
        // pages.
        for (String text : List.of("name A\nformat 1\npage front", "format 0\npage front", "page nowhere",
                "text 1 early\npage story", "page story\ntext one x", "page story\npicture 2 pictures/1-2.png",
                "name only", "page story\n".repeat(13))) {
            assertThrows(NewspaperFile.Unreadable.class, () -> NewspaperFile.parse(text, Map.of()), text);
        }
        // Twelve pages is still accepted, so the limit is inclusive.
        assertEquals(12, NewspaperFile.parse("page story\n".repeat(12), Map.of()).pageCount());
    }

    @Test
    void notAZipTooManyEntriesAndNoTextAreUnreadable() throws IOException {
        assertThrows(NewspaperFile.Unreadable.class, () -> NewspaperFile.read("page front".getBytes(UTF_8)));
        // 257 entries are refused and 256 are accepted.
        assertThrows(NewspaperFile.Unreadable.class, () -> NewspaperFile.read(zip(257, "page front")));
        NewspaperFile.read(zip(256, "page front"));
        byte[] empty = zip(0, "");
        // A zip with no entries is only the 22-byte end record.
        assertEquals(22, empty.length);
        // An empty zip and zero bytes both count as blank; blank input is still not readable as a
        // paper.
        assertTrue(NewspaperFile.isBlank(empty));
        assertTrue(NewspaperFile.isBlank(new byte[0]));
        assertFalse(NewspaperFile.isBlank(zip(1, "")));
        assertThrows(NewspaperFile.Unreadable.class, () -> NewspaperFile.read(empty));
    }

    @Test
    void aPaperKeepsOneToTwelvePages() {
        Newspaper paper = Newspaper.fresh(LayoutChooser.page(Layout.FRONT), java.util.Locale.ENGLISH);
        // A fresh paper has a single page and cannot lose it.
        assertThrows(IllegalStateException.class, () -> paper.removePage(0));
        while (paper.canAddPage()) {
            paper.addPage(paper.pageCount(), LayoutChooser.page(Layout.STORY));
        }
        assertEquals(Newspaper.MAX_PAGES, paper.pageCount());
        assertThrows(IllegalStateException.class, () -> paper.addPage(1, LayoutChooser.page(Layout.STORY)));
    }
}
