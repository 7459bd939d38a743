/*
 * Drives the Audio211774 screen through the shared AudioScreenRig: each test opens it from
 * position 2 of the home list, with playback bound to the rig's AudioService. Before each test,
 * media() gives ShadowMediaPlayer a duration for one asset and two remote episodes, so the times
 * the screen shows follow from those numbers. It also feeds the screen's playlist manager through
 * pump. Server start and stop are handed to PlaylistManagerTest's, once for the whole class. The
 * rows used are the two episodes at 0 and 1, the asset at 2 and the live stream at 3.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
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

/** The jobs of the Audio211774 screen (a podcast feed and an asset), opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio211774Test extends AudioScreenRig<Audio211774>
{
    static final String EPISODE1 = "http://localhost:8716/files/episode1.wav";
    static final String EPISODE2 = "http://localhost:8716/files/episode2.wav";
    /**
     * Prefix of SetRingtoneService's extra names, as in RINGTONE + "RINGTONE_TYPE".
     */
    static final String RINGTONE = P + "SetRingtoneService.";

    /**
     * Data-source key of the asset, in the "asset@" + start offset form that the rig's descriptor
     * transform gives every open of it, so metadata added under this key reaches the screen's own
     * lookup.
     */
    private String theme;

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
        // 2000 ms shows as "0:02" when the asset is tapped.
        asset("Audio211774/theme.wav", 2000);
        theme = "asset@" + app.getAssets().openFd("Audio211774/theme.wav").getStartOffset();
        // 4000 ms and 5000 ms show as "0:04" and "0:05" for the first and second episode.
        remote(EPISODE1, 4000);
        remote(EPISODE2, 5000);
        // From here on pump also hands this manager its intents and runs the held AsyncTask work,
        // which refresh and track info need.
        feedPlaylistManager(Audio211774_PlaylistManager.class, Audio211774_PlaylistManager::onHandleIntent);
    }

    private void open()
    {
        open(2, Audio211774.class);
    }

    @Test
    public void opensExpandedAndPlaysTheFirstEpisode()
    {
        open();
        String[] titles = {"Episode 1: Hello", "Episode 2: Tones", "Theme", "Stand-in Radio"};
        assertOpensExpandedPlayingFirstEpisode("Audio 3", titles, EPISODE1, "0:04");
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
        // A seek to 2500 ms shows "0:02"; the rig lets the service's position differ from it by up
        // to 100 ms.
        assertMovesSeeksAndStops(EPISODE1, EPISODE2, "0:05", 2500, "0:02");
    }

    @Test
    public void tappedTrackPlays()
    {
        open();
        assertTappedTrackPlays(2, "Theme", "0:02");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart()
    {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // The first repeat click gives ONE_TRACK and the second moves on to all tracks, as its
        // toast tells.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
        menuItem(R.id.shuffle_mode_off);
        menuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Only the screen goes, in lifecycle order; pump(0) then delivers what it sent while
        // closing, before the new screen opens against the same rig service.
        controller.pause().stop().destroy();
        pump(0);
        open();
        // Rebuilds the options menu so its check marks are read from the modes in force now.
        screen.invalidateOptionsMenu();
        pump(0);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        open();
        // Row 2 is the asset, whose shared text carries no URL, unlike the playing episode's.
        assertSharesPlayingAndChosen("Listening to Episode 1: Hello " + EPISODE1, 2, "Listening to Theme");
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner()
    {
        open();
        // Refresh must end with the same 4 rows and leave EPISODE1 playing.
        assertRefreshSpinsUntilSaved(Audio211774_PlaylistManager::getStatus, 4, EPISODE1);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        assertGoToCurrentTrackSaysThereIsNone();
    }

    @Test
    public void trackInfoShowsTagsAfterTheProgressDialogAndSurvivesARotation()
    {
        ShadowMediaMetadataRetriever.addMetadata(theme, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(theme, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        Dialog info = assertTrackInfoFollowsProgress(2);
        assertEquals("Theme", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        // With no album tag and no stream, both of these lines are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone bundled with the app.", dialogText(info, R.id.description_text));

        info = assertDialogSurvivesRotation();
        // The year is checked only after the rotation, so it must come back on the recreated
        // dialog.
        assertEquals("2019", dialogText(info, R.id.year_text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aRotationWhileTheAssetInfoIsFetchedStillShowsIt()
    {
        ShadowMediaMetadataRetriever.addMetadata(theme, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        open();
        assertInfoFollowsRotationDuringFetch(2, "Theme", "The Band");
    }

    @Test
    public void remoteTrackInfoReadsTheFileTagsAndCancels()
    {
        // A remote file is keyed by its URL with null headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE2, null), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        open();
        contextItem(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 2: Tones", dialogText(info, R.id.title_text));
        assertEquals("Tones", dialogText(info, R.id.album_text));
        info.dismiss();

        // Row 0 this time; the supplier reads screen.trackInfoTask only when called, after the
        // cancel.
        assertCancelledTrackInfoShowsNothing(0, () -> screen.trackInfoTask);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus()
    {
        open();
        // Row 3 is the live stream.
        contextItem(3, "Track info");
        assertShowsStreamStatus(ShadowDialog.getLatestDialog());
    }

    @Test
    public void setsARingtoneAfterBothPermissionDialogs()
    {
        // With a rationale due and settings not writable, both questions come in turn: system
        // settings first, then the storage explanation.
        rationale(true);
        canWriteSettings(false);
        open();
        contextItem(2, "Set as ringtone");
        allowWritingSettingsWhenAsked();
        answer("To set a sound, allow this app to save the file to storage.", DialogInterface.BUTTON_POSITIVE);
        // Request code 1 and sound type 1, which is RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, answerPermissions(true));
        assertSetsSound("Theme", 1);
    }

    @Test
    public void notificationAndAlarmSoundsAreRefusedWithoutPermissionStorageOrAPhone()
    {
        canWriteSettings(false);
        open();
        // The helper ends by granting storage, so the alarm below goes straight to the service.
        assertRefusalsSetNoSound(1, "Set as alarm");
        contextItem(1, "Set as alarm");
        // 4 is RingtoneManager.TYPE_ALARM.
        assertEquals(4, nextService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        // With storage removed the choice is refused by a toast and no service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(1, "Set as notification sound");
        assertEquals("No storage to save the notification sound on.", toast());
        assertNull(nextService());

        // Each long press opens a new menu, which entries() reads; with no phone, the ringtone
        // entry drops out.
        row(2).performLongClick();
        assertTrue(entries().contains("Set as ringtone"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(2).performLongClick();
        assertFalse(entries().contains("Set as ringtone"));
    }

    @Test
    public void upGoesBackToTheHomeScreen()
    {
        open();
        assertUpArrowGoesHome();
    }
}
