package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The jobs of the Audio211777 screen (a podcast feed, a remote file, a live stream, an asset), opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio211777Test.ManagedDialogs.class)
public class Audio211777Test
{
    /**
     * Managed dialogs as a device runs them: ShadowActivity keeps its own map instead, which skips
     * onPrepareDialog for a dialog shown again, does not dismiss on removeDialog and saves nothing
     * across a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(DirectActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(DirectActivity.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(DirectActivity.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface DirectActivity
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    static final String EPISODE1 = "http://localhost:8716/files/episode1.wav";
    static final String EPISODE2 = "http://localhost:8716/files/episode2.wav";
    static final String TRACK1 = "http://localhost:8716/files/track1.wav";
    static final String RINGTONE = "com.mivorio.dev516013.app688815.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> tasks = new ArrayList<>();
    private AudioService service;
    private Audio211777_PlaylistManager manager;
    private ActivityController<Audio211777> controller;
    private Audio211777 screen;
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
    public void setUp() throws IOException
    {
        // an asset is known by its offset in the apk, as a file descriptor's name differs per open
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio211777/outro.wav");
        outro = "asset@" + afd.getStartOffset();
        afd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(outro), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE1), new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE2), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK1), new ShadowMediaPlayer.MediaInfo(6000, 100));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        service = Robolectric.setupService(AudioService.class);
        manager = Robolectric.setupService(Audio211777_PlaylistManager.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the home screen, as a user does. */
    private void open()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio211777.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        pump(200);
    }

    /** Hands the intents sent to the audio service and the playlist manager over, runs the started tasks, then lets ms pass. */
    private void pump(long ms)
    {
        for (boolean busy = true; busy; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent sent; (sent = shadowOf(app).peekNextStartedService()) != null; busy = true)
            {
                String target = sent.getComponent().getClassName();
                if (target.equals(AudioService.class.getName()))
                    service.onStartCommand(sent, 0, 1);
                else if (target.equals(Audio211777_PlaylistManager.class.getName()))
                    manager.onHandleIntent(sent);
                else
                    break;
                shadowOf(app).getNextStartedService();
            }
            while (!tasks.isEmpty())
            {
                tasks.remove(0).run();
                busy = true;
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row at position, scrolled into view as a user would. */
    private View row(int position)
    {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        pump(200);
    }

    private void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        pump(200);
    }

    private MenuItem toolbarItem(int id)
    {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and picks the entry with the given title from its context menu; false if it is not offered. */
    private boolean contextMenu(int position, int title)
    {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            if (screen.getString(title).equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle())))
            {
                shadowOf(menu).clickOnItem(i);
                pump(200);
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    private static String dialogText(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void press(int button)
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void canWriteSettings(boolean allowed)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerStoragePermission(int result)
    {
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    private Intent nextService()
    {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensExpandedAndPlaysTheFirstEpisode()
    {
        open();
        assertEquals("Audio 4", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(5, list().getAdapter().getItemCount());
        String[] titles = {"Episode 1: Hello", "Episode 2: Tones", "Remote Track One", "Stand-in Radio", "Outro"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        assertTrue(service.isPlaying());
        assertEquals(EPISODE1, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Episode 1: Hello", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertNotNull(toolbarItem(R.id.refresh));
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
        menu(R.id.stop);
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
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        controller.pause().stop().destroy();
        pump(0);
        open();
        screen.invalidateOptionsMenu();
        pump(0);
        assertTrue(toolbarItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        open();
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Episode 1: Hello " + EPISODE1, shared.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Outro", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Track One " + TRACK1, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner()
    {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        pump(200);
        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio211777_PlaylistManager.getStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(EPISODE1, service.getCurrentItem().uri);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamInfoShowsTheServerStatusAndSurvivesARotation()
    {
        open();
        row(3).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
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

        controller.recreate();
        screen = controller.get();
        pump(0);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(status, dialogText(info, R.id.shoutcast_text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void tagInfoComesFromTheFileAndItsProgressDialogCancels()
    {
        ShadowMediaMetadataRetriever.addMetadata(outro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, null), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        open();
        contextMenu(4, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Outro", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tones", dialogText(ShadowDialog.getLatestDialog(), R.id.album_text));
        ShadowDialog.getLatestDialog().dismiss();

        // cancelled while fetching: the task is dropped and no info follows
        row(2).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        pump(0);
        assertFalse(progress.isShowing());
        assertNull(screen.trackInfoTask);
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void setsARingtoneAfterBothPermissionDialogs()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        canWriteSettings(false);
        open();
        contextMenu(4, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        Intent set = nextService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Audio211777", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals("Outro", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void notificationAndAlarmSoundsAreRefusedWithoutPermissionStorageOrAFile()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        open();
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());

        canWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(nextService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(2, nextService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextService());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(2, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void upGoesBackToTheHomeScreen()
    {
        open();
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
