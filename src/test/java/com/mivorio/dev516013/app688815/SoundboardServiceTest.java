/*
 * Drives the soundboard service with its intent actions and checks its playback state, broadcasts
 * and foreground notification. Media and a three-track playlist come from AudioServiceTest's
 * helpers, and idle advances playback time. setUp creates the service through a controller and
 * gives it the playlist before any intent arrives. send builds an action intent with an optional
 * track index and delivers it through startCommand. One test walks through the actions in turn.
 * The other checks that PLAY on the playing track restarts it in the same player.
 */
package com.mivorio.dev516013.app688815;

import static com.mivorio.dev516013.app688815.AudioService.PlaybackState.Paused;
import static com.mivorio.dev516013.app688815.AudioService.PlaybackState.Playing;
import static com.mivorio.dev516013.app688815.AudioService.PlaybackState.Preparing;
import static com.mivorio.dev516013.app688815.AudioService.PlaybackState.Stopped;
import static com.mivorio.dev516013.app688815.AudioServiceTest.PREFIX;
import static com.mivorio.dev516013.app688815.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Action names are appended to this, e.g. ACTION + "PLAY".
     */
    private static final String ACTION = PREFIX + "soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.addMedia(app);
        playlist = AudioServiceTest.threeTracks();
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        // Set before any intent, since PLAY's track index refers to this playlist.
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action);
        // A negative index sends no TRACK_INDEX extra, for actions that act on the current track.
        if (index >= 0) intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        // withIntent replaces the controller's intent, so each call delivers only the new action.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void theEightActionsDriveTheSounds() {
        // The binder must lead back to this very service instance.
        assertSame(service, ((ServiceBinder) service.onBind(new Intent())).serviceReference.get());
        send("PLAY", 0);
        // PLAY first prepares; only after idling does the state reach Playing.
        assertSame(Preparing, service.getPlaybackState());
        idle(100);
        assertSame(Playing, service.getPlaybackState());
        // The first broadcast sent must carry PLAYER_TYPE 1.
        Intent state = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(1, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1));
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The text is the track's title followed by its state, e.g. "Intro (playing)".
        assertEquals("Intro (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        send("PAUSE", -1);
        assertSame(Paused, service.getPlaybackState());
        send("PLAY_IF_PAUSED", -1);
        assertSame(Playing, service.getPlaybackState());
        send("PAUSE_IF_PLAYING", -1);
        assertSame(Paused, service.getPlaybackState());
        send("SKIP", -1);
        idle(100);
        assertSame(Playing, service.getPlaybackState());
        // SKIP moved the playlist from index 0 to 1.
        assertEquals(1, playlist.getCurrentIndex());
        // Plays on for a second, so the zero check after REWIND shows an actual rewind.
        idle(1000);
        send("REWIND", -1);
        idle(0);
        assertEquals(0, service.getCurrentPosition());

        // URL plays the address in FROM_URI, which then shows as the now-playing text and counts
        // as streaming.
        controller.withIntent(new Intent(ACTION + "URL").putExtra(PREFIX + "extra.FROM_URI", AudioServiceTest.REMOTE)).startCommand(0, 1);
        idle(500);
        assertEquals(AudioServiceTest.REMOTE, service.getNowPlayingText());
        assertTrue(service.isStreaming() && service.isPlaying());
        send("STOP", -1);
        assertSame(Stopped, service.getPlaybackState());
        // STOP also has the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playWhilePlayingStartsTheSoundOverFromZero() {
        send("PLAY", 0);
        // 1.5 s of playback brings the position past 1000 ms.
        idle(1500);
        assertTrue(service.getCurrentPosition() >= 1000);
        // Broadcast count before the second PLAY; a new preparation would add to it.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();

        send("PLAY", 0);
        idle(0);
        assertEquals(0, service.getCurrentPosition());
        assertSame(Playing, service.getPlaybackState());
        // the sound goes on in the same player: no new preparation
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }
}
