/*
 * Answers each path in a fixed order: pages given to setPage first, then the 7.html status page of
 * a stream set beforehand, then a file under root. So a setPage path hides any status page or file
 * at the same path.
 */
package com.NorroTia.PianoSound;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media servers the app talks to (a lesson site's files, a SHOUTCAST radio
 * server), which cannot be had here. It listens on 127.0.0.1 only, on a free port, for tests and
 * tries: it serves the files of one folder by path, and for each stream it is told about, the
 * SHOUTCAST status page {@code <stream>/7.html} computed from the figures given.
 */
public final class StubHttpServer {

    /**
     * What a SHOUTCAST server reports about one stream on its 7.html page.
     */
    public static final class StreamStatus {
        final int currentListeners;
        final int status;
        final int peakListeners;
        final int maxListeners;
        final int uniqueListeners;
        final int bitrate;
        final String songTitle;

        public StreamStatus(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
            this.currentListeners = currentListeners;
            this.status = status;
            this.peakListeners = peakListeners;
            this.maxListeners = maxListeners;
            this.uniqueListeners = uniqueListeners;
            this.bitrate = bitrate;
            this.songTitle = songTitle;
        }

        /**
         * A SHOUTCAST 7.html page also carries a no-cache meta tag before the body. This stub
         * gives only the body, with the seven comma-separated figures.
         */
        String page() {
            return "<html><body>" + currentListeners + "," + status + "," + peakListeners + ","
                    + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle
                    + "</body></html>";
        }
    }

    private final HttpServer server;
    private final File root;
    private final Map<String, StreamStatus> streams = new ConcurrentHashMap<>();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private volatile int requests;

    private StubHttpServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server for the files under root.
     */
    public static StubHttpServer start(File root) throws IOException {
        return new StubHttpServer(root);
    }

    /**
     * The full address of a path on this server, such as {@code url("/radio")}.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Makes {@code <streamPath>/7.html} report these figures.
     */
    public void setStreamStatus(String streamPath, StreamStatus status) {
        streams.put(streamPath, status);
    }

    /**
     * Serves this text as an HTML page at the path, such as a page that is no status page.
     */
    public void setPage(String path, String html) {
        pages.put(path, html);
    }

    /**
     * How many requests were answered so far.
     */
    public int requestCount() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers the same way whatever the request method and headers. So a 7.html request here gets
     * the status page from any User-Agent, where a SHOUTCAST server gives it only to browser-like
     * agents.
     */
    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        try {
            if (pages.containsKey(path)) {
                send(exchange, 200, "text/html", pages.get(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/7.html")
                    && streams.containsKey(path.substring(0, path.length() - "/7.html".length()))) {
                StreamStatus status = streams.get(path.substring(0, path.length() - "/7.html".length()));
                send(exchange, 200, "text/html", status.page().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path);
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
