/*
 * Stand-in for the content server the app's data points at (http://localhost:8931/...): serves
 * the podcast and recitation feeds, their audio files, a live stream, and the stream's status page
 * /7.html, whose figures come from the server's own listeners.
 * Run on its own: java -cp target/classes contentserver.ContentServer [port]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class ContentServer {
    public static final int DEFAULT_PORT = 8931;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE_KBPS = 64;
    /** How long one connection to the live stream lasts. */
    private static final long STREAM_MILLIS = 30000L;
    private static final long SONG_MILLIS = 60000L;
    private static final String[] SONGS = { "Al-Kahf, verses 1 to 10", "Al-Kahf, verses 11 to 30", "Al-Kahf, verses 31 to 44" };

    private final HttpServer server;
    private final String base;
    /** Audio file name to length in seconds. */
    private final Map<String, Integer> files = new LinkedHashMap<>();
    private final Set<String> uniqueListeners = new HashSet<>();
    private final long startTime = System.currentTimeMillis();
    private int currentListeners;
    private int peakListeners;

    public ContentServer(int port) throws IOException {
        base = "http://localhost:" + port;
        files.put("al_kahf_11-30.wav", 3);
        files.put("al_kahf_31-60.wav", 4);
        files.put("al_kahf_61-110.wav", 5);
        files.put("episode_1.wav", 2);
        files.put("episode_2.wav", 3);
        files.put("episode_3.wav", 4);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Serving " + server.base + "/podcast.xml, /recitation.xml, /audio/, /stream and /7.html");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/podcast.xml")) {
            send(exchange, 200, "application/rss+xml", feed("Podcast", new String[] { "episode_1.wav", "episode_2.wav", "episode_3.wav" }, true));
        } else if (path.equals("/recitation.xml")) {
            send(exchange, 200, "application/rss+xml", feed("Recitation", new String[] { "al_kahf_31-60.wav", "al_kahf_61-110.wav" }, false));
        } else if (path.startsWith("/audio/") && files.containsKey(path.substring(7))) {
            send(exchange, 200, "audio/wav", wav(files.get(path.substring(7))));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/")) {
            StringBuilder index = new StringBuilder("<html><body><a href=\"/podcast.xml\">podcast</a> <a href=\"/recitation.xml\">recitation</a>");
            for (String name : files.keySet()) index.append(" <a href=\"/audio/").append(name).append("\">").append(name).append("</a>");
            send(exchange, 200, "text/html", index.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Current listeners, stream online, peak, max and unique listeners, bitrate, song title. */
    synchronized String status() {
        String song = SONGS[(int) (((System.currentTimeMillis() - startTime) / SONG_MILLIS) % SONGS.length)];
        // The second field is always 1, so this page reports the stream as online even when nobody
        // is connected, whereas a live server reports 0 there while no source is connected.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + song;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            // Each chunk is 64 * 1000 / 8 / 4 = 2000 zero bytes, written every 250 ms, which is
            // about 64 kbit/s. The bytes are not encoded audio, so a player gets the audio/mpeg
            // type and the bitrate header but nothing it can decode into sound.
            byte[] chunk = new byte[BITRATE_KBPS * 1000 / 8 / 4];
            // Every connection here ends after 30 seconds, whereas a live stream keeps sending
            // until the listener disconnects.
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            try (OutputStream out = exchange.getResponseBody()) {
                while (System.currentTimeMillis() < end) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (IOException | InterruptedException e) {
                // the listener went away
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private byte[] feed(String title, String[] names, boolean podcast) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>")
                .append(title).append("</title><link>").append(base).append("/</link>");
        for (int i = 0; i < names.length; i++) {
            String itemTitle = podcast ? "Episode " + (i + 1) : names[i].replace(".wav", "").replace("-", " to ").replace("al_kahf_", "Al-Kahf, verses ");
            xml.append("<item><title>").append(itemTitle).append("</title><description>")
                    .append(podcast ? "Tafsir of Al-Kahf, part " + (i + 1) + "." : "Recited verses.")
                    .append("</description><pubDate>").append(String.format("Mon, %02d Jan 2024 08:00:00 +0000", 1 + 7 * i))
                    .append("</pubDate><enclosure url=\"").append(base).append("/audio/").append(names[i])
                    .append("\" type=\"audio/wav\" length=\"").append(wav(files.get(names[i])).length)
                    .append("\"/><itunes:duration>").append(files.get(names[i])).append("</itunes:duration>");
            if (podcast) xml.append("<itunes:episode>").append(i + 1).append("</itunes:episode><itunes:season>1</itunes:season>");
            xml.append("</item>");
        }
        return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A silent 8 kHz mono WAV file of the given length. */
    static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) b.put((byte) 0x80);
        return b.array();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
