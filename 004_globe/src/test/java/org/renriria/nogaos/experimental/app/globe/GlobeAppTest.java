/*
 * Runs the globe app end to end in an internal frame and checks both its pixels and its status
 * message. A local HttpServer answers one texture path with a generated two-colour JPEG, and the
 * host.internet.base property points the app at it. The panel is painted off screen once the
 * loading status clears, and the status is read by reflection from the app's statusMessage field.
 * The tests cover downloading and reusing the cached texture, drag rotation with the pole limit,
 * wheel zoom limits, withheld internet, and bad cache or download data. Each test starts with the
 * "earth" cache entry deleted, and each ends with the server stopped and both properties cleared.
 */
package org.renriria.nogaos.experimental.app.globe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.apps.Capability;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.storage.cache.UserAppCache;

import com.sun.net.httpserver.HttpServer;

class GlobeAppTest {

    /**
     * The only path the test server answers with 200; every other path gets 404.
     */
    private static final String PATH = "/images/imagerecords/57000/57752/land_shallow_topo_2048.jpg";
    private static final Messages messages = Messages.of(GlobeApp.class);

    /**
     * Server handler threads add to this list while the test thread reads it, so a copy-on-write
     * list is used.
     */
    private final List<String> userAgents = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private UserAppCache cache;

    @BeforeEach
    void clean() {
        // The cache is taken for the same app name, "globe", that start() uses, so the test reads
        // and seeds the entry the app itself uses.
        cache = new Apps("globe", new JInternalFrame(), null).require(Capability.UserAppCache);
        cache.delete("earth");
    }

    @AfterEach
    void stop() {
        // Clearing both properties keeps a later test from being sent to a stopped server or run
        // with internet withheld.
        if (server != null) server.stop(0);
        System.clearProperty("host.internet.base");
        System.clearProperty("host.withhold");
    }

