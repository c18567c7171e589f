package lanralix.mp3songdownload.mp3music.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the video site (the address in the pref_key_video_site setting) for the tests and
 * the start: on 127.0.0.1 at a free port it serves the watch page of each video its caller
 * registers, holding "var ytInitialPlayerResponse = {...};" with videoDetails and streamingData
 * (adaptiveFormats: itag and url), and each stream's bytes at that url. Anything it was not given
 * gets 404.
 */
public class VideoSiteServer {

    private final HttpServer server;
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> streams = new ConcurrentHashMap<>();
    private volatile CountDownLatch hold;

    public VideoSiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The site's address, for the pref_key_video_site setting.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers a video whose page lists the given streams (itag to bytes) in that order.
     */
    public void addVideo(String id, String title, String author, int lengthSeconds, Map<Integer, byte[]> videoStreams) {
        JsonObject details = new JsonObject();
        details.addProperty("videoId", id);
        details.addProperty("title", title);
        details.addProperty("author", author);
        details.addProperty("lengthSeconds", String.valueOf(lengthSeconds));

        JsonArray adaptiveFormats = new JsonArray();
        for (Map.Entry<Integer, byte[]> stream : new LinkedHashMap<>(videoStreams).entrySet()) {
            String path = "/videoplayback/" + id + "/" + stream.getKey();
            streams.put(path, stream.getValue());
            JsonObject format = new JsonObject();
            format.addProperty("itag", stream.getKey());
            format.addProperty("url", getUrl() + path);
            adaptiveFormats.add(format);
        }
        JsonObject streamingData = new JsonObject();
        streamingData.add("formats", new JsonArray());
        streamingData.add("adaptiveFormats", adaptiveFormats);

        JsonObject playerResponse = new JsonObject();
        playerResponse.add("videoDetails", details);
        playerResponse.add("streamingData", streamingData);

        pages.put(id, "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>"
                + "<script>var ytInitialPlayerResponse = " + playerResponse + ";var meta = {};</script>"
                + "</body></html>");
    }

    /**
     * While held, a stream sends its first half, then waits (at most 20 s) for release().
     */
    public void hold() {
        hold = new CountDownLatch(1);
    }

    public void release() {
        if (hold != null)
            hold.countDown();
    }

    public void stop() {
        release();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/watch") && query != null && query.startsWith("v=") && pages.containsKey(query.substring(2))) {
                byte[] body = pages.get(query.substring(2)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, body, null);
            } else if (streams.containsKey(path)) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, streams.get(path), hold);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body, CountDownLatch hold) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (head)
            return;
        try (OutputStream out = exchange.getResponseBody()) {
            if (hold == null) {
                out.write(body);
                return;
            }
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                // Unlike the real site, a stream stalls halfway here while hold() is in force. The
                // latch is taken when the request arrives, so hold() must come before the fetch.
                // After 20 s without release(), the second half is sent anyway.
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        }
    }
}
