/*
 * Robolectric tests drive the Audio211770 screen and check both its views and the shared playback
 * service. The screen is a fixed list whose rows are two bundled tones, a remote file and a live
 * stream. Each test registers the media in media(), opens the screen through open(), then acts
 * through the rig's click, menu and context-menu helpers. Restarts are simulated by pausing,
 * stopping and destroying the controller and opening again; this leaves the service and its
 * settings in place. AsyncTasks are queued with overrideExecutor so a test can see the progress
 * dialog before it runs the task by hand.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs on the JVM under Robolectric's shadows of the Android framework; screen, service,
 * controller, app and tasks come from AudioScreenRig.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio211770Test extends AudioScreenRig<Audio211770>
{
    /**
     * Serves both as the remote row's playlist URI and as the retriever data-source key for its
     * tags, so the two must match; it also ends the text shared for that row.
     */
    static final String REMOTE = "http://localhost:8716/files/track1.wav";

    @Before
    public void media() throws IOException
    {
        // Durations are in milliseconds: the 3000 ms intro shows as "0:03" and sets the seek bar
        // max to 3000, and the 2000 ms chime shows as "0:02".
        asset("Audio211770/intro.wav", 3000);
        asset("Audio211770/chime.wav", 2000);
        remote(REMOTE, 4000);
    }

    private void open()
    {
        open(0, Audio211770.class);
    }

    @Test
    public void opensWithItsTitleAndPlaysTheFirstTrack()
    {
        open();
        // The screen starts with Intro playing, and its total time "0:03" is TimeFormat of 3000
        // ms.
        assertOpensPlayingFirstTrack("Audio 1", 4, 2, "Remote Track One", "A tone downloaded from the server.", "Intro", "0:03");
        // a fixed list has no refresh
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void controlsDriveTheServiceAndTheLabelsFollow()
    {
        open();
        // Pausing swaps the buttons and makes the current time blink: after 500 ms of main-looper
        // time its visibility must have flipped.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View current = screen.findViewById(R.id.time_current);
        int before = current.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != current.getVisibility());

        // Playing again stops the blink and leaves the time visible.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, current.getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // A user seek to 2100 ms must reach the service within 100 ms and read "0:02", since
        // TimeFormat drops the 100 ms remainder.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2100, service.getCurrentPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));

        // Next and prev step through the list in order.
        click(R.id.next);
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        click(R.id.prev);
        assertEquals("Intro", service.getCurrentItem().title);

        // Stop from the options menu resets the shown time to "0:00".
        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        open();
        // Row 2 is the remote file.
        assertTappedRowPlays(2);
        assertEquals("Remote Track One", service.getCurrentItem().title);
    }

    @Test
    public void reopeningLeavesTheTrackPlayingOrPausedOnThisList()
    {
        open();
        assertTappedRowPlays(2);
        // Destroying the screen leaves the service running; reopening the same list keeps the
        // track and its playing or paused state instead of restarting the first track.
        controller.pause().stop().destroy();
        open();
        assertTrue(service.isPlaying());
        assertEquals("Remote Track One", service.getCurrentItem().title);
        click(R.id.pause);
        controller.pause().stop().destroy();
        open();
        assertTrue(service.isPaused());
        assertEquals("Remote Track One", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart()
    {
        open();
        // Each indicator button toasts the new mode; here repeat goes from off to one track, and
        // at the end from all tracks to off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu items set the modes directly, replacing what the buttons chose.
        menuItem(R.id.repeat_mode_all);
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        controller.pause().stop().destroy();
        open();
        // The menu is rebuilt and the looper idled so the check marks show the state restored in
        // the service.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void sharesTheTrackPlayingOrTheOneChosen()
    {
        open();
        // The first text is expected for Intro, which is playing; the second is for row 2 chosen
        // from the context menu, and for the remote file it ends with its URI.
        assertSharesPlayingAndChosen("Listening to Intro", 2, "Listening to Remote Track One " + REMOTE);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        assertGoToCurrentTrackSaysThereIsNone();
    }

    @Test
    public void trackInfoShowsTagsAfterProgressAndSurvivesRotation() throws Exception
    {
        // Tags are keyed by REMOTE's data source; with no album tag the album heading is hidden,
        // while the description comes from the playlist because tags never carry one.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, null), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone One");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, null), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Server");
        open();
        // Tasks are queued rather than run, so the progress dialog can be checked before the fetch
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        contextItem(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Running the fetch and idling the looper delivers its result, which closes the progress
        // dialog and opens the info dialog.
        tasks.get(0).run();
        pump(0);
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone One", dialogText(info, R.id.title_text));
        assertEquals("The Server", dialogText(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A tone downloaded from the server.", dialogText(info, R.id.description_text));

        info = assertDialogSurvivesRotation();
        assertEquals("Tone One", dialogText(info, R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception
    {
        // Row 3 is the live stream.
        assertLiveStreamInfoShowsStatus(this::open, 3);
    }

    @Test
    public void setsSoundsThroughThePermissionDialogs()
    {
        // Both permissions start refused, so setting a sound asks first to modify system settings
        // and then for storage.
        canWriteSettings(false);
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextItem(0, "Set as ringtone");
        answer("To set a sound, allow this app to modify system settings.", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        canWriteSettings(true);
        // Coming back from the settings screen with the permission granted moves on to the storage
        // request.
        shadowOf(screen).receiveResult(settings, 0, null);
        // the storage permission is asked for with the menu type as its request code
        assertEquals(1, answerPermissions(true));
        assertSetsSound("Intro", 1);

        contextItem(2, "Set as notification sound");
        // With both permissions held the service starts at once; 2 is
        // RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(2, nextService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // after a refusal the app explains first, then asks again
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale due, the app explains storage before asking; the alarm's request uses
        // code 3, while the service gets TYPE_ALARM, 4.
        rationale(true);
        contextItem(1, "Set as alarm");
        answer("To set a sound, allow this app to save the file to storage.", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, answerPermissions(true));
        Intent set = nextService();
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesWithoutPermissionForLiveStreamsWithoutStorageAndRingtonesWithoutAPhone()
    {
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextItem(0, "Set as alarm");
        // A refused storage request starts no service.
        assertEquals(3, answerPermissions(false));
        assertNull(nextService());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, which cannot be saved as a sound.
        contextItem(3, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, "Set as notification sound");
        assertEquals("No storage to save the notification sound on.", toast());
        // Without a phone the ringtone entry is left out of the context menu, and the other
        // entries keep their order.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm", "Share track"), entries());
        assertNull(nextService());
    }

    @Test
    public void upReturnsToTheHomeScreen()
    {
        open();
        assertUpMenuItemGoesHome();
    }
}
