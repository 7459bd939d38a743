/*
 * Drives each of the four playlist manager IntentServices through LOAD, EXPAND, SAVE and CANCEL.
 * It checks the STATUS each manager writes to its own shared preferences and the broadcasts it
 * sends. Intents are named from the manager's class name and passed straight to onHandleIntent by
 * reflection. The current playlist is set and read through the managers' private static methods.
 * One AudioStubServer on its default port serves the feed that EXPAND fetches in every test, and
 * the seen counter makes each assertBroadcasts call check only the broadcasts sent since the one
 * before.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.List;

/** LOAD, EXPAND, SAVE and CANCEL of each of the four PlaylistManagers: statuses and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All managers share this prefix for extra names, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String E = "com.mivorio.dev516013.app688815.PlaylistManager.extra.";
    /**
     * Every test loops over these four classes, which handle casts to IntentService.
     */
    private static final Class<?>[] MANAGERS = {Audio211770_PlaylistManager.class, Audio211772_PlaylistManager.class,
            Audio211774_PlaylistManager.class, Audio211777_PlaylistManager.class};
    private static AudioStubServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private int seen;

    @BeforeClass
    public static void startServer() throws Exception {
        // The playlists' URLs name the stand-in's default port; wait while another run holds it.
        for (int attempt = 0; ; attempt++) {
            try {
                server = new AudioStubServer();
                // A BindException means the port is taken. Up to 121 attempts are made, one second
                // apart, before the exception is passed on.
                server.start(AudioStubServer.DEFAULT_PORT);
                return;
            }
            catch (BindException e) {
                if (attempt == 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String prefix(Class<?> manager) {
        // Example: Audio211770_PlaylistManager gives
        // com.mivorio.dev516013.app688815.Audio211770.PlaylistManager. The same prefix names the
        // actions, the broadcasts and the preferences file.
        return "com.mivorio.dev516013.app688815." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager";
    }

    private static Intent action(Class<?> manager, String action, String filename) {
        return new Intent(prefix(manager) + ".action." + action).putExtra(E + "FILENAME", filename);
    }

    @SuppressWarnings("unchecked")
    private IntentService handle(Class<?> manager, Intent... intents) throws Exception {
        // create() runs onCreate only, so no intent goes through the service's start path unless
        // it is sent there below.
        IntentService service = Robolectric.buildService((Class<IntentService>) manager).create().get();
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (Intent intent : intents) {
            // Only CANCEL is also passed to onStartCommand, with start id 1, before
            // onHandleIntent. The cancel test expects the intents after it to report a cancelled
            // status.
            if (intent.getAction().endsWith(".CANCEL")) service.onStartCommand(intent, 0, 1);
            onHandleIntent.invoke(service, intent);
        }
        return service;
    }

    private static Object call(Class<?> manager, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = manager.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // A null receiver works because the target methods are static.
        return method.invoke(null, args);
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) throws Exception {
        call(manager, "setCurrentPlaylist", new Class<?>[]{Playlist.class}, playlist);
    }

    private static Playlist current(Class<?> manager) throws Exception {
        return (Playlist) call(manager, "getCurrentPlaylist", new Class<?>[0]);
    }

    private PlaylistStatus status(Class<?> manager) {
        // A missing STATUS key reads as UNKNOWN, which has to be a PlaylistStatus constant or
        // valueOf throws.
        return PlaylistStatus.valueOf(app.getSharedPreferences(prefix(manager), Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }

    /** Checks the broadcasts sent since the last call: name, STATUS extra (or null) and one more extra. */
    private void assertBroadcasts(Class<?> manager, String[]... expected) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Counts only the broadcasts newer than seen. seen moves forward by one for each checked
        // intent, so the next call starts where this one stopped.
        assertEquals(expected.length, sent.size() - seen);
        for (String[] want : expected) {
            Intent intent = sent.get(seen++);
            assertEquals(prefix(manager) + ".broadcast." + want[0], intent.getAction());
            assertEquals(want[1], intent.getStringExtra(E + "STATUS"));
            // Each want holds the action suffix, the expected STATUS, an extra name and that
            // extra's expected value. A null expectation asserts that the extra is absent.
            assertEquals(want[3], intent.getStringExtra(E + want[2]));
        }
    }

    private Playlist manifest(Class<?> manager) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id has the form Audio211770/playlist, and className ties the playlist to its
        // manager.
        builder.id = manager.getSimpleName().replace("_PlaylistManager", "") + "/playlist";
        builder.className = manager.getName();
        return builder.build();
    }

    /**
     * Rewrites only the timestamp field of a saved playlist, so a later load sees a file of the
     * given age.
     */
    private void stamp(String filename, long timestamp) throws Exception {
        byte[] bytes;
        try (FileInputStream in = app.openFileInput(filename)) {
            bytes = new byte[in.available()];
            in.read(bytes);
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8")).put("timestamp", timestamp);
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws Exception {
        for (Class<?> manager : MANAGERS) {
            String file = manager.getSimpleName() + ".json";
            Playlist saved = manifest(manager);
            new Playlist.PlaylistLoader(saved).save(app, file);
            // The current playlist is cleared first, which shows that the LOAD itself sets it.
            setCurrent(manager, null);

            handle(manager, action(manager, "LOAD", file));
            assertEquals(PlaylistStatus.FRESH, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_LOADED", null, "FILENAME", file});
            assertEquals(saved.id, current(manager).id);

            // Ages the file by two days, 2 × 86,400,000 ms. With no MAX_AGE extra this is expected
            // to be STALE, so the default limit must be shorter than that.
            stamp(file, System.currentTimeMillis() - 2 * 86400000L);
            handle(manager, action(manager, "LOAD", file));
            assertEquals(PlaylistStatus.STALE, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_NOT_LOADED", "STALE", "FILENAME", file});
            // a max age of 0 accepts any age
            handle(manager, action(manager, "LOAD", file).putExtra(E + "MAX_AGE_MILLISECS", 0L));
            assertEquals(PlaylistStatus.FRESH, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_LOADED", null, "FILENAME", file});

            // A file that does not exist gives NOT_FOUND, a different status from the unparsable
            // content below.
            handle(manager, action(manager, "LOAD", "missing.json"));
            assertEquals(PlaylistStatus.NOT_FOUND, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_NOT_LOADED", "NOT_FOUND", "FILENAME", "missing.json"});

            // a file that is no playlist fails without an exception
            try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
                out.write("no playlist".getBytes("UTF-8"));
            }
            handle(manager, action(manager, "LOAD", "broken.json"));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_NOT_LOADED", "ERROR_LOADING", "FILENAME", "broken.json"});

            // An empty filename sends an ERROR broadcast instead of PLAYLIST_NOT_LOADED, though
            // the status is the same ERROR_LOADING.
            handle(manager, action(manager, "LOAD", ""));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
            assertBroadcasts(manager, new String[]{"ERROR", "ERROR_LOADING", "FILENAME", ""});
        }
    }

    @Test
    public void expandFetchesTheFeedAndCanSaveTheResult() throws Exception {
        for (Class<?> manager : MANAGERS) {
            String file = manager.getSimpleName() + ".json";
            Playlist manifest = manifest(manager);
            // Every manager expands the same Audio211777 arrays, so the expected size and items
            // are the same in each pass.
            Intent expand = action(manager, "EXPAND", file)
                    .putExtra(E + "FILES_RES_ID", R.array.Audio211777_track_files)
                    .putExtra(E + "TITLES_RES_ID", R.array.Audio211777_track_titles)
                    .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio211777_track_descriptions)
                    .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio211777_track_types);
            // EXPAND works on the current playlist, which is set to the unexpanded manifest.
            setCurrent(manager, manifest);
            handle(manager, expand);
            assertEquals(PlaylistStatus.EXPANDED, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_EXPANDED", null, "PLAYLIST_ID", manifest.id});
            Playlist expanded = current(manager);
            // Four array entries become five tracks. The feed at index 0 turns into two episodes,
            // which moves the live stream from index 2 to index 3.
            assertEquals(5, expanded.size());
            assertEquals("http://localhost:8716/files/episode1.wav", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(3).type.isLiveStream());
            assertEquals(manager.getName(), expanded.className);

            // The manifest is set again because the previous step replaced the current playlist
            // with the expanded one.
            setCurrent(manager, manifest);
            // Copies the expand intent and adds the flag, so one handle call is expected to send
            // two broadcasts: expanded, then saved.
            handle(manager, new Intent(expand).putExtra(E + "SAVE_AFTER_EXPANDING", true));
            assertEquals(PlaylistStatus.SAVED, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_EXPANDED", null, "PLAYLIST_ID", manifest.id},
                    new String[]{"PLAYLIST_SAVED", null, "FILENAME", file});
            // A fresh loader reads the file back, which shows that the saved copy is the expanded
            // five-track playlist and not the manifest.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, file);
            assertEquals(5, loader.getPlaylist(app).size());

            setCurrent(manager, null);
            handle(manager, expand);
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(manager));
            // With no current playlist, the PLAYLIST_ID extra is expected to be absent.
            assertBroadcasts(manager, new String[]{"ERROR", "ERROR_EXPANDING", "PLAYLIST_ID", null});
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Class<?> manager : MANAGERS) {
            String file = manager.getSimpleName() + ".json";
            setCurrent(manager, manifest(manager));
            handle(manager, action(manager, "SAVE", file));
            assertEquals(PlaylistStatus.SAVED, status(manager));
            assertBroadcasts(manager, new String[]{"PLAYLIST_SAVED", null, "FILENAME", file});
            // A nonempty file shows that SAVE wrote something to internal storage under the given
            // name.
            assertTrue(app.getFileStreamPath(file).length() > 0);

            setCurrent(manager, null);
            handle(manager, action(manager, "SAVE", file));
            // Saving with no current playlist ends in ERROR_SAVING together with an ERROR
            // broadcast.
            assertEquals(PlaylistStatus.ERROR_SAVING, status(manager));
            assertBroadcasts(manager, new String[]{"ERROR", "ERROR_SAVING", "FILENAME", file});
        }
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        for (Class<?> manager : MANAGERS) {
            String file = manager.getSimpleName() + ".json";
            Playlist manifest = manifest(manager);
            new Playlist.PlaylistLoader(manifest).save(app, file);
            setCurrent(manager, manifest);
            // CANCEL carries a null filename and comes first. The LOAD and EXPAND after it each
            // report a cancelled status instead of running.
            handle(manager, action(manager, "CANCEL", null), action(manager, "LOAD", file),
                    action(manager, "EXPAND", file).putExtra(E + "FILES_RES_ID", R.array.Audio211777_track_files));
            // Only two broadcasts are expected for three intents, so CANCEL itself sends none.
            assertBroadcasts(manager, new String[]{"ERROR", "CANCELLED_LOADING", "FILENAME", file},
                    new String[]{"ERROR", "CANCELLED_EXPANDING", "PLAYLIST_ID", manifest.id});
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));
            // The current playlist still equals the manifest, so neither the load nor the
            // expansion replaced it.
            assertEquals(manifest, current(manager));
        }
    }
}
