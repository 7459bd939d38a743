package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio211774 screen (a podcast feed and an asset), opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio211777Test.ManagedDialogs.class)
public class Audio211774Test
{
    static final String EPISODE1 = "http://localhost:8716/files/episode1.wav";
    static final String EPISODE2 = "http://localhost:8716/files/episode2.wav";
    static final String RINGTONE = "com.mivorio.dev516013.app688815.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> tasks = new ArrayList<>();
    private AudioService service;
    private Audio211774_PlaylistManager manager;
    private ActivityController<Audio211774> controller;
    private Audio211774 screen;
    private long themeOffset;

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
        AssetFileDescriptor afd = app.getAssets().openFd("Audio211774/theme.wav");
        themeOffset = afd.getStartOffset();
        afd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + themeOffset), new ShadowMediaPlayer.MediaInfo(2000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE1), new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE2), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        service = Robolectric.setupService(AudioService.class);
        manager = Robolectric.setupService(Audio211774_PlaylistManager.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the home screen, as a user does. */
    private void open()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio211774.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        pump(200);
    }

    /** Hands the intents the screen sent to the audio service and the playlist manager over, then lets ms pass. */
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
                else if (target.equals(Audio211774_PlaylistManager.class.getName()))
                    manager.onHandleIntent(sent);
                else
                    break;
                shadowOf(app).getNextStartedService();
            }
            while (!tasks.isEmpty())
                tasks.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position)
    {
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

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    private void contextMenu(int position, int title)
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
                return;
            }
        }
        throw new AssertionError("no context entry " + screen.getString(title));
    }

    private boolean offers(int position, int title)
    {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.dismiss();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
        {
            if (screen.getString(title).equals(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle())))
                return true;
        }
        return false;
    }

    private static String dialogText(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void canWriteSettings(boolean allowed)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Presses a button of a dialog the screen built. */
    private void press(Dialog dialog, int which)
    {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        pump(0);
    }

    private Intent nextService()
    {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensExpandedAndPlaysTheFirstEpisode()
    {
        open();
        assertEquals("Audio 3", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode 2: Tones", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Theme", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertTrue(service.isPlaying());
        assertEquals(EPISODE1, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", text(R.id.time_current));
        pump(0);
        assertEquals(2500, service.getCurrentPosition(), 100);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedTrackPlays()
    {
        open();
        row(2).performClick();
        pump(200);
        assertTrue(service.isPlaying());
        assertEquals("Theme", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart()
    {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        screen.invalidateOptionsMenu();
        pump(0);
        assertTrue(toolbarItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(toolbarItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        open();
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Episode 1: Hello " + EPISODE1, shared.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Theme", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner()
    {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        pump(200);
        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio211774_PlaylistManager.getStatus(screen));
        assertEquals(3, list().getAdapter().getItemCount());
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
    public void trackInfoShowsTagsAfterTheProgressDialogAndSurvivesARotation()
    {
        ShadowMediaMetadataRetriever.addMetadata("asset@" + themeOffset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + themeOffset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        row(2).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        pump(0);
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Theme", dialogText(info, R.id.title_text));
        assertEquals("The Band", dialogText(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone bundled with the app.", dialogText(info, R.id.description_text));

        controller.recreate();
        screen = controller.get();
        pump(0);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Theme", dialogText(info, R.id.title_text));
        assertEquals("2019", dialogText(info, R.id.year_text));
        press(info, DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void remoteTrackInfoReadsTheFileTags()
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE2, null), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 2: Tones", dialogText(info, R.id.title_text));
        assertEquals("Tones", dialogText(info, R.id.album_text));
    }

    @Test
    public void setsARingtoneAfterBothPermissions()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        open();
        contextMenu(2, R.string.audio_context_menu_ringtone);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(ask, android.R.id.message));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = nextService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Theme", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void notificationAndAlarmSoundsAreRefusedWithoutPermissionOrStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        open();
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());

        canWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        Dialog why = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogText(why, android.R.id.message));
        press(why, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, nextService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
    }

    @Test
    public void noRingtoneIsOfferedWithoutAPhone()
    {
        open();
        assertTrue(offers(2, R.string.audio_context_menu_ringtone));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offers(2, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void upGoesBackToTheHomeScreen()
    {
        open();
        menu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
