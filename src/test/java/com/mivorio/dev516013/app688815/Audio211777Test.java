package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio211777 screen (a podcast feed, a remote file, a live stream, an asset), opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio211777Test extends AudioScreenRig<Audio211777>
{
    static final String EPISODE1 = "http://localhost:8716/files/episode1.wav";
    static final String EPISODE2 = "http://localhost:8716/files/episode2.wav";
    static final String TRACK1 = "http://localhost:8716/files/track1.wav";
    static final String RINGTONE = P + "SetRingtoneService.";

    private String outro;

    @BeforeClass
    public static void startServer() throws Exception
    {
        PlaylistManagerTest.startServer();
    }

    @AfterClass
    public static void stopServer()
    {
        PlaylistManagerTest.stopServer();
    }

    @Before
    public void media() throws IOException
    {
        asset("Audio211777/outro.wav", 3000);
        outro = "asset@" + app.getAssets().openFd("Audio211777/outro.wav").getStartOffset();
        remote(EPISODE1, 4000);
        remote(EPISODE2, 5000);
        remote(TRACK1, 6000);
        feedPlaylistManager(Audio211777_PlaylistManager.class, Audio211777_PlaylistManager::onHandleIntent);
    }

    private void open()
    {
        open(3, Audio211777.class);
    }

    @Test
    public void opensExpandedAndPlaysTheFirstEpisode()
    {
        open();
        assertEquals("Audio 4", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        String[] titles = {"Episode 1: Hello", "Episode 2: Tones", "Remote Track One", "Stand-in Radio", "Outro"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(i), R.id.row_title));
        assertTrue(service.isPlaying());
        assertEquals(EPISODE1, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Episode 1: Hello", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertNotNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void pausesBlinkingAndPlaysOn()
    {
        open();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        pump(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        pump(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        pump(1500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void movesSeeksAndStops()
    {
        open();
        click(R.id.next);
        assertEquals(EPISODE2, service.getCurrentItem().uri);
        assertEquals("0:05", text(R.id.time_total));
        click(R.id.prev);
        assertEquals(EPISODE1, service.getCurrentItem().uri);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3100, true);
        pump(0);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3100, service.getCurrentPosition(), 100);
        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedTrackPlays()
    {
        open();
        row(4).performClick();
        pump(200);
        assertTrue(service.isPlaying());
        assertEquals("Outro", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart()
    {
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        controller.pause().stop().destroy();
        pump(0);
        open();
        screen.invalidateOptionsMenu();
        pump(0);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        open();
        menuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Episode 1: Hello " + EPISODE1, shared.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, "Share track");
        assertEquals("Listening to Outro", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(2, "Share track");
        assertEquals("Listening to Remote Track One " + TRACK1, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner()
    {
        open();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        pump(200);
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio211777_PlaylistManager.getStatus(screen));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(EPISODE1, service.getCurrentItem().uri);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        menuItem(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    public void streamInfoShowsTheServerStatusAndSurvivesARotation()
    {
        open();
        chooseFromContextMenu(3, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        pump(0);
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Stand-in Radio\n\nStand-in Radio - Test Tone", dialogText(info, R.id.title_text));
        String status = "Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps";
        assertEquals(status, dialogText(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream from the server.", dialogText(info, R.id.description_text));

        screen = controller.recreate().get();
        pump(0);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(status, dialogText(info, R.id.shoutcast_text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aRotationBetweenTheStatusAndItsDialogTellsTheInfoIsLost()
    {
        open();
        chooseFromContextMenu(3, "Track info");
        tasks.remove(0).run();
        // the status arrives; the rotation comes before its dialog is shown
        shadowOf(Looper.getMainLooper()).runOneTask();
        screen = controller.recreate().get();
        pump(0);
        assertEquals("Unable to get track info", toast());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    @Test
    public void tagInfoComesFromTheFileAndItsProgressDialogCancels()
    {
        ShadowMediaMetadataRetriever.addMetadata(outro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, null), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        open();
        contextItem(4, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Outro", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        contextItem(2, "Track info");
        assertEquals("Tones", dialogText(ShadowDialog.getLatestDialog(), R.id.album_text));
        ShadowDialog.getLatestDialog().dismiss();

        // cancelled while fetching: the task is dropped and no info follows
        chooseFromContextMenu(2, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        pump(0);
        assertFalse(progress.isShowing());
        assertNull(screen.trackInfoTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setsARingtoneAfterBothPermissionDialogs()
    {
        rationale(true);
        canWriteSettings(false);
        open();
        contextItem(4, "Set as ringtone");
        answer("To set a sound, allow this app to modify system settings.", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        answer("To set a sound, allow this app to save the file to storage.", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, answerPermissions(true));
        Intent set = nextService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Audio211777", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals("Outro", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void notificationAndAlarmSoundsAreRefusedWithoutPermissionStorageOrAFile()
    {
        canWriteSettings(false);
        open();
        contextItem(2, "Set as notification sound");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());

        canWriteSettings(true);
        rationale(true);
        contextItem(2, "Set as notification sound");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        rationale(false);
        contextItem(2, "Set as alarm");
        assertEquals(3, answerPermissions(false));
        assertNull(nextService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(2, "Set as notification sound");
        assertEquals(2, nextService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        contextItem(3, "Set as alarm");
        assertEquals("A live stream cannot be set as alarm.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(2, "Set as alarm");
        assertEquals("No storage to save the alarm on.", toast());
        assertNull(nextService());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(2).performLongClick();
        assertFalse(entries().contains("Set as ringtone"));
    }

    @Test
    public void upGoesBackToTheHomeScreen()
    {
        open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
