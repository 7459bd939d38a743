/*
 * Robolectric tests that drive AudioService through start-command intents and check the broadcasts
 * it sends, the playlist's index and state, audio focus and the foreground notification. Each test
 * registers fake media with ShadowMediaPlayer, so durations and preparation delays are fixed: the
 * intro asset lasts 3000 ms, the chime asset 2000 ms, and the remote file 4000 ms. Preparation and
 * completion run on the paused main looper, so tests move time forward with idle. broadcasts()
 * keeps a mark, so each call returns only the intents sent since the previous call.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The shadow player finds this media by this exact string, so it must match the URI the
     * playlist hands to the service.
     */
    static final String REMOTE = "http://localhost:8716/files/track1.wav";
    /**
     * Broadcast actions, extras and the playlist's className are all built from this package
     * prefix.
     */
    static final String PREFIX = "com.mivorio.dev516013.app688815.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Count of broadcast intents that broadcasts() has already returned.
     */
    private int mark;

    /** Media as the device would find it: two assets of the first screen and its remote file. */
    static void addMedia(Application app) throws IOException {
        // A file descriptor's name differs per open; an asset is known by its offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo takes a duration and a preparation delay, both in ms, so each asset prepares
        // after 100 ms.
        addAsset(app, "Audio211770/intro.wav", 3000);
        addAsset(app, "Audio211770/chime.wav", 2000);
        // The remote file prepares after 500 ms, which is why tests idle 500 before it plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(4000, 500));
    }

    /**
     * The asset is opened here only to read its start offset, so the key "asset@" plus that offset
     * matches what the transform above yields when the service opens the same asset.
     */
    private static void addAsset(Application app, String path, int duration) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    /** Two assets of the first screen and a remote file, played in order with no repeat. */
    static Playlist threeTracks() throws JSONException {
        // The lenient org.json parser accepts the unquoted keys and values; the items end up at
        // indexes 0 (Intro), 1 (Chime) and 2 (the remote file).
        return Playlist.fromJson(new JSONObject("{id: 'Audio211770/test', assetFolder: 'Audio211770', className: '" + PREFIX + "Audio211770',"
                + " expandMode: AUTOMATIC, shuffleMode: SEQUENTIAL, repeatMode: OFF, items: ["
                + "{uri: 'intro.wav', title: Intro, type: ASSET}, {uri: 'chime.wav', title: Chime, type: ASSET},"
                + "{uri: '" + REMOTE + "', title: 'Remote Track One', type: REMOTE_FILE}]}"));
    }

    /**
     * Runs every main-looper task due within the given time, such as prepared, seek and completion
     * callbacks.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        // Media info is registered again before each test builds its service.
        addMedia(app);
        playlist = threeTracks();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        // Every track starts at zero unless a test changes these two settings.
        service.startPosition = 0;
        service.setRestorePosition(false);
    }

    /**
     * An index of -1 leaves out the TRACK_INDEX extra, so the service chooses the track itself.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The broadcasts since the last call, as "ACTION[:extra]" strings. */
    private List<String> broadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> out = new ArrayList<>();
        for (Intent i : all.subList(mark, all.size())) {
            String name = i.getAction().substring((PREFIX + "broadcast.").length());
            if (name.equals("STATE_CHANGED")) name += ":" + i.getStringExtra(PREFIX + "extra.STATE");
            if (name.equals("POSITION_CHANGED")) name += ":" + i.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
            if (name.equals("NOW_PLAYING_TEXT_CHANGED")) name += ":" + i.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
            if (name.equals("ERROR")) name += ":" + i.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            out.add(name);
        }
        mark = all.size();
        return out;
    }

    /**
     * Waiting 500 ms covers both the 100 ms asset delay and the 500 ms remote delay; the
     * broadcasts sent so far are then consumed.
     */
    private void playAndPrepare(int index) {
        send(service.getPlayAction(), index);
        idle(500);
        broadcasts();
    }

    @Test
    public void playPreparesTheAssetThenPlaysInTheForegroundWithFocus() {
        // The three broadcasts arrive within startCommand itself, before preparation finishes.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Chime"), broadcasts());
        // With mark at 0, index 0 is the first broadcast of the test, the Preparing state.
        Intent state = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(0, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1));
        assertEquals("Chime", ((AudioItem) state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).title);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(AudioService.PlaybackState.Preparing, playlist.playerState);

        // Exactly the 100 ms preparation delay of an asset.
        idle(100);
        assertEquals(List.of("STATE_CHANGED:Playing"), broadcasts());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertSame(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(2000, service.getDuration());
        assertFalse(service.isStreaming());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(AudioManager.class));
        assertSame(service.audioFocusHelper, audio.getLastAudioFocusRequest().listener);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.contentIntent);
    }

    @Test
    public void pauseThenPlayResumesWhereItWasAndStopEndsTheService() {
        playAndPrepare(0);
        // After one second of play, a play request for the track already playing sends nothing and
        // leaves the position unchanged.
        idle(1000);
        // the track already playing goes on where it is
        int playing = service.getCurrentPosition();
        send(service.getPlayAction(), 0);
        assertEquals(List.of(), broadcasts());
        assertEquals(playing, service.getCurrentPosition());
        send(service.getPauseAction(), -1);
        assertEquals(List.of("STATE_CHANGED:Paused"), broadcasts());
        assertTrue(shadowOf(service).isForegroundStopped());
        int position = service.getCurrentPosition();
        // At least the 1000 ms that were idled.
        assertTrue(position >= 1000);

        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Playing"), broadcasts());
        assertEquals(position, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED:Stopped"), broadcasts());
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertSame(service.audioFocusHelper, shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void withRestorePositionATrackStartsWhereItWasLeft() {
        service.setRestorePosition(true);
        playAndPrepare(0);
        idle(1000);
        send(service.getPauseAction(), -1);
        int left = service.getCurrentPosition();
        // Next and then previous return to track 0, which resumes at the saved position rather
        // than at startPosition.
        send(service.getNextAction(), -1);
        idle(100);
        send(service.getPreviousAction(), -1);
        idle(100);
        assertEquals(left, service.getCurrentPosition());
        // without it, startPosition
        service.setRestorePosition(false);
        // With restore off, each newly started track begins at this offset instead.
        service.startPosition = 500;
        send(service.getNextAction(), -1);
        idle(100);
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void losingTheAudioFocusPauses() {
        playAndPrepare(0);
        // A duckable loss keeps playback going and only changes the focus state; a full loss
        // pauses it.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        assertSame(AudioService.FocusState.NoFocusCanDuck, service.focusState);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(List.of("STATE_CHANGED:Paused"), broadcasts());
        // playing again asks for the focus again
        send(service.getPlayAction(), -1);
        assertSame(AudioService.FocusState.Focused, service.focusState);
        assertTrue(service.isPlaying());
    }

    @Test
    public void remoteFileStreamsAndSeekAndRewindBroadcastThePosition() {
        playAndPrepare(2);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Remote Track One", service.getNowPlayingText());
        service.seekTo(2500);
        // A zero-length idle is enough to run the pending seek callback that sends
        // POSITION_CHANGED.
        idle(0);
        assertEquals(List.of("POSITION_CHANGED:2500"), broadcasts());
        assertEquals(2500, service.getCurrentPosition());
        send(service.getRewindAction(), -1);
        idle(0);
        assertEquals(List.of("POSITION_CHANGED:0"), broadcasts());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndSkipMoveThroughThePlaylist() {
        playAndPrepare(0);
        send(service.getNextAction(), -1);
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Chime"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Intro", service.getCurrentItem().title);
        // Previous from the first track wraps to the last.
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        // a manual skip wraps from the last track even without repeat
        send(service.getSkipAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        idle(100);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // OFF: the next track, and after the last one playback stops
        playAndPrepare(1);
        // Chime's 2000 ms run out, so it completes and the remote track begins preparing.
        idle(2000);
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Remote Track One"), broadcasts());
        assertEquals(2, playlist.getCurrentIndex());
        // A 500 ms preparation plus a 4000 ms track: the remote file plays, completes, and
        // playback stops because it is the last track and repeat is off.
        idle(500 + 4000);
        assertEquals(List.of("STATE_CHANGED:Playing", "STATE_CHANGED:Stopped"), broadcasts());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: after the last track the first one
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The remote track is prepared after 500 ms and completes after 4000 more, then wraps to
        // index 0, whose Preparing is the first broadcast.
        playAndPrepare(2);
        idle(4000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("STATE_CHANGED:Preparing", broadcasts().get(0));

        // ONE_TRACK: the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The intro takes 100 ms to prepare and then lasts 3000 ms; on completion ONE_TRACK
        // prepares the same track again.
        idle(100 + 3000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("STATE_CHANGED:Playing", "STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Intro"), broadcasts());
    }

    @Test
    public void aSourceThatCannotBeOpenedBroadcastsAnError() {
        // Opening this source now throws, so the service broadcasts only an error naming the track
        // title and sends no Preparing state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        send(service.getPlayAction(), 2);
        assertEquals(List.of("ERROR:Unable to play Remote Track One"), broadcasts());
        assertTrue(service.isStopped());
    }

    @Test
    public void playUrlAndTheConditionalPauseAndPlay() {
        String url = "http://localhost:8716/files/other.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        // With nothing playing or paused, both conditional actions send nothing.
        send(AudioService.ACTION_PLAY_IF_PAUSED, 0);
        send(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertEquals(List.of(), broadcasts());

        // A URI outside the playlist is played, and its now-playing text is the URI itself; the
        // 100 ms idle matches its preparation delay.
        controller.withIntent(new Intent(AudioService.ACTION_URL).putExtra(PREFIX + "extra.FROM_URI", url)).startCommand(0, 1);
        idle(100);
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:" + url, "STATE_CHANGED:Playing"), broadcasts());
        send(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertEquals(List.of("STATE_CHANGED:Paused"), broadcasts());
        // a pause around an ad keeps the service in the foreground
        assertFalse(shadowOf(service).isForegroundStopped());
        send(AudioService.ACTION_PLAY_IF_PAUSED, -1);
        assertTrue(service.isPlaying());
    }
}
