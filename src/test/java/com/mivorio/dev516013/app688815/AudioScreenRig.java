package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs an audio screen as the app starts it: opened from the home screen, bound to a real
 * AudioService that gets every intent the screen sends it, with media known to ShadowMediaPlayer.
 */
abstract class AudioScreenRig<S extends MivorioActivity>
{
    static final String P = "com.mivorio.dev516013.app688815.";

    /**
     * Managed dialogs as a device runs them (every test has it, through robolectric.properties):
     * ShadowActivity keeps its own map instead, which skips onPrepareDialog for a dialog shown again,
     * does not dismiss on removeDialog and saves nothing across a rotation.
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

    protected final Application app = RuntimeEnvironment.getApplication();
    protected AudioService service;
    protected ActivityController<S> controller;
    protected S screen;
    /** The tasks the screen started, when a test holds them back from the executor. */
    protected final List<Runnable> tasks = new ArrayList<>();
    private String playlistManagerName;
    private Consumer<Intent> playlistManager;

    @Before
    public void bindAudioService()
    {
        // an asset is known by its offset in the apk, as a file descriptor's name differs per open
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Makes an asset playable for duration ms. */
    protected void asset(String path, int duration) throws IOException
    {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(duration, 100));
        afd.close();
    }

    /** Makes a url playable for duration ms. */
    protected void remote(String url, int duration)
    {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    /** Opens the screen at homePosition of the home screen's list, as a user does. */
    protected void open(int homePosition, Class<S> type)
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, homePosition, homePosition);
        controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        pump(200);
    }

    /** Hands what the screen sent to the audio service (and to a fed playlist manager) over to it, then lets ms pass. */
    protected void pump(long ms)
    {
        for (boolean busy = true; busy; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent; (sent = shadowOf(app).peekNextStartedService()) != null
                    && AudioService.class.getName().equals(sent.getComponent().getClassName()); )
            {
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            }
            busy = handOverToPlaylistManager();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * From now on pump also hands the playlist manager of that type its intents and runs the started
     * tasks, until nothing is left.
     */
    protected <M extends Service> void feedPlaylistManager(Class<M> type, BiConsumer<M, Intent> onHandleIntent)
    {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        M manager = Robolectric.setupService(type);
        playlistManagerName = type.getName();
        playlistManager = intent -> onHandleIntent.accept(manager, intent);
    }

    /** Whether the fed playlist manager got an intent or a task ran. */
    private boolean handOverToPlaylistManager()
    {
        if (playlistManager == null)
            return false;
        Intent sent = shadowOf(app).peekNextStartedService();
        boolean busy = sent != null && sent.getComponent().getClassName().equals(playlistManagerName);
        if (busy)
            playlistManager.accept(shadowOf(app).getNextStartedService());
        for (; !tasks.isEmpty(); busy = true)
            tasks.remove(0).run();
        return busy;
    }

    /** The row of a list position, scrolled into view. */
    protected View row(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String text(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected void click(int id)
    {
        screen.findViewById(id).performClick();
        pump(200);
    }

    /** The options menu of the toolbar. */
    protected Menu menu()
    {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    protected void menuItem(int id)
    {
        menu().performIdentifierAction(id, 0);
        pump(200);
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    protected void contextItem(int position, String title)
    {
        chooseFromContextMenu(position, title);
        pump(200);
    }

    /** As contextItem, but nothing the choice started is handed over or run yet. */
    protected void chooseFromContextMenu(int position, String title)
    {
        row(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries().indexOf(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the context menu on screen. */
    protected List<String> entries()
    {
        Adapter menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            titles.add(String.valueOf(((MenuItem) menu.getItem(i)).getTitle()));
        return titles;
    }

    /** Answers the system's permission request the screen made, as the user does; returns its request code. */
    protected int answerPermissions(boolean grant)
    {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant)
            shadowOf(app).grantPermissions(names);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        pump(0);
        return request.requestCode;
    }

    protected String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String dialogText(Dialog dialog, int id)
    {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** A text of the latest dialog. */
    protected static String dialogText(int id)
    {
        return dialogText(ShadowDialog.getLatestDialog(), id);
    }

    /** Presses a button of the latest dialog. */
    protected static void press(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the question the latest dialog asks and presses one of its buttons. */
    protected static void answer(String question, int button)
    {
        assertEquals(question, dialogText(android.R.id.message));
        press(button);
    }

    protected void canWriteSettings(boolean allowed)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Whether the system would have the app explain why it needs storage. */
    protected void rationale(boolean shown)
    {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, shown);
    }

    protected Intent nextService()
    {
        return shadowOf(app).getNextStartedService();
    }

    /** Starts the stand-in server (stubs/); null when another test's stand-in already serves the same pages. */
    protected static AudioStubServer startStubServer() throws IOException
    {
        AudioStubServer server = new AudioStubServer();
        try
        {
            server.start(AudioStubServer.DEFAULT_PORT);
        }
        catch (BindException e)
        {
            return null;
        }
        return server;
    }

    /** Checks the track info of the stand-in's live stream: its title, the song and the status lines of its /7.html. */
    protected static void assertShowsStreamStatus(Dialog info)
    {
        assertEquals("Stand-in Radio\n\n" + AudioStubServer.SONG_TITLE, dialogText(info, R.id.title_text));
        String[] lines = dialogText(info, R.id.shoutcast_text).split("\n");
        assertEquals("Stream is online", lines[0]);
        assertTrue(lines[1].startsWith("Listeners: "));
        assertEquals("Maximum listeners: 32", lines[3]);
        assertEquals("Bitrate: 64 kbps", lines[4]);
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Checks a screen just opened with a fixed list: its title, its number of rows, one row's texts, and that the first track plays. */
    protected void assertOpensPlayingFirstTrack(String screenTitle, int rowCount, int describedRow, String rowTitle, String rowDescription,
            String firstTitle, String totalTime)
    {
        assertTitleAndRowCount(screenTitle, rowCount);
        assertEquals(rowTitle, text(row(describedRow), R.id.row_title));
        assertEquals(rowDescription, text(row(describedRow), R.id.row_description));
        assertTrue(service.isPlaying());
        assertEquals(firstTitle, service.getCurrentItem().title);
        assertFirstRowShownPlaying(firstTitle, totalTime);
    }

    /** Checks a screen just opened with its feed expanded: its title, the titles of all its rows, and that the first row (at firstUri) plays. */
    protected void assertOpensExpandedPlayingFirstEpisode(String screenTitle, String[] rowTitles, String firstUri, String totalTime)
    {
        assertTitleAndRowCount(screenTitle, rowTitles.length);
        for (int i = 0; i < rowTitles.length; i++)
            assertEquals(rowTitles[i], text(row(i), R.id.row_title));
        assertTrue(service.isPlaying());
        assertEquals(firstUri, service.getCurrentItem().uri);
        assertFirstRowShownPlaying(rowTitles[0], totalTime);
    }

    private void assertTitleAndRowCount(String screenTitle, int rowCount)
    {
        assertEquals(screenTitle, String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(rowCount, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** The first row is marked playing (the second is not) and its title and total time show in the controls. */
    private void assertFirstRowShownPlaying(String trackTitle, String totalTime)
    {
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals(trackTitle, text(R.id.track_title));
        assertEquals(totalTime, text(R.id.time_total));
    }

    /** Pauses with the button: the service pauses, play takes the place of pause and the current time blinks. */
    protected void assertPauseBlinks()
    {
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        pump(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        pump(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** As assertPauseBlinks, then play: pause is back and the time stays shown and runs on. */
    protected void assertPauseBlinksAndPlaysOn()
    {
        assertPauseBlinks();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        pump(1500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:01", text(R.id.time_current));
    }

    /** Next and back by the buttons (the second track at secondUri shows its total time), then a seek to seekTo and a stop. */
    protected void assertMovesSeeksAndStops(String firstUri, String secondUri, String secondTotalTime, int seekTo, String seekTime)
    {
        click(R.id.next);
        assertEquals(secondUri, service.getCurrentItem().uri);
        assertEquals(secondTotalTime, text(R.id.time_total));
        click(R.id.prev);
        assertEquals(firstUri, service.getCurrentItem().uri);
        assertSeeksTo(seekTo, seekTime);
        assertStopsAtZero();
    }

    /** Moves the seek bar to ms as the user does: the service seeks there and the current time shows timeLabel. */
    protected void assertSeeksTo(int ms, String timeLabel)
    {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        pump(0);
        assertEquals(ms, service.getCurrentPosition(), 100);
        assertEquals(timeLabel, text(R.id.time_current));
    }

    /** Stops from the menu: the service stops, the time goes back to zero and play shows. */
    protected void assertStopsAtZero()
    {
        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Taps the row at position: the service plays, that row is marked playing and the first row is not. */
    protected void assertTappedRowPlays(int position)
    {
        row(position).performClick();
        pump(200);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
    }

    /** As assertTappedRowPlays, and the service plays the track of that title, whose total time shows. */
    protected void assertTappedTrackPlays(int position, String title, String totalTime)
    {
        assertTappedRowPlays(position);
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(totalTime, text(R.id.time_total));
    }

    /** Shares from the options menu (sends playingText) and from the context menu of the row at position (sends chosenText). */
    protected void assertSharesPlayingAndChosen(String playingText, int position, String chosenText)
    {
        menuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(playingText, shared.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(position, "Share track");
        assertEquals(chosenText, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    protected void assertGoToCurrentTrackSaysThereIsNone()
    {
        menuItem(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    /** Up by the toolbar's arrow (its only image button) starts the home screen and finishes this one. */
    protected void assertUpArrowGoesHome()
    {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        }
        assertLeftForHome();
    }

    /** Up as the menu item android.R.id.home starts the home screen and finishes this one. */
    protected void assertUpMenuItemGoesHome()
    {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertLeftForHome();
    }

    private void assertLeftForHome()
    {
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Refresh shows a spinner until the feed is expanded and saved again; the rows and the track playing stay. */
    protected void assertRefreshSpinsUntilSaved(Function<S, PlaylistStatus> playlistStatus, int rowCount, String playingUri)
    {
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        pump(200);
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, playlistStatus.apply(screen));
        assertEquals(rowCount, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(playingUri, service.getCurrentItem().uri);
    }

    /** Opens the screen by open while the stand-in serves, asks for the track info of the live stream at position and checks its status. */
    protected void assertLiveStreamInfoShowsStatus(Runnable open, int position) throws IOException
    {
        AudioStubServer server = startStubServer();
        try
        {
            open.run();
            ShadowPausedAsyncTask.overrideExecutor(tasks::add);
            contextItem(position, "Track info");
            tasks.remove(0).run();
            pump(0);
            assertShowsStreamStatus(ShadowDialog.getLatestDialog());
        }
        finally
        {
            if (server != null)
                server.stop();
        }
    }

    /** Rotates the screen; the dialog it showed must show again. Returns that dialog. */
    protected Dialog assertDialogSurvivesRotation()
    {
        screen = controller.recreate().get();
        pump(0);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        return shown;
    }

    /** Rotates while the track info of the row at position is fetched, before the list is loaded again: the info with title and artist still follows. */
    protected void assertInfoFollowsRotationDuringFetch(int position, String title, String artist)
    {
        chooseFromContextMenu(position, "Track info");
        screen = controller.recreate().get();
        pump(0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(info instanceof ProgressDialog);
        assertTrue(info.isShowing());
        assertEquals(title, dialogText(info, R.id.title_text));
        assertEquals(artist, dialogText(info, R.id.artist_text));
    }

    /** Asks for the track info of the row at position: a progress dialog shows while it is fetched, then the info. Returns the info dialog. */
    protected Dialog assertTrackInfoFollowsProgress(int position)
    {
        chooseFromContextMenu(position, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        pump(0);
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Asks for the track info of the row at position and cancels while it is fetched: the task is dropped and no info follows. */
    protected void assertCancelledTrackInfoShowsNothing(int position, Supplier<MetadataTask> trackInfoTask)
    {
        chooseFromContextMenu(position, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        pump(0);
        assertFalse(progress.isShowing());
        assertNull(trackInfoTask.get());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Says yes to the question about modifying system settings, checks the settings screen it opens, allows there and comes back;
     * returns that screen's intent.
     */
    protected Intent allowWritingSettingsWhenAsked()
    {
        answer("To set a sound, allow this app to modify system settings.", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        return settings;
    }

    /** Checks the service the screen started last: SetRingtoneService, to set the track of that title as that type of sound. Returns its intent. */
    protected Intent assertSetsSound(String title, int type)
    {
        Intent set = nextService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(type, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        return set;
    }

    /**
     * With settings not yet writable, refuses for the row at position in turn: writing settings (nothing opens), the storage
     * explanation for refusedAfterExplanation (nothing asked), the storage permission for an alarm (nothing set); then grants storage.
     */
    protected void assertRefusalsSetNoSound(int position, String refusedAfterExplanation)
    {
        contextItem(position, "Set as notification sound");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());

        canWriteSettings(true);
        rationale(true);
        contextItem(position, refusedAfterExplanation);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        rationale(false);
        contextItem(position, "Set as alarm");
        assertEquals(3, answerPermissions(false));
        assertNull(nextService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
