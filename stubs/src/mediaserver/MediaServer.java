/*
 * Stand-in for the media servers the app's data points at (res/values/settings.xml): serves the podcast
 * feed, the remote tracks, the live stream and its server's status page (7.html) from stubs/media on
 * localhost, for runs and tests.
 *   java -cp stubs/target/classes mediaserver.MediaServer [port] [folder]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class MediaServer {

    /** The port the app's settings name. */
    public static final int PORT = 8765;

    private MediaServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("media server on http://localhost:" + port + "/ serving " + folder);
    }

    /** Serves the folder's files by name, and /stream as a live stream of remote.wav sent over and over. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create();
        // another run on this machine may hold the port for a while: wait for it, a minute at most
        for (int tries = 1; ; tries++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                break;
            } catch (java.net.BindException busy) {
                if (tries == 60) {
                    throw busy;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name.equals("stream") ? "remote.wav" : name);
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".html") ? "text/html" : "audio/wav";
        exchange.getResponseHeaders().set("Content-Type", type);
        try (OutputStream out = exchange.getResponseBody()) {
            if (name.equals("stream")) {
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 8; i++) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        } catch (IOException closedByClient) {
            // the player stopped reading
        }
        exchange.close();
    }
}
