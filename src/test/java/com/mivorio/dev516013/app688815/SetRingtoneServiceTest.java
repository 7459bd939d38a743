/*
 * Checks that the ringtone-setting service stores a sound in MediaStore, makes it the default for
 * a ringtone, notification or alarm, and answers with a broadcast and a toast. setUp starts a
 * loopback HTTP server that serves one WAV body at /alarm.wav. It also registers a receiver that
 * records each answer's action with the common prefix removed. run starts the service through
 * Robolectric and waits for a new answer, idling the main looper meanwhile. setSound builds the
 * service intent, requires RINGTONE_SET, then checks the new default's MediaStore row and returns
 * the bytes read back from it.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra names and the broadcast actions; run strips it, so results hold
     * bare names such as "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.mivorio.dev516013.app688815.SetRingtoneService.";
    /**
     * Body served at /alarm.wav; the alarm case requires the stored sound to equal it byte for
     * byte.
     */
    private static final byte[] SONG = "RIFF a downloaded song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers in arrival order; run only reads entries added after it started, so earlier answers
     * in the same test are ignored.
     */
    private final List<String> results = new ArrayList<String>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which base then records; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alarm.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The declared length equals the body, so the response is sent with a fixed
            // Content-Length rather than chunked.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // also admits broadcasts that carry that category and still admits those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, e.g. P + "ERROR" becomes "ERROR".
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the service and returns the broadcast it answers with. */
    private String run(Intent intent) throws Exception {
        // Index that the service's answer will take in results.
        int before = results.size();
        // The answer may come from another thread, so it is polled for below rather than expected
        // when startCommand returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (results.size() == before) {
            if (System.currentTimeMillis() > end) {
                fail("no result");
            }
            // Sleeping gives background work time; idling then runs whatever was posted to the
            // main looper, such as broadcast delivery and toasts.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the first new answer counts; any later ones stay in results unread.
        return results.get(before);
    }

    /** Sets one sound and checks its MediaStore entry and the default; returns the bytes stored. */
    private byte[] setSound(AudioItem item, String folder, int type, String directory, String column) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        assertEquals("RINGTONE_SET", run(intent));

        // The default for the type must now point at the entry the service inserted.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // column is the flag for the type, e.g. IS_ALARM for TYPE_ALARM.
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, column};
        try (Cursor cursor = app.getContentResolver().query(set, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // RELATIVE_PATH carries a trailing slash, e.g. "Alarms/" for DIRECTORY_ALARMS.
            assertEquals(directory + "/", cursor.getString(0));
            assertEquals(item.title, cursor.getString(1));
            assertEquals(1, cursor.getInt(2));
        }
        try (InputStream in = app.getContentResolver().openInputStream(set)) {
            return readAll(in);
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; it leaves closing the stream to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void setsRingtoneFromAssetNotificationFromCacheAndAlarmFromDownload() throws Exception {
        // Takes the first file in the asset folder; an empty folder fails the test here with an
        // index error.
        String asset = app.getAssets().list("Audio211770")[0];
        byte[] ringtone = setSound(new AudioItem(asset, "Chime", "", AudioItem.TrackType.ASSET), "Audio211770",
                RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
        try (InputStream in = app.getAssets().open("Audio211770/" + asset)) {
            assertArrayEquals(readAll(in), ringtone);
        }
        assertEquals("Chime set as ringtone.", ShadowToast.getTextOfLatestToast());

        // Nothing listens on port 1: the file must come from the cache.
        String cachedUri = "http://127.0.0.1:1/cached.ogg";
        // Writes the file where the cache map places this URI, so the service can only succeed by
        // finding it there.
        File cached = new File(new AudioCacheMap().generateFilePath(cachedUri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "OggS cached".getBytes());
        // Remote items pass an empty folder; only assets name one.
        byte[] notification = setSound(new AudioItem(cachedUri, "Cached", "", AudioItem.TrackType.REMOTE_FILE), "",
                RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION);
        assertEquals("OggS cached", new String(notification));

        byte[] alarm = setSound(new AudioItem(base + "/alarm.wav", "Wake", "", AudioItem.TrackType.REMOTE_FILE), "",
                RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
        assertArrayEquals(SONG, alarm);
        assertEquals("Wake set as alarm.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingRemoteFileIsAnError() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // No context matches /none.mp3, so the server answers 404 and the service must report
        // ERROR.
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(base + "/none.mp3", "None", "", AudioItem.TrackType.REMOTE_FILE));
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        assertEquals("ERROR", run(intent));
        // The failed attempt must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set None as ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
