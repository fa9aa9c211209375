/*
 * Stand-in for the webcam's HTTP server (a device, not rebuilt). It serves
 * at /video a JPEG drawn fresh for each request (frame counter and time),
 * and the applet's JNLP and jar, so that javaws can start SimpleCamApplet2
 * from the same host as the camera.
 *
 * Start from the top folder, after the build: java stubs/CamServer.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class CamServer {

    private static final AtomicInteger frames = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/video", ex -> send(ex, "image/jpeg", frame()));
        server.createContext("/simplecam.jar", ex -> send(ex, "application/java-archive",
                Files.readAllBytes(Path.of("001_part/target/simplecam.jar"))));
        // the JNLP names this server's port for the codebase and the applet's port param
        server.createContext("/simplecam.jnlp", ex -> send(ex, "application/x-java-jnlp-file",
                Files.readString(Path.of("001_part/src/main/jnlp/simplecam.jnlp"))
                        .replace("8090", String.valueOf(port)).getBytes("UTF-8")));
        server.start();
        System.out.println("Camera stand-in at http://localhost:" + port + "/video, applet at /simplecam.jnlp");
    }

    private static byte[] frame() throws IOException {
        int n = frames.incrementAndGet();
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n % 60) / 60f, 0.6f, 0.9f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.black);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("Frame " + n, 20, 100);
        g.drawString(LocalTime.now().withNano(0).toString(), 20, 150);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
