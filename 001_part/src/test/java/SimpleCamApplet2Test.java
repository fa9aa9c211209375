/*
 * Runs SimpleCamApplet2 in a 200×160 Frame against a local HttpServer on a free port. Tests check
 * pixels read from the shared static frameimg to confirm that frames are drawn, that a mouse
 * release stops and restarts the fetching thread, that failures leave a status drawing, and that
 * stop() ends the thread. The applet keeps cThread, threadRunning and frameimg static, so tearDown
 * must leave them settled before the next test starts. Checks poll through waitFor, because
 * drawing happens on the applet's own thread. blank() paints the buffer blue first, so only a
 * fresh drawing can satisfy a color check.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs the applet in a Frame (needs a display: Xvfb) against a small camera server. */
class SimpleCamApplet2Test {

    private HttpServer server;
    /**
     * The server's handler thread reads this on every request; volatile, so a test that swaps in a
     * new JPEG is seen by the next request.
     */
    private volatile byte[] body;
    private Frame frame;
    private SimpleCamApplet2 applet;

    @AfterEach
    void tearDown() throws Exception {
        // applet is null when startApplet never ran. Waiting for threadRunning to clear keeps a
        // fetching thread left from this test from drawing into the static buffer during the next
        // one.
        if (applet != null) {
            applet.stop();
            waitFor(() -> !SimpleCamApplet2.threadRunning);
        }
        if (frame != null) frame.dispose();
        if (server != null) server.stop(0);
    }

    @Test
    void framesFromTheServerAreDrawn() throws Exception {
        body = jpeg(Color.red);
        startApplet(startServer());
        // Red at the center can only come from a decoded frame, since blank() left the buffer
        // blue.
        waitFor(() -> isColor(center(), Color.red));
        assertTrue(SimpleCamApplet2.threadRunning);
        assertNotNull(SimpleCamApplet2.cThread);
    }

    @Test
    void clickStopsAndStartsTheThread() throws Exception {
        body = jpeg(Color.red);
        startApplet(startServer());
        waitFor(() -> isColor(center(), Color.red));

        // The first release is expected to clear cThread at once, so the loop in commThread ends
        // after its current fetch.
        release();
        assertNull(SimpleCamApplet2.cThread);
        waitFor(() -> !SimpleCamApplet2.threadRunning);

        // Swapped to green before the next release, so the restarted thread's frames differ from
        // what the first thread drew.
        body = jpeg(Color.green);
        release();
        assertNotNull(SimpleCamApplet2.cThread);
        waitFor(() -> isColor(center(), Color.green));
        assertTrue(SimpleCamApplet2.threadRunning);
    }

    @Test
    void statusMessageWhenNoImageCanBeHad() throws Exception {
        // Binding port 0 and closing the socket again gives a port where nothing listens, so each
        // connect fails.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        startApplet(closed);
        // The check expects the status drawing to leave the bottom-right corner black and white
        // pixels in the top 30 rows.
        waitFor(() -> isColor(corner(), Color.black) && hasWhite());

        // a server that answers, but with no image
        applet.stop();
        waitFor(() -> !SimpleCamApplet2.threadRunning);
        // A 200 answer whose bytes do not decode makes the frame fetch return null, a second
        // failure path with its own status.
        body = "not an image".getBytes();
        int port = startServer();
        applet.port = port;
        // Repainted blue so the earlier status drawing cannot satisfy the wait below.
        blank();
        applet.start();
        waitFor(() -> isColor(corner(), Color.black) && hasWhite());
        assertTrue(SimpleCamApplet2.threadRunning);
    }

    @Test
    void stopEndsTheThreadAndParamsFallBack() throws Exception {
        // Port "x" does not parse, and host and URI are absent; the asserts expect the fallbacks
        // 80, localhost and /video, and the thread runs even if nothing answers there.
        startApplet(Map.of("port", "x"));
        assertEquals(80, applet.port);
        assertEquals("localhost", applet.host);
        assertEquals("/video", applet.uri);
        waitFor(() -> SimpleCamApplet2.threadRunning);
        applet.stop();
        assertNull(SimpleCamApplet2.cThread);
        waitFor(() -> !SimpleCamApplet2.threadRunning);
    }

    private int startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on return.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/video", ex -> {
            // Read once, so the length header and the bytes written come from the same array even
            // if a test swaps body meanwhile.
            byte[] b = body;
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private void startApplet(int port) throws Exception {
        startApplet(Map.of("host", "localhost", "port", String.valueOf(port), "URI", "/video"));
    }

    private void startApplet(Map<String, String> params) throws Exception {
        applet = new SimpleCamApplet2();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return getCodeBase(); }
            public URL getCodeBase() {
                try {
                    return new URL("http://localhost/");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // The Frame is shown and laid out before init(), so the applet already has its size when
        // init runs and when snapshot() reads it.
        frame = new Frame("SimpleCam");
        frame.add(applet);
        frame.setSize(200, 160);
        frame.setVisible(true);
        frame.validate();
        applet.init();
        blank();
        applet.start();
    }

    /** Paints the frame buffer blue, so a later drawing can be told apart. */
    private void blank() {
        synchronized (SimpleCamApplet2.frameimg) {
            applet.framegraphics.setColor(Color.blue);
            // 1000×1000 covers the whole buffer here, as the Frame is only 200×160.
            applet.framegraphics.fillRect(0, 0, 1000, 1000);
        }
    }

    private void release() {
        // A released left click at (10, 10) with click count 1. dispatchEvent delivers it
        // synchronously on this thread, so the asserts right after release() already see its
        // effect.
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1));
    }

    private BufferedImage snapshot() {
        // Copies the shared buffer under its lock, so the fetching thread cannot draw mid-copy;
        // the copy is sized to the applet, so any larger buffer is cropped.
        BufferedImage copy = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = copy.getGraphics();
        synchronized (SimpleCamApplet2.frameimg) {
            g.drawImage(SimpleCamApplet2.frameimg, 0, 0, null);
        }
        g.dispose();
        return copy;
    }

    private Color center() {
        BufferedImage img = snapshot();
        return new Color(img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
    }

    private Color corner() {
        // Two pixels in from the bottom-right corner of the applet area.
        return new Color(snapshot().getRGB(applet.getWidth() - 2, applet.getHeight() - 2));
    }

    /**
     * Only the top 30 rows are searched, where the status text is expected.
     */
    private boolean hasWhite() {
        BufferedImage img = snapshot();
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (isColor(new Color(img.getRGB(x, y)), Color.white)) return true;
        return false;
    }

    /**
     * A tolerance below 40 per channel absorbs JPEG's lossy colors: red decoded as (250, 3, 0)
     * still matches Color.red.
     */
    private static boolean isColor(Color c, Color want) {
        return Math.abs(c.getRed() - want.getRed()) < 40 && Math.abs(c.getGreen() - want.getGreen()) < 40
                && Math.abs(c.getBlue() - want.getBlue()) < 40;
    }

    private static byte[] jpeg(Color color) throws Exception {
        // A solid 64×48 color encoded as JPEG; commThread scales it to the whole buffer, so the
        // center pixel carries the color.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls every 20 ms; once 10 s pass with the condition still false, the assertTrue fails
        // the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
