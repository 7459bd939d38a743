/*
 * Drives the Audio211777 screen through the shared AudioScreenRig: each test opens it from
 * position 3 of the home list, bound to the rig's AudioService. Before each test, media() gives
 * ShadowMediaPlayer a duration for an asset and three remote files, so the total and current times
 * checked follow from them. It also feeds the screen's playlist manager through pump. Rows are two
 * episodes at 0 and 1, a remote track at 2, the live stream at 3 and the asset at 4. Server start
 * and stop go through PlaylistManagerTest's, once for the class.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.telephony.TelephonyManager;
import android.view.View;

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
    /**
     * Prefix of SetRingtoneService's extra names.
     */
    static final String RINGTONE = P + "SetRingtoneService.";

    /**
     * Data-source key of the asset in the rig's "asset@" + start offset form, so metadata added
     * under it matches the screen's own lookup of that asset.
     */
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
        // 3000 ms shows as "0:03" when the asset at row 4 is tapped.
        asset("Audio211777/outro.wav", 3000);
        outro = "asset@" + app.getAssets().openFd("Audio211777/outro.wav").getStartOffset();
        // 4000, 5000 and 6000 ms give the episodes "0:04" and "0:05".
        remote(EPISODE1, 4000);
        remote(EPISODE2, 5000);
        remote(TRACK1, 6000);
        // From here pump also hands this manager its intents and runs held AsyncTask work.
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
        String[] titles = {"Episode 1: Hello", "Episode 2: Tones", "Remote Track One", "Stand-in Radio", "Outro"};
        assertOpensExpandedPlayingFirstEpisode("Audio 4", titles, EPISODE1, "0:04");
        assertNotNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void pausesBlinkingAndPlaysOn()
    {
        open();
        assertPauseBlinksAndPlaysOn();
    }

    @Test
    public void movesSeeksAndStops()
    {
        open();
        // Seeking to 3100 ms shows "0:03"; the service position may be off by up to 100 ms.
        assertMovesSeeksAndStops(EPISODE1, EPISODE2, "0:05", 3100, "0:03");
    }

    @Test
    public void tappedTrackPlays()
    {
        open();
        assertTappedTrackPlays(4, "Outro", "0:03");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart()
    {
        open();
        // The first repeat click gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // Shuffle was turned on by the menu, so this click turns it off and the next one on again.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // Only the screen is closed, in lifecycle order; pump(0) delivers what it sent on the way
        // out before the new screen opens.
        controller.pause().stop().destroy();
        pump(0);
        open();
        // Rebuilds the menu so its check marks show the modes in force now.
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
        assertSharesPlayingAndChosen("Listening to Episode 1: Hello " + EPISODE1, 4, "Listening to Outro");
        // The remote track's share text carries its URL, as the playing episode's does.
        contextItem(2, "Share track");
        assertEquals("Listening to Remote Track One " + TRACK1, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner()
    {
        open();
        // Refresh must end with 5 rows and leave EPISODE1 playing.
        assertRefreshSpinsUntilSaved(Audio211777_PlaylistManager::getStatus, 5, EPISODE1);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        assertGoToCurrentTrackSaysThereIsNone();
    }

    @Test
    public void streamInfoShowsTheServerStatusAndSurvivesARotation()
    {
        open();
        // Row 3 is the live stream; its info comes after a progress dialog.
        Dialog info = assertTrackInfoFollowsProgress(3);
        // The title is the stream name, a blank line, then the song now playing.
        assertEquals("Stand-in Radio\n\nStand-in Radio - Test Tone", dialogText(info, R.id.title_text));
        String status = "Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps";
        assertEquals(status, dialogText(info, R.id.shoutcast_text));
        // No artist line for a stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream from the server.", dialogText(info, R.id.description_text));

        // The status lines must come back on the dialog rebuilt by the rotation.
        info = assertDialogSurvivesRotation();
        assertEquals(status, dialogText(info, R.id.shoutcast_text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aRotationBetweenTheStatusAndItsDialogTellsTheInfoIsLost()
    {
        open();
        // Nothing is handed over or run yet, so the fetch task is still held in tasks.
        chooseFromContextMenu(3, "Track info");
        // Running the held task here, outside pump, does the fetch without idling the main looper,
        // so its result waits there.
        tasks.remove(0).run();
        // the status arrives; the rotation comes before its dialog is shown
        shadowOf(Looper.getMainLooper()).runOneTask();
        screen = controller.recreate().get();
        pump(0);
        // The recreated screen has lost the result and says so, and no progress dialog is left
        // showing.
        assertEquals("Unable to get track info", toast());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    @Test
    public void aRotationWhileTheAssetInfoIsFetchedStillShowsIt()
    {
        ShadowMediaMetadataRetriever.addMetadata(outro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        open();
        // Row 4 is the asset.
        assertInfoFollowsRotationDuringFetch(4, "Outro", "The Band");
    }

    @Test
    public void tagInfoComesFromTheFileAndItsProgressDialogCancels()
    {
        ShadowMediaMetadataRetriever.addMetadata(outro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // A remote file is keyed by its URL with null headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, null), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        open();
        // contextItem pumps, so the fetch is over when the latest dialog is read.
        contextItem(4, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Outro", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        // No album tag for the asset and it is no stream, so both lines are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        contextItem(2, "Track info");
        assertEquals("Tones", dialogText(ShadowDialog.getLatestDialog(), R.id.album_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Cancels on row 2; the supplier reads screen.trackInfoTask only when called, after the
        // cancel.
        assertCancelledTrackInfoShowsNothing(2, () -> screen.trackInfoTask);
    }

    @Test
    public void setsARingtoneAfterBothPermissionDialogs()
    {
        rationale(true);
        canWriteSettings(false);
        open();
        contextItem(4, "Set as ringtone");
        // With settings not writable the settings question comes first, then the storage
        // explanation, since a rationale is due.
        Intent settings = allowWritingSettingsWhenAsked();
        // The settings screen is opened for this app's package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        answer("To set a sound, allow this app to save the file to storage.", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1, and sound type 1 is RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, answerPermissions(true));
        // The asset's folder goes along with the item to the service.
        assertEquals("Audio211777", assertSetsSound("Outro", 1).getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    @Test
    public void notificationAndAlarmSoundsAreRefusedWithoutPermissionStorageOrAFile()
    {
        canWriteSettings(false);
        open();
        // Here the notification sound is the choice refused after the explanation; the helper ends
        // by granting storage.
        assertRefusalsSetNoSound(2, "Set as notification sound");
        contextItem(2, "Set as notification sound");
        // 2 is RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(2, nextService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        contextItem(3, "Set as alarm");
        // Row 3 is the live stream, refused with a toast whatever the permissions.
        assertEquals("A live stream cannot be set as alarm.", toast());
        // With storage removed the alarm is refused by a toast and no service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(2, "Set as alarm");
        assertEquals("No storage to save the alarm on.", toast());
        assertNull(nextService());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A new long press opens a new menu; with no phone it has no ringtone entry.
        row(2).performLongClick();
        assertFalse(entries().contains("Set as ringtone"));
    }

    @Test
    public void upGoesBackToTheHomeScreen()
    {
        open();
        assertUpMenuItemGoesHome();
    }
}
