/*
 * Robolectric tests cover the Audio211772 screen, whose list holds one bundled tone, Welcome, at
 * row 0 and a live stream at row 1. media() registers both and keeps the asset's data source so
 * that tags can be attached to it. Each test then opens the screen and drives it through the rig.
 * It checks the views, the shared playback service, the service intents the screen starts and the
 * dialogs it shows. Restarts and rotations go through the controller, and queued AsyncTasks let a
 * test check the progress dialog before the fetch runs.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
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

/** The jobs of the Audio211772 screen (an asset and a live stream), opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio211772Test extends AudioScreenRig<Audio211772>
{
    /**
     * Both the live stream's playlist URI and the key its duration is registered under; it also
     * ends the text shared for row 1.
     */
    static final String STREAM = "http://localhost:8716/stream";
    /**
     * Prefix of the extras SetRingtoneService reads, e.g. RINGTONE + "AUDIO_ITEM".
     */
    static final String RINGTONE = P + "SetRingtoneService.";

    /**
     * The retriever data source for the Welcome asset; tags registered under it are what track
     * info reads for row 0.
     */
    private DataSource welcome;

    @Before
    public void media() throws IOException
    {
        asset("Audio211772/welcome.wav", 3000);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio211772/welcome.wav");
        // The key is built from the asset's start offset, so it is read from an open descriptor,
        // which is closed right after.
        welcome = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        // a stream has no end within a test
        remote(STREAM, 600000);
    }

    private void open()
    {
        open(1, Audio211772.class);
    }

    /** The type of the sound the screen asked SetRingtoneService to set from the asset. */
    private int ringtoneType()
    {
        Intent set = nextService();
        // The intent must target SetRingtoneService and carry the Welcome item and the
        // "Audio211772" folder, which SetRingtoneService joins with the item's uri to open the
        // asset.
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Welcome", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio211772", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        // The default 0 is none of the types 1, 2 or 4, so a missing extra fails the caller's
        // comparison.
        return set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0);
    }

    @Test
    public void opensFromHomeShowsTheListAndPlaysTheFirstTrack()
    {
        open();
        // Two rows, starting on Welcome with "0:03" from its 3000 ms.
        assertOpensPlayingFirstTrack("Audio 2", 2, 1, "Stand-in Radio", "A live stream from the server.", "Welcome", "0:03");
        // The pause button shows because the first track started playing on open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // nothing on this screen expands, so there is nothing to refresh
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop()
    {
        open();
        assertPauseBlinks();

        click(R.id.play);
        assertTrue(service.isPlaying());
        // One second of looper time moves the position to "0:01".
        pump(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // 2100 ms reads "0:02" because the remainder below a second is dropped.
        assertSeeksTo(2100, "0:02");

        click(R.id.next);
        assertEquals("Stand-in Radio", service.getCurrentItem().title);
        assertEquals("Stand-in Radio", text(R.id.track_title));
        // The playing marker follows the current row.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        click(R.id.prev);
        assertEquals("Welcome", service.getCurrentItem().title);

        assertStopsAtZero();
    }

    @Test
    public void tappingATrackPlaysItAndARotationKeepsIt()
    {
        open();
        assertTappedRowPlays(1);
        assertEquals(STREAM, service.getCurrentItem().uri);
        // only a fresh open starts the first track, a rotation does not
        screen = controller.recreate().get();
        // After 200 ms the recreated screen still has the stream current and its row marked.
        pump(200);
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void openingLeavesAServicePlayingAnotherListAlone() throws Exception
    {
        // The chime asset is registered so the service can play a track from the other list.
        asset("Audio211770/chime.wav", 2000);
        service.setPlaylist(AudioServiceTest.threeTracks());
        // Track 1 of that list, the chime, is started through the service's play action before the
        // screen opens.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        open();
        // Opening this screen leaves a playlist the service is already playing in place.
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart()
    {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menuItem(R.id.repeat_mode_all);
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        controller.pause().stop().destroy();
        open();
        screen.invalidateOptionsMenu();
        // pump(0) runs pending main-looper work so the check marks of the rebuilt menu can be
        // read.
        pump(0);
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        // Repeat all is held on the restored playlist, so the next button press turns repeat off.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        open();
        // The context menu on row 1 shares the stream together with its URI.
        assertSharesPlayingAndChosen("Listening to Welcome", 1, "Listening to Stand-in Radio " + STREAM);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        assertGoToCurrentTrackSaysThereIsNone();
    }

    @Test
    public void upGoesBackToTheHomeScreen()
    {
        open();
        assertUpArrowGoesHome();
    }

    @Test
    public void trackInfoShowsTagsThroughTheProgressDialogAndSurvivesARotation()
    {
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hello");
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        open();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        contextItem(0, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // While the fetch is queued, the progress dialog shows its message.
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        // remove rather than get, so the queue is empty again for any later task.
        tasks.remove(0).run();
        pump(0);
        assertFalse(progress.isShowing());
        assertEquals("Hello", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        // There is no album tag, so the album line is hidden; the description comes from the
        // playlist.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone bundled with the app.", dialogText(R.id.description_text));

        assertDialogSurvivesRotation();
        assertEquals("Hello", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        // Closing the info dialog clears the screen's showingTrackInfo flag.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void progressDialogRestoredWithoutATrackSaysThereIsNoInfo()
    {
        open();
        // as after a rotation that came when the fetch had just ended: dialog 3 again, no track
        screen.showDialog(3);
        pump(0);
        // With no track, the restored progress dialog closes at once and a toast reports the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get track info", toast());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception
    {
        assertLiveStreamInfoShowsStatus(this::open, 1);
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain()
    {
        open();
        // The stream's item is handed to the listener, as the status task would.
        AudioItem stream = service.getPlaylist().getItem(1);
        // what the status task reports: a network failure may pass, a page that is no status page stays
        new Audio211772ShoutcastListener(screen, stream).onFailure(STREAM, -2);
        // After the first code nothing is recorded, so a later track-info request would still ask
        // the server.
        assertNull(screen.lastBadHtml);
        // The second code is remembered: track info then queues no status task and hides the
        // status line.
        new Audio211772ShoutcastListener(screen, stream).onFailure(STREAM, -1);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        contextItem(1, "Track info");
        assertTrue(tasks.isEmpty());
        // The dialog still opens with the title from the playlist.
        assertEquals("Stand-in Radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissions()
    {
        canWriteSettings(false);
        open();
        contextItem(0, "Set as ringtone");
        allowWritingSettingsWhenAsked();
        // The storage request made for the ringtone uses code 1.
        assertEquals(1, answerPermissions(true));
        // The types are RingtoneManager's: 1 ringtone, 2 notification, 4 alarm; once granted, the
        // next two requests start the service directly.
        assertEquals(1, ringtoneType());
        contextItem(0, "Set as notification sound");
        assertEquals(2, ringtoneType());
        contextItem(0, "Set as alarm");
        assertEquals(4, ringtoneType());
    }

    @Test
    public void refusalsSetNoSound()
    {
        canWriteSettings(false);
        open();
        contextItem(0, "Set as alarm");
        // Declining the settings explanation opens no settings screen.
        answer("To set a sound, allow this app to modify system settings.", DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // allowed to write settings, but storage refused after the explanation
        canWriteSettings(true);
        // With write settings granted, the storage rationale is shown; refusing the request, code
        // 2 for the notification sound, starts no service.
        rationale(true);
        contextItem(0, "Set as notification sound");
        answer("To set a sound, allow this app to save the file to storage.", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, answerPermissions(false));
        assertNull(nextService());
        // a live stream is no sound, and a device without a phone has no ringtone
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound.", toast());
        // With storage removed, setting a sound shows a toast instead of starting the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, "Set as alarm");
        assertEquals("No storage to save the alarm on.", toast());
        assertNull(nextService());
        row(0).performLongClick();
        // The ringtone entry is there while the device reports a phone, and it drops out once the
        // phone type is none.
        assertTrue(entries().contains("Set as ringtone"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm", "Share track"), entries());
    }
}
