package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a SHOUTcast server, which no registry serves: it lets the app's live-stream track info
 * be tried and tested on this machine. It streams an audio file in a loop at /stream, paced to its
 * bitrate, and tells its own state at /7.html as SHOUTcast does: current listeners, stream status,
 * peak listeners, maximum listeners, unique listeners, bitrate and song title.
 *
 * Run: java stubs/shoutcast/ShoutcastServer.java [port] [audio file] [song title]
 */
public final class ShoutcastServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 64;

    private final HttpServer server;
    private final byte[] audio;
    private final String songTitle;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    private ShoutcastServer(int port, byte[] audio, String songTitle) throws IOException {
        this.audio = audio;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
    }

    /** Starts serving on the port (0: any free one). */
    public static ShoutcastServer start(int port, byte[] audio, String songTitle) throws IOException {
        ShoutcastServer shoutcast = new ShoutcastServer(port, audio, songTitle);
        shoutcast.server.start();
        return shoutcast;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void status(HttpExchange exchange) throws IOException {
        String body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + clients.size() + ","
                + BITRATE + "," + songTitle + "</body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends the audio over and over, a tenth of a second's worth at a time, until the client leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        int chunk = BITRATE * 1000 / 8 / 10;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has left.
        } finally {
            listeners.decrementAndGet();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String file = args.length > 1 ? args[1] : "src/main/assets/Audio146430/long_moo.wav";
        String title = args.length > 2 ? args[2] : "Long Moo";
        ShoutcastServer shoutcast = start(port, Files.readAllBytes(Paths.get(file)), title);
        System.out.println("Streaming at http://localhost:" + shoutcast.port() + "/stream, status at /7.html");
    }
}
