/*
 * Tests the layout rules with a width measure of one unit per character, so line breaks can be
 * worked out by hand. The cases cover wrapping and column flow in TextFlow, headline size fitting
 * in PagePainter, how Picture keeps or re-encodes image files, and when a page still counts as
 * untouched against its layout's preset texts.
 */
package org.renriria.nogaos.experimental.app.newspaper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.ToDoubleFunction;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Text flow, headline fitting, pictures as they are stored, and what counts as an untouched page. */
class TypesettingTest {

    /** One unit per character. */
    private static final ToDoubleFunction<String> CHARS = String::length;

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    void wrapKeepsParagraphsAndBreaksWordsWiderThanTheMeasure() {
        // Width 5: the double space collapses, so aa bb fills a line; the blank line stays as an
        // empty line; the six-character word splits into 5 and 1.
        assertEquals(List.of("aa bb", "cc", "", "ddddd", "d"), TextFlow.wrap("aa  bb cc\n\ndddddd", 5, CHARS));
    }

    @Test
    void storiesFillColumnsDownAndEndInTheMarkWhenCut() {
        TextFlow.Flow fits = TextFlow.flow("a b c\n", 2, 1, 2, CHARS);
        // Lines fill the first column before the next, and the trailing newline adds no line.
        assertEquals(List.of(List.of("a", "b"), List.of("c")), fits.columns());
        assertFalse(fits.cut());

        TextFlow.Flow cut = TextFlow.flow("aaa bbb ccc ddd", 1, 3, 2, CHARS);
        // When text is left over, the last kept line is shortened to bb and ends in TextFlow.MORE.
        assertEquals(List.of(List.of("aaa", "bb" + TextFlow.MORE)), cut.columns());
        assertTrue(cut.cut());
        assertEquals(6, TextFlow.linesIn(100, 12));
        // A height smaller than the size still yields one line.
        assertEquals(1, TextFlow.linesIn(5, 12));
    }

    @Test
    void headlinesShrinkToFitDownToTwelvePoints() {
        Slot slot = Layout.FRONT.slots().get(2);
        // A short headline keeps the slot's own size.
        assertEquals(slot.size(), PagePainter.headlineSize(slot, "Snow"));
        float longer = PagePainter.headlineSize(slot, "Snow closes every school in the valley for a week");
        assertTrue(longer < slot.size() && longer > 12f, "size " + longer);
        // However long the text, the size never falls below 12.
        assertEquals(12f, PagePainter.headlineSize(slot, "word ".repeat(200)));
    }

    @Test
    void smallPngAndJpegAreKeptOthersAreShrunkAndReencoded() throws IOException {
        byte[] png = encode(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png");
        // A small PNG keeps its exact bytes.
        assertArrayEquals(png, Picture.fromFile(png, "png").bytes());
        assertEquals(Picture.JPEG, Picture.fromFile(encode(new BufferedImage(40, 30,
                BufferedImage.TYPE_INT_RGB), "jpeg"), "jpeg").type());

        Picture bmp = Picture.fromFile(encode(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "bmp"), "bmp");
        // BMP is re-encoded, and the result is typed as JPEG.
        assertEquals(Picture.JPEG, bmp.type());
        Picture big = Picture.fromFile(encode(new BufferedImage(2800, 1000, BufferedImage.TYPE_INT_ARGB), "png"), "png");
        assertEquals(Picture.PNG, big.type());
        // 2800 by 1000 is halved to 1400 by 500, keeping the proportions and the PNG type.
        assertEquals(1400, big.image().getWidth());
        assertEquals(500, big.image().getHeight());
        // Bytes that are not an image give null instead of an exception.
        assertNull(Picture.fromFile("not a picture".getBytes(), "png"));
    }

    @Test
    void promptsCountAsUntouchedButTextAndPicturesDoNot() {
        Page page = LayoutChooser.page(Layout.CORNERS);
        // Spaces around the preset prompt still count as untouched.
        page.setText(1, "  " + page.text(1) + " ");
        assertTrue(page.isUntouched(LayoutChooser::preset));
        page.setPicture(2, new Picture(new byte[] {1}, Picture.PNG));
        assertFalse(page.isUntouched(LayoutChooser::preset));
        // Clearing the picture leaves the page untouched again, so only the new text makes it
        // count as touched.
        page.setPicture(2, null);
        page.setText(3, "Sunny");
        assertFalse(page.isUntouched(LayoutChooser::preset));
    }
}
