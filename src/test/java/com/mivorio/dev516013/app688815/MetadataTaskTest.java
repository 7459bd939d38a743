/*
 * Exercises the background tasks that read stream status pages and audio tags, with Robolectric's
 * paused main looper. Status tasks fetch a page from a loopback HttpServer or an AudioStubServer
 * and report through a listener. That listener appends a text form of each callback to the shared
 * calls list, and the tag tasks add to the same list through the tags InfoCallback. Each test
 * compares the whole list at the end, so the order of the callbacks matters. finish blocks until
 * the background part is done, then idles the main looper, where the callbacks run.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
    /**
     * Holds one string per callback in arrival order. JUnit makes a new instance for each test
     * method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer()
    {
        // Stays null in tests that never call serve.
        if (server != null)
            server.stop(0);
    }

    /** Serves body with the given status and type under every path of a loopback server. */
    private String serve(final int status, final String type, final String body) throws Exception
    {
        // A second call replaces the earlier server, so only one port is held at a time.
        if (server != null)
            server.stop(0);
        // Port 0 lets the system pick a free port, which is read back into the returned URL. The
        // handler covers every path, so the /stream suffix only gives the URL its shape.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the byte count, not the character count, so a multibyte body
            // is sent whole.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private MetadataTask2 statusTask()
    {
        return new MetadataTask2(new MetadataTask2.ResultListener()
        {
            @Override
            public void onStatusReceived(ShoutcastStatus s)
            {
                // The empty status is compared by identity with ShoutcastStatus.empty(), so the
                // test expects that shared instance itself. Any other status is flattened to seven
                // comma-separated fields in page order, with the song title last.
                calls.add(s == ShoutcastStatus.empty() ? "empty" : s.currentListeners + "," + s.serverStatus + ","
                        + s.peakListeners + "," + s.maxListeners + "," + s.uniqueListeners + "," + s.bitrate + "," + s.getSongTitle());
            }

            @Override
            public void onFailure(String url, int code)
            {
                calls.add(code + " " + url);
            }
        });
    }

    /** Waits for the started task's background part and delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // The 20-second limit stops a hung network read from blocking the run. get also rethrows
        // any exception from the background part.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is posted to the paused main looper and runs only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null info is recorded as "null". A missing field of a non-null info prints as null inside
     * the slash-separated text.
     */
    private final InfoCallback tags = info -> calls.add(info == null ? "null"
            : info.title + "/" + info.artist + "/" + info.album + "/" + info.year);

    @Test
    public void parsesStatusPageOfTheStreamServer() throws Exception
    {
        AudioStubServer stub = new AudioStubServer();
        stub.start(0);
        String stream = "http://127.0.0.1:" + stub.getPort() + "/stream";
        try (InputStream listener = new URL(stream).openStream())
        {
            // once the stream's first bytes arrive, the server counts this listener
            new DataInputStream(listener).readFully(new byte[44]);
            // The status request runs while the listener connection is still open inside the try.
            finish(statusTask().execute(stream));
        }
        finally
        {
            stub.stop();
        }
        // the title comes last: commas stay in it, entities are decoded
        finish(statusTask().execute(serve(200, "text/html", "<html><body>0,0,3,10,2,128,Rock &amp; Roll, Live</body></html>")));
        assertEquals(Arrays.asList("1,1,1,32,1,64,Stand-in Radio - Test Tone", "0,0,3,10,2,128,Rock & Roll, Live"), calls);
    }

    @Test
    public void failuresReportCodeAndUrlThenEmptyStatus() throws Exception
    {
        // a text page that is no status page
        String url = serve(200, "text/html", "<html><body>Icecast status</body></html>");
        // The expected code is -1 because the page answers 200 but holds no comma-separated status
        // fields.
        finish(statusTask().execute(url));
        // a server that answers with the stream itself
        String audio = serve(200, "audio/mpeg", "ID3");
        finish(statusTask().execute(audio));
        // no status page at all
        String missing = serve(404, "text/html", "not found");
        finish(statusTask().execute(missing));
        finish(statusTask().execute("no url"));
        // nothing listens on the port
        int port;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago
        // and now has nobody listening.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/stream";
        finish(statusTask().execute(closed));
        // Each failure is expected to be followed by an empty status. The codes are -1 for a
        // readable page without status fields, -3 for an audio reply, a 404 and a malformed URL,
        // and -2 for a refused connection.
        assertEquals(Arrays.asList("-1 " + url, "empty", "-3 " + audio, "empty", "-3 " + missing, "empty",
                "-3 no url", "empty", "-2 " + closed, "empty"), calls);
    }

    @Test
    public void taskCancelledBeforeDeliveryCallsNothing() throws Exception
    {
        String url = serve(200, "text/html", "<html><body>3,1,7,100,5,128,Song</body></html>");
        List<Runnable> queued = new ArrayList<>();
        // Queued runnables take the executor's place, so the background part runs only when the
        // test calls it. That lets the cancel land between the read and the delivery.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        MetadataTask2 task = statusTask();
        task.execute(url);
        // the page is read, then the user cancels before the result reaches the main thread
        queued.get(0).run();
        task.cancel(true);
        // AsyncTask hands a cancelled task's result to onCancelled and not to onPostExecute, and
        // the list must stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), calls);
    }

    @Test
    public void readsTagsOfAnAsset() throws Exception
    {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileDescriptor tagged = assets.openFd("Audio211770/intro.wav");
        // The shadow retriever keys metadata by data source, so the source is built from the same
        // descriptor, offset and length that the task receives.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        finish(new AssetInfoTask(tags).execute(tagged));
        // an asset without tags
        finish(new AssetInfoTask(tags).execute(assets.openFd("Audio211770/chime.wav")));
        assertEquals(Arrays.asList("Intro/The Band/First/2019", "null"), calls);
    }

    @Test
    public void readsTagsOfARemoteOrLocalFile() throws Exception
    {
        String remote = "http://127.0.0.1:8080/files/one.mp3";
        // A remote URL is keyed with a null header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, null),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "One");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/two.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Two");
        // The registered exception makes the retriever fail for this path. The expected callback
        // is null, not a thrown error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        finish(new FileInfoTask(tags).execute(remote));
        finish(new FileInfoTask(tags).execute("file:///sdcard/Music/two.mp3"));
        finish(new FileInfoTask(tags).execute("/sdcard/Music/bad.mp3"));
        assertEquals(Arrays.asList("One/null/null/null", "null/Two/null/null", "null"), calls);
    }
}
