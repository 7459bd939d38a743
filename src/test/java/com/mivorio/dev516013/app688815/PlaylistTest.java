/*
 * Tests the Playlist model and its helpers. These are the builder that reads a screen's four
 * parallel resource arrays, navigation under the shuffle and repeat modes, and comparisons of
 * playlists and AudioItems. They also cover parceling and type parsing, saving and loading JSON
 * through PlaylistLoader, and feed expansion through PlaylistExpander against a local
 * AudioStubServer. The screen helper finds each array by the pattern name_track_kind, so any
 * screen prefix that has those four arrays can be built. getCurrentIndex stays a display index
 * into the unshuffled items while shuffle changes only the play order.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist screen(String name, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = name + "/playlist";
        // The ids follow the order of kinds, so addTracks receives files, titles, descriptions and
        // types in that order. getIdentifier returns 0 for a missing array.
        int[] res = new int[4];
        String[] kinds = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) res[i] = context.getResources().getIdentifier(name + "_track_" + kinds[i], "array", context.getPackageName());
        builder.addTracks(context, res[0], res[1], res[2], res[3]);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        // className is set to the screen name, which the loader test later reads back.
        builder.className = name;
        return builder.build();
    }

    @Test
    public void builderReadsTheScreensParallelArrays() {
        Playlist playlist = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio211777_track_files,
                R.array.Audio211777_track_titles, R.array.Audio211777_track_descriptions, R.array.Audio211777_track_types).build();
        // Four entries cover each kind checked below: a feed at 0, a downloadable remote file at
        // 1, a live stream at 2 and an asset at 3.
        assertEquals(4, playlist.size());
        assertEquals("Remote Track One", playlist.getItem(1).title);
        assertEquals("A live stream from the server.", playlist.getItem(2).description);
        assertTrue(playlist.getItem(0).type.isExpandable());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertTrue(playlist.getItem(3).isAsset());
        // A new playlist has no current track (-1) and a stopped player, and getItem past the end
        // returns null instead of throwing.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertNull(playlist.getItem(4));
    }

    @Test
    public void isExpandableWhenAnyEntryIsAFeed() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio211777_track_types, R.array.Audio211777_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio211774_track_types, R.array.Audio211774_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio211770_track_types, R.array.Audio211770_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio211772_track_types, R.array.Audio211772_track_files));
        // unequal lengths, or a missing array
        assertFalse(Playlist.isExpandable(context, R.array.Audio211774_track_types, R.array.Audio211777_track_files));
        // Resource id 0 is never a valid id, so it stands in the test for a missing array.
        assertFalse(Playlist.isExpandable(context, 0, R.array.Audio211777_track_files));
    }

    @Test
    public void shuffleKeepsDisplayIndexesAndPlaysEachTrackOnce() {
        Playlist playlist = screen("Audio211777", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        AudioItem[] shown = new AudioItem[playlist.size()];
        for (int i = 0; i < shown.length; i++) shown[i] = playlist.getItem(i);
        // Index 2 is set before shuffling so that track 2 starts the shuffled order, as the repeat
        // check below confirms.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        int last = -1;
        for (int k = 0; k < shown.length; k++) {
            // Each step checks that getItem still returns the same objects at the same display
            // positions.
            for (int i = 0; i < shown.length; i++) assertSame(shown[i], playlist.getItem(i));
            last = playlist.getCurrentIndex();
            played.add(last);
            // next returns true for the first three steps and false on the fourth, because OFF
            // stops after the last shuffled track. Four distinct indexes show that each track
            // played once.
            assertEquals(k < shown.length - 1, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        }
        assertEquals(4, played.size());
        // the repeat wraps back to the shuffled start, the current track of the shuffle
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // previous from the wrapped start goes back to the last track of the shuffle, recorded as
        // last.
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
        Playlist sequential = screen("Audio211777", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // hasSameOrder is false for null and true for two sequential builds of the same screen.
        assertFalse(sequential.hasSameOrder(null));
        assertTrue(sequential.hasSameOrder(screen("Audio211777", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = screen("Audio211770", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        int last = playlist.size() - 1;
        // From the initial -1, a MANUAL next moves to 0. previous at 0 wraps to the last index
        // even with repeat OFF.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(last - 1, playlist.getCurrentIndex());
        // Index 7 is expected to be rejected, which leaves the current index at last - 1.
        playlist.setCurrentIndex(7);
        assertEquals(last - 1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(last);
        // With repeat OFF, an AUTOMATIC advance at the end stays put and returns false, while a
        // MANUAL one wraps to 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on an AUTOMATIC advance only. MANUAL still moves on,
        // here from 0 to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(last);
        // ALL_TRACKS wraps an automatic advance from last back to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void samePlaylistAndSameItemComparisons() {
        Playlist a = screen("Audio211770", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist b = screen("Audio211770", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Shuffle mode does not affect sameness between two playlists built from the same screen.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        assertFalse(a.isSamePlaylist(screen("Audio211772", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        AudioItem remote = a.getItem(2);
        // An item taken from a is found at the same display index in b, which was built separately
        // and is shuffled.
        assertEquals(2, b.indexOf(remote));
        assertEquals(2, b.indexOfUri("http://localhost:8716/files/track1.wav"));
        assertEquals(-1, b.indexOf(AudioItem.empty()));
        assertFalse(remote.isSameAs(null));
        // Two nulls count as the same, while a null and an item do not.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, remote));
        assertEquals(remote.uri, a.uriAt(2));
    }

    @Test
    public void audioItemParcelsAndParsesEveryTypeToken() {
        // parse takes a type token and a uri, and here the uri is null.
        AudioItem item = new AudioItem("http://localhost:8716/stream", "Radio", "Live", AudioItem.TrackType.parse("stream", null));
        item.year = "2026";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it has to be rewound to 0 before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals("2026", copy.year);
        assertTrue(copy.type.isLiveStream());
        assertTrue(copy.isRemote());
        // Example: rss maps to FEED, an unknown token with an https uri maps to REMOTE_FILE, and
        // no token with a bare file name maps to ASSET.
        assertEquals(AudioItem.TrackType.FEED, AudioItem.TrackType.parse("rss", "http://x/feed"));
        assertEquals(AudioItem.TrackType.REMOTE_FILE, AudioItem.TrackType.parse("strange", "https://x/a.mp3"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse(null, "a.wav"));
    }

    @Test
    public void loaderRoundTripsThePlaylistAsJsonWithItsTimestamp() throws Exception {
        Playlist playlist = screen("Audio211777", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        playlist.title = "Title";
        playlist.artwork = "http://localhost:8716/art.png";
        playlist.getItem(1).artist = "Artist";
        // Index 1 is set before shuffling, so the saved shuffle order starts there.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // before is taken just ahead of the save, so the stored timestamp must fall between it and
        // the time after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist copy = loader.getPlaylist(context);
        assertEquals("Audio211777/playlist", copy.id);
        // The expected assetFolder is the part of the id before the slash.
        assertEquals("Audio211777", copy.assetFolder);
        assertEquals("Audio211777", copy.className);
        assertEquals("Title", copy.title);
        assertEquals(playlist.artwork, copy.artwork);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals("Artist", copy.getItem(1).artist);
        int[] order = new int[4];
        int[] copyOrder = new int[4];
        // Stepping both playlists four times compares the saved shuffle order with the restored
        // one.
        for (int k = 0; k < 4; k++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            copy.next(Playlist.AdvanceReason.MANUAL);
            order[k] = playlist.getCurrentIndex();
            copyOrder[k] = copy.getCurrentIndex();
        }
        assertArrayEquals(order, copyOrder);
        for (int i = 0; i < 4; i++) assertEquals(playlist.getItem(i).type, copy.getItem(i).type);

        try {
            // A missing file makes load throw FileNotFoundException, while the truncated file
            // below only sets isFailed.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1,".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void expanderTurnsAFeedsItemsIntoRemoteTracks() throws Exception {
        AudioStubServer server = new AudioStubServer();
        server.start(0);
        try {
            String base = "http://localhost:" + server.getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio211774/playlist", "Podcast");
            expander.artist = "Artist";
            // The feed is expected to give two episodes, followed by the asset entry, for three
            // tracks in all.
            Playlist playlist = expander.expand(new String[]{base + "/feed.xml", "theme.wav"}, new String[]{"Feed", "Theme"},
                    new String[]{"", "Tone"}, new String[]{"podcast", "asset"}).build();
            assertEquals(3, playlist.size());
            assertEquals("Episode 1: Hello", playlist.getItem(0).title);
            assertEquals("A 523 Hz tone", playlist.getItem(0).description);
            // Feed episodes become REMOTE_FILE tracks whose uri points at the server's port.
            assertEquals(base + "/files/episode2.wav", playlist.getItem(1).uri);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, playlist.getItem(1).type);
            assertEquals("Theme", playlist.getItem(2).title);
            assertEquals("Artist", playlist.artist);
            assertEquals("Audio211774", playlist.assetFolder);

            // a feed that fails is left out; with nothing left the result is null
            playlist = new Playlist.PlaylistExpander("id", "t").expand(new String[]{base + "/none.xml", "theme.wav"},
                    new String[]{"", ""}, new String[]{"", ""}, new String[]{"podcast", "asset"}).build();
            assertEquals(1, playlist.size());
            // When the only entry is a failing feed, build returns null.
            assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[]{base + "/none.xml"},
                    new String[]{""}, new String[]{""}, new String[]{"podcast"}).build());

            expander = new Playlist.PlaylistExpander("id", "t");
            // Cancelling before expand makes it produce nothing even for a plain asset entry, and
            // the cancelled flag stays set.
            expander.cancel();
            assertNull(expander.expand(new String[]{"theme.wav"}, new String[]{""}, new String[]{""}, new String[]{"asset"}).build());
            assertTrue(expander.isCancelled());
        }
        finally {
            server.stop();
        }
    }
}
