/*
 * Tests AudioCacheService by sending it command intents straight to onStartCommand while a JDK
 * HttpServer on a free local port serves a small song, an HTML page and a slow endless-looking
 * stream. A receiver registered on the application records each cache broadcast by its short name,
 * in arrival order. await then loops: it runs the services the cache started, as the system would,
 * idles the main looper so broadcasts are delivered, and checks a condition until it holds or 10 s
 * pass. Tests cover a download and its cache hit, a refused MIME type, a cancel, a delete, and
 * saving and loading the cache map.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev516013.app688815.";
    /**
     * Body of /song.mp3, compared byte for byte with the cached file.
     */
    private static final byte[] SONG = "ID3 a small song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short broadcast names in arrival order; tests look up, count and order them.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Controllers of the services the cache started, by class, so a later intent for one goes to
     * the same running instance.
     */
    private final HashMap<Class<?>, ServiceController<? extends Service>> started = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Sends 1 KB every 50 ms, at most 300 times, until the client goes away.
        server.createContext("/slow.mp3", exchange -> {
            // A length of 0 means a chunked body of unknown length. 300 writes 50 ms apart take
            // about 15 s, longer than await's 10 s limit, so the download is still running when a
            // test cancels it.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 300; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if the filter lists every category the intent has, so
        // this admits broadcasts carrying the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the broadcast prefix, so an action ending in DOWNLOADED is recorded as
                // "DOWNLOADED".
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);

        // The service is created but never started by the system; command() delivers each intent
        // to it directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges such as a slow download.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A known length is sent as a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * For example, command("DOWNLOAD", "FROM_URI", uri) sends action P +
     * "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI", always with start id 1.
     */
    private void command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        cache.onStartCommand(intent, 0, 1);
    }

    /** Runs the services the cache service started, as the system would; a running one gets the next intent. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Keeps draining, so services started by a service run here are run as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = started.get(type);
            if (controller == null) {
                // The first intent for a type builds, creates and starts it with start id 1; later
                // ones reuse that instance with start id 2.
                started.put(type, Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } else {
                controller.withIntent(intent).startCommand(0, 2);
            }
        }
    }

    /**
     * Polls every 20 ms for up to 10 s; on timeout the failure lists the broadcasts seen so far.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts " + broadcasts);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadLandsInTheCacheAndASecondDownloadFindsIt() throws Exception {
        String uri = base + "/song.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        await(() -> broadcasts.contains("DOWNLOADED"));

        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        File file = new File(cache.getFilePath(uri));
        // The file must lie under the cache directory and hold exactly the served bytes.
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        command("DOWNLOAD", "FROM_URI", uri);
        // The second download starts no service, since the file is found in the cache; the state
        // then reads READY rather than DOWNLOADED.
        assertNull(shadowOf(app).getNextStartedService());
        await(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void unacceptableMimeTypeIsAnError() throws Exception {
        String uri = base + "/page.html";
        command("DOWNLOAD", "FROM_URI", uri);
        await(() -> broadcasts.contains("ERROR"));

        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        Intent error = null;
        // Keeps the last ERROR broadcast sent, with its message and file extras.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast.ERROR").equals(sent.getAction())) error = sent;
        }
        assertEquals("Unacceptable MIME type text/html: " + uri, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertFalse(cache.isDownloaded(uri));
        // A refused download leaves no file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        // Waits until bytes are flowing before cancelling.
        await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        await(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(uri));
        // Cancelling leaves neither a cached file nor a DOWNLOADED broadcast.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // This path is never served; the entry and its empty file are made by hand.
        String uri = base + "/gone.mp3";
        File file = new File(cache.generateFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setFilePath(uri, file.getPath());
        cache.setDownloaded(uri, true);

        command("DELETE", "FROM_URI", uri);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        // After delete the entry stays known, now READY and not downloaded.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void savedMapLoadsBackAndAMissingFileLoadsEmpty() throws Exception {
        String uri = base + "/song.mp3";
        // Only the map is saved, so this path never needs to exist.
        cache.setFilePath(uri, "/cache/song.mp3");
        cache.setDownloaded(uri, true);
        cache.setProgressWithStatus(uri, 4200, CacheItem.CacheState.PAUSED);
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        await(() -> broadcasts.contains("SAVED"));

        // Loading a missing file still broadcasts LOADED and leaves the map without the entry set
        // above.
        command("LOAD_CACHE", "FILENAME", "missing_cache.dat");
        await(() -> broadcasts.contains("LOADED"));
        assertFalse(cache.containsItem(uri));

        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        // True only once a second LOADED has arrived: with one, both indexes are equal.
        await(() -> broadcasts.lastIndexOf("LOADED") > broadcasts.indexOf("LOADED"));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(4200, item.progress);
        assertEquals("/cache/song.mp3", cache.getFilePath(uri));
    }
}