    /** A 2:1 texture: green northern half, blue southern half. */
    private static byte[] texture() throws Exception {
        // The image is 2:1, 256×128, and only the top 64 rows are green, so a green pixel means
        // the northern hemisphere shows there.
        var image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 170, 30));
        g.fillRect(0, 0, 256, 64);
        g.setColor(new Color(30, 30, 200));
        g.fillRect(0, 64, 256, 64);
        g.dispose();
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A server on this machine answering the texture's path with the body, or 404 when null. */
    private void serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // With a null body every request is answered 404.
            boolean found = body != null && exchange.getRequestURI().getPath().equals(PATH);
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("host.internet.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static JInternalFrame start() {
        var window = new JInternalFrame();
        // Starting the app must give it no menus and place the frame at 100,60 with a size of
        // 500×520.
        var app = new GlobeAppInfo().start(window, new Apps("globe", window, null));
        assertTrue(app.menus().isEmpty());
        assertEquals(new java.awt.Rectangle(100, 60, 500, 520), window.getBounds());
        return window;
    }

    private static JComponent panel(JInternalFrame window) {
        return (JComponent) window.getContentPane().getComponent(0);
    }

    /** The panel drawn at 480×480 on the event thread, once the loader has shown something other than "loading". */
    private static BufferedImage paint(JInternalFrame window) throws Exception {
        var image = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        JComponent panel = panel(window);
        // Polls up to 200 times at 50 ms, about ten seconds, while the status still reads
        // "loading", then paints anyway.
        for (int i = 0; i < 200 && messages.t("status.loading").equals(status(window)); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> {
            // The frame is never shown, so the panel is sized here; at 480×480 the globe's centre
            // falls at 240,240.
            panel.setSize(480, 480);
            Graphics2D g = image.createGraphics();
            panel.paint(g);
            g.dispose();
        });
        return image;
    }

    private static Object status(JInternalFrame window) throws Exception {
        // The panel's this$0 field holds the GlobeApp that owns it, and its statusMessage is the
        // text drawn over the globe.
        var app = panel(window).getClass().getDeclaredField("this$0");
        app.setAccessible(true);
        var field = GlobeApp.class.getDeclaredField("statusMessage");
        field.setAccessible(true);
        Object[] value = new Object[1];
        // invokeAndWait runs the read on the event thread, after any events already queued there.
        SwingUtilities.invokeAndWait(() -> {
            try {
                value[0] = field.get(app.get(panel(window)));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return value[0];
    }

    /** The status line is drawn whole, centred on one line of the 480-px panel. */
    private static void assertFits(JInternalFrame window) throws Exception {
        // The width is measured with the UI font and must be narrower than the 480-px panel.
        int width = panel(window).getFontMetrics(Fonts.ui()).stringWidth((String) status(window));
        assertTrue(width < 480, width + " px: " + status(window));
    }

    private static boolean green(BufferedImage image, int x, int y) {
        Color c = new Color(image.getRGB(x, y));
        // Green must beat blue by more than 10, which leaves room for JPEG colour drift. For
        // example, (30,170,30) passes, (30,30,200) fails, and black fails because 0 > 10 is false.
        return c.getGreen() > c.getBlue() + 10;
    }

    private static boolean hasMarker(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == Color.RED.getRGB()) return true;
        return false;
    }

    private static void drag(JInternalFrame window, int dx, int dy) {
        JComponent panel = panel(window);
        var motion = panel.getMouseMotionListeners()[0];
        // Presses at the centre and drags by dx,dy without a release, calling the first listeners
        // directly.
        panel.getMouseListeners()[0].mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 240, 240, 1, false));
        motion.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 240 + dx, 240 + dy, 1, false));
    }

    private static void wheel(JInternalFrame window, int notches) {
        JComponent panel = panel(window);
        // Each notch is one unit of wheel rotation; positive counts shrink the globe and negative
        // ones grow it.
        panel.getMouseWheelListeners()[0].mouseWheelMoved(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0,
                240, 240, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches));
    }

    @Test
    void downloadsTheTextureKeepsItAndReadsItBackWithNoServer() throws Exception {
        byte[] jpeg = texture();
        serve(jpeg);
        JInternalFrame window = start();
        // First run: the texture is downloaded, the status clears to null, and the first request
        // carries the NoGaOS/1.0 User-Agent. The cache holds the exact bytes, and 120 px above the
        // centre lies in the green north.
        BufferedImage first = paint(window);
        assertNull(status(window));
        assertEquals(List.of("NoGaOS/1.0"), userAgents.subList(0, 1));
        assertArrayEquals(jpeg, cache.readBytes("earth"));
        assertTrue(green(first, 240, 120));

        // Second run with no server: the globe must still draw, and no request may be recorded, so
        // it came from the cache.
        server.stop(0);
        server = null;
        userAgents.clear();
        JInternalFrame again = start();
        BufferedImage second = paint(again);
        assertNull(status(again));
        assertTrue(green(second, 240, 120));
        assertTrue(userAgents.isEmpty());
    }

    @Test
    void dragTurnsTheGlobeHidesBarcelonaOnTheFarSideAndStopsTheTiltAtThePole() throws Exception {
        cache.writeBytes("earth", texture());
        JInternalFrame window = start();
        assertTrue(hasMarker(paint(window)));

        // 393 px to the side turns the globe half round, taking the marker out of sight.
        drag(window, 393, 0); // half a turn
        BufferedImage turned = paint(window);
        assertNull(status(window));
        assertFalse(hasMarker(turned));

        // 590 px down would be three quarters of a turn, but the tilt holds at the north pole. The
        // centre and four points 200 px out must all be green.
        drag(window, 0, 590); // three quarters of a turn down, held at the north pole
        BufferedImage tilted = paint(window);
        for (int[] p : new int[][] {{240, 240}, {40, 240}, {440, 240}, {240, 40}, {240, 440}}) {
            assertTrue(green(tilted, p[0], p[1]), "north at " + p[0] + "," + p[1]);
        }
    }

    @Test
    void wheelZoomsBetweenHalfAndFiveTimes() throws Exception {
        cache.writeBytes("earth", texture());
        JInternalFrame window = start();
        // At the start the corner pixel is outside the disc and stays black.
        assertEquals(Color.BLACK.getRGB(), paint(window).getRGB(5, 5));

        // After 30 notches the zoom is held at one half, so the edge falls between 100 and 120 px
        // from the centre.
        wheel(window, 30); // 0.9^30 would be far below 0.5
        BufferedImage small = paint(window);
        assertNotEquals(Color.BLACK.getRGB(), small.getRGB(240 + 100, 240));
        assertEquals(Color.BLACK.getRGB(), small.getRGB(240 + 120, 240));

        // Five notches back out bring the edge past 130 px. Sixty more reach the upper limit,
        // where the globe covers even the corner.
        wheel(window, -5);
        assertNotEquals(Color.BLACK.getRGB(), paint(window).getRGB(240 + 130, 240));
        wheel(window, -60);
        assertNotEquals(Color.BLACK.getRGB(), paint(window).getRGB(5, 5));
    }

    @Test
    void withoutInternetShowsNoInternetAndReadsNotEvenTheCache() throws Exception {
        cache.writeBytes("earth", texture());
        // With INTERNET withheld, the status must read no_internet even though a good texture sits
        // in the cache.
        System.setProperty("host.withhold", "INTERNET");
        JInternalFrame window = start();
        // paint is not used here, so a fixed pause gives the loader time to set the status.
        Thread.sleep(300);
        assertEquals(messages.t("status.no_internet"), status(window));
    }

    @Test
    void aCacheEntryThatDoesNotDecodeIsDownloadedAgainAndAFailedDownloadShowsTheError() throws Exception {
        // Three bytes that cannot be decoded make the app download again; the 404 then shows as
        // the load error, after exactly one request.
        cache.writeBytes("earth", new byte[] {1, 2, 3});
        serve(null);
        JInternalFrame window = start();
        paint(window);
        assertEquals(messages.t("status.load_error", "HTTP 404"), status(window));
        assertFits(window);
        assertEquals(1, userAgents.size());

        server.stop(0);
        // The replacement server answers 200 with text. The decode error is shown, yet the cache
        // keeps those bytes.
        serve("not an image".getBytes());
        JInternalFrame undecodable = start();
        paint(undecodable);
        assertEquals(messages.t("status.load_error", "The texture image could not be decoded"), status(undecodable));
        assertFits(undecodable);
        assertArrayEquals("not an image".getBytes(), cache.readBytes("earth"));
    }
}
