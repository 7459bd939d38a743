package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio211772Test
{
    static final String STREAM = "http://localhost:8716/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio211772> controller;
    private Audio211772 screen;
    private DataSource welcome;

    @Before
    public void setUp() throws IOException
    {
        // an asset is known by its offset in the apk, as a file descriptor's name differs per open
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio211772/welcome.wav");
        welcome = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaPlayer.addMediaInfo(welcome, new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 100));
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the home screen, as a user does. */
    private void open()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio211772.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        pump(200);
    }

    /** Hands the intents the screen sent to the audio service over to it, then lets ms pass. */
    private void pump(long ms)
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent; (sent = shadowOf(app).peekNextStartedService()) != null
                && AudioService.class.getName().equals(sent.getComponent().getClassName()); )
        {
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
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

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void contextMenu(int position, String entry)
    {
        row(position).performLongClick();
        int index = entries().indexOf(entry);
        assertTrue(entry, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        pump(0);
    }

    /** The titles of the context menu on screen. */
    private List<String> entries()
    {
        Adapter menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            titles.add(String.valueOf(((MenuItem) menu.getItem(i)).getTitle()));
        return titles;
    }

    private String dialogText(int id)
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromHomeShowsTheListAndPlaysTheFirstTrack()
    {
        open();
        assertEquals("Audio 2", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Stand-in Radio", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(service.isPlaying());
        assertEquals("Welcome", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Welcome", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // nothing on this screen expands, so there is nothing to refresh
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop()
    {
        open();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // the time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        pump(500);
        assertTrue(time.getVisibility() != before);
        pump(500);
        assertEquals(before, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        pump(0);
        assertEquals(2100, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Stand-in Radio", service.getCurrentItem().title);
        assertEquals("Stand-in Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        click(R.id.prev);
        assertEquals("Welcome", service.getCurrentItem().title);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        open();
        row(1).performClick();
        pump(200);
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart()
    {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        controller.pause().stop().destroy();
        open();
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        open();
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Welcome", shared.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(1, "Share track");
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Stand-in Radio " + STREAM, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndUp()
    {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackInfoShowsTagsThroughTheProgressDialogAndSurvivesARotation() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hello");
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        open();
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        contextMenu(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        background.get(0).run();
        pump(0);
        // the progress dialog is taken down for the info dialog
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Hello", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone bundled with the app.", dialogText(R.id.description_text));

        screen = controller.recreate().get();
        pump(0);
        // Robolectric keeps no managed dialogs across a recreation: show dialog 2 again as the
        // framework does after a rotation, from what the new instance restored
        screen.showDialog(2);
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        assertEquals("Hello", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
    }

    @Test
    public void progressDialogRestoredWithoutATrackSaysThereIsNoInfo()
    {
        open();
        // as after a rotation that came when the fetch had just ended: dialog 3 again, no track
        screen.showDialog(3);
        pump(0);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception
    {
        AudioStubServer server = new AudioStubServer();
        try
        {
            server.start(AudioStubServer.DEFAULT_PORT);
        }
        catch (BindException e)
        {
            server = null; // another test's stand-in serves the same pages
        }
        try
        {
            open();
            contextMenu(1, "Track info");
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
            pump(0);
        }
        finally
        {
            if (server != null)
                server.stop();
        }
        assertEquals("Stand-in Radio\n\nStand-in Radio - Test Tone", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\n"));
        assertTrue(status, status.endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissions()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // the write-settings step: the dialog leads to the system settings
        contextMenu(0, "Set as ringtone");
        answer("To set a sound, allow this app to modify system settings.", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // the storage step
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, ringtoneType());
        contextMenu(0, "Set as notification sound");
        assertEquals(2, ringtoneType());
        contextMenu(0, "Set as alarm");
        assertEquals(4, ringtoneType());
    }

    /** Checks the question the screen asks and presses one of its buttons. */
    private void answer(String question, int button)
    {
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private int ringtoneType()
    {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals("Welcome", ((AudioItem) sent.getParcelableExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio211772", sent.getStringExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_FOLDER"));
        return sent.getIntExtra("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_TYPE", 0);
    }

    @Test
    public void refusalsSetNoSound()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, "Set as alarm");
        answer("To set a sound, allow this app to modify system settings.", DialogInterface.BUTTON_NEGATIVE);
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; )
            assertFalse(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction()));
        // allowed to write settings, but storage refused after the explanation
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(0, "Set as notification sound");
        answer("To set a sound, allow this app to save the file to storage.", DialogInterface.BUTTON_POSITIVE);
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        // a live stream is no sound, and a device without a phone has no ringtone
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        row(0).performLongClick();
        assertTrue(entries().contains("Set as ringtone"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm", "Share track"), entries());
    }
}
