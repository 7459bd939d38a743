/*
 * STAND-IN: a small local server in place of the playlists' remote server, which cannot be had.
 * It serves, on this machine (default port 8716, or the first argument / system property
 * "stub.port"):
 *   /files/<name>.wav  short generated audio files (the playlists' remote files),
 *   /feed.xml          a podcast RSS feed whose items' enclosures are those files,
 *   /stream            a SHOUTcast-style live stream (endless WAV, paced in real time),
 *   /7.html            the SHOUTcast status page "currentlisteners,streamstatus,peaklisteners,
 *                      maxlisteners,uniquelisteners,bitrate,songtitle", from its own state.
 * Start: java -cp <classes> com.mivorio.dev516013.app688815.AudioStubServer [port]
 */
package com.mivorio.dev516013.app688815;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioStubServer {

    public static final int DEFAULT_PORT = 8716;
    static final int SAMPLE_RATE = 8000;
    /**
     * Only reported on the status page: stream() admits any number of listeners, unlike a
     * SHOUTcast server, which refuses new listeners once its maximum is reached.
     */
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Stand-in Radio - Test Tone";

    /** File name to tone frequency (Hz) and episode title; each file is half a second long. */
    private static final String[][] FILES = {
            {"track1.wav", "440", "Remote Track One"},
            {"episode1.wav", "523", "Episode 1: Hello"},
            {"episode2.wav", "659", "Episode 2: Tones"},
    };

    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", DEFAULT_PORT);
        new AudioStubServer().start(port);
        System.out.println("AudioStubServer listening on http://localhost:" + port + "/");
    }

    /** Starts serving on the loopback address; port 0 picks a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/files/", this::file);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (String[] file : FILES) {
            if (file[0].equals(name)) {
                byte[] body = wav(Integer.parseInt(file[1]), SAMPLE_RATE / 2);
                send(exchange, "audio/x-wav", body);
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private void feed(HttpExchange exchange) throws IOException {
        String base = "http://" + host(exchange) + "/files/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in Podcast</title><description>Episodes served by the stand-in server</description>");
        for (int i = 1; i < FILES.length; i++) {
            rss.append("<item><title>").append(FILES[i][2]).append("</title><description>A ").append(FILES[i][1])
                    .append(" Hz tone</description><enclosure url=\"").append(base).append(FILES[i][0])
                    .append("\" length=\"").append(44 + SAMPLE_RATE / 2).append("\" type=\"audio/x-wav\"/></item>");
        }
        rss.append("</channel></rss>\n");
        send(exchange, "application/rss+xml", rss.toString().getBytes(Charset.forName("UTF-8")));
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
        // The Icy-MetaData request header is ignored: no icy-metaint header or metadata blocks are
        // sent, unlike a SHOUTcast server, which interleaves title metadata when a client asks for
        // it.
        exchange.sendResponseHeaders(200, 0);
        connected(address, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] header = wav(0, 0);
            out.write(header, 0, 44);
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            for (long n = 0; !Thread.currentThread().isInterrupted(); n += chunk.length) {
                for (int i = 0; i < chunk.length; i++) chunk[i] = sample(330, n + i);
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        }
        finally {
            connected(address, -1);
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String page;
        synchronized (this) {
            // The stream status field is always 1 here, whereas a SHOUTcast server reports 0 while
            // no source is connected.
            page = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + bitrate() + "," + SONG_TITLE + "</body></html>";
        }
        send(exchange, "text/html", page.getBytes(Charset.forName("UTF-8")));
    }

    private synchronized void connected(String address, int delta) {
        currentListeners += delta;
        peakListeners = Math.max(peakListeners, currentListeners);
        int count = (listeners.containsKey(address) ? listeners.get(address) : 0) + delta;
        if (count > 0) listeners.put(address, count);
        else listeners.remove(address);
    }

    private static int bitrate() {
        return SAMPLE_RATE * 8 / 1000;
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + exchange.getLocalAddress().getPort();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte sample(int hz, long n) {
        return (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * n / SAMPLE_RATE));
    }

    /** An 8-bit mono WAV of the given tone; with no samples, a header for an endless stream. */
    static byte[] wav(int hz, int samples) {
        long dataSize = samples > 0 ? samples : 0x7FFFFFF0L;
        byte[] b = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < tags.length; t++) {
            for (int i = 0; i < 4; i++) b[at[t] + i] = (byte) tags[t].charAt(i);
        }
        putInt(b, 4, 36 + dataSize);
        putInt(b, 16, 16);
        b[20] = 1;
        b[22] = 1;
        putInt(b, 24, SAMPLE_RATE);
        putInt(b, 28, SAMPLE_RATE);
        b[32] = 1;
        b[34] = 8;
        putInt(b, 40, dataSize);
        for (int i = 0; i < samples; i++) b[44 + i] = sample(hz, i);
        return b;
    }

    private static void putInt(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
