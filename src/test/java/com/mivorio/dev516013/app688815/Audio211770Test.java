package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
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
public class Audio211770Test
{
    static final String REMOTE = "http://localhost:8716/files/track1.wav";
    static final String P = "com.mivorio.dev516013.app688815.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio211770> controller;
    private Audio211770 screen;

    @Before
    public void setUp() throws IOException
    {
        // an asset is known by its offset in the apk, as a file descriptor's name differs per open
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        asset("Audio211770/intro.wav", 3000);
        asset("Audio211770/chime.wav", 2000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(4000, 100));
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void asset(String path, int duration) throws IOException
    {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(duration, 100));
        afd.close();
    }

    /** Opens the screen from the home screen, as a user does. */
    private void open()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Audio211770.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        pump(200);
    }

    /** Hands what the screen sent to the audio service over to it, then lets ms pass. */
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
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        pump(200);
    }

    private Menu menu()
    {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void menuItem(int id)
    {
        menu().performIdentifierAction(id, 0);
        pump(200);
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextItem(int position, String title)
    {
        row(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries().indexOf(title));
        pump(200);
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

    private String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithItsTitleAndPlaysTheFirstTrack()
    {
        open();
        assertEquals("Audio 1", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote Track One", text(row(2), R.id.row_title));
        assertEquals("A tone downloaded from the server.", text(row(2), R.id.row_description));
        assertTrue(service.isPlaying());
        assertEquals("Intro", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Intro", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // a fixed list has no refresh
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void controlsDriveTheServiceAndTheLabelsFollow()
    {
        open();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View current = screen.findViewById(R.id.time_current);
        int before = current.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != current.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, current.getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2100, service.getCurrentPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        click(R.id.prev);
        assertEquals("Intro", service.getCurrentItem().title);

        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        open();
        row(2).performClick();
        pump(200);
        assertEquals("Remote Track One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart()
    {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menuItem(R.id.repeat_mode_all);
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        controller.pause().stop().destroy();
        open();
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
        menuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Intro", send.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(2, "Share track");
        assertEquals("Listening to Remote Track One " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        menuItem(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    public void trackInfoShowsTagsAfterProgressAndSurvivesRotation() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, null), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone One");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, null), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Server");
        open();
        List<Runnable> fetch = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetch::add);
        contextItem(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        fetch.get(0).run();
        pump(0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone One", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Server", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A tone downloaded from the server.", text(info.getWindow().getDecorView(), R.id.description_text));

        screen = controller.recreate().get();
        pump(0);
        assertTrue(screen.showingTrackInfo);
        // the framework shows a managed dialog again after recreation; Robolectric's showDialog shadow does not
        screen.showDialog(2);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Tone One", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception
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
            List<Runnable> fetch = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(fetch::add);
            contextItem(3, "Track info");
            fetch.get(0).run();
            pump(0);
            View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Stand-in Radio\n\n" + AudioStubServer.SONG_TITLE, text(info, R.id.title_text));
            String[] lines = text(info, R.id.shoutcast_text).split("\n");
            assertEquals("Stream is online", lines[0]);
            assertTrue(lines[1].startsWith("Listeners: "));
            assertEquals("Maximum listeners: 32", lines[3]);
            assertEquals("Bitrate: 64 kbps", lines[4]);
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
        finally
        {
            if (server != null)
                server.stop();
        }
    }

    @Test
    public void setsSoundsThroughThePermissionDialogs()
    {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextItem(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.", text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        // the storage permission is asked for with the menu type as its request code
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Intro", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        contextItem(1, "Set as alarm");
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesLiveStreamsMissingStorageAndRingtonesWithoutAPhone()
    {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextItem(3, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, "Set as notification sound");
        assertEquals("No storage to save the notification sound on.", toast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm", "Share track"), entries());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void upReturnsToTheHomeScreen()
    {
        open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
