/*
 * Shows a track list built from resource arrays, either directly or through a playlist manager
 * service whose loaded or expanded playlist arrives by broadcast. onStart binds a playback service
 * and registers receivers whose handlers drive the seek bar, time labels, play and pause buttons
 * and row states; onStop undoes each step. The playlist object is shared with the service: the
 * activity may adopt the service's instance, and several paths hand it back with setPlaylist.
 * Shuffle and repeat modes live in shared preferences. Track menus lead to setting a system sound
 * after two permission steps, or to a track info dialog filled by background tasks.
 */
package com.mivorio.dev516013.app688815;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both adapter listeners;
 * refreshTrackList passes this activity to PlaylistAdapter, so row taps reach onTrackClick and row
 * menus reach onCreateTrackMenu.
 */
public class Audio211772 extends MivorioActivity
implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener  {
    /**
     * Label resource id, -1 until onCreate resolves it once through AppInfo; both share paths use
     * it to name the app when there is no track text to share.
     */
    int appLabelResId = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the same title resource that onCreate puts on the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio211772_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that reconciles cache entries with the current playlist, the caching
     * preferences and the playback service, then redraws the rows if any entry changed. Its
     * activity field must be set before execute, since doInBackground dereferences it without a
     * check, and the pass reads activity fields and calls hasCachedFile off the UI thread. onStop
     * cancels the task, and each loop stops at the next item once cancelled.
     */
    final class CacheUpdateTask
    extends AsyncTask {
        /**
         * Owning activity, read from the worker thread for its playlist, both services, the
         * recycler view and the file checks.
         */
        Audio211772 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by every branch that writes a flag or status to the cache service, and returned
            // as a Boolean so onPostExecute knows whether the rows need redrawing.
            boolean changed = false;
            // Both the playlist and a bound cache service are required; with either missing the
            // pass writes nothing and reports false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled =
                        CachePrefs.isCacheEnabled();
                final boolean autoDownloadEnabled =
                        CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // True when the playback service is working on this same playlist; only then
                    // can a row be the service's current track.
                    final boolean playlistHasAudioService =
                            this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Starting from AudioItem.empty() gives isSameAs a non-null argument when the
                    // service is on another playlist, and the real current item is fetched only
                    // when the playlists match.
                    AudioItem serviceItem = AudioItem.empty();
                    if (playlistHasAudioService) {
                        serviceItem = this.activity.audioService.getCurrentItem();
                    }
                    final int itemCount = this.activity.playlist.size();
                    // The item count is read once before the loop, and isCancelled is checked
                    // before each item.
                    for (int ii = 0; ii < itemCount && !isCancelled(); ++ii) {
                        final AudioItem playlistItem =
                                this.activity.playlist.getItem(ii);
                        // Null items are skipped entirely.
                        if (playlistItem != null) {
                            final String fromUri = playlistItem.uri;
                            final boolean isCurrentItem =
                                    playlistItem.isSameAs(serviceItem);
                            // Entries the cache does not know get no download or stale-state
                            // fixes, though the current track still gets its status written
                            // further down.
                            if (this.activity.cacheService.containsItem(fromUri)) {
                                final CacheItem cacheItem =
                                        this.activity.cacheService.getItem(fromUri);
                                // The downloaded flag is cleared unless the
                                // caching preference is on and the cached file
                                // still exists on disk.
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && this.activity.hasCachedFile(fromUri))) {
                                    this.activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state =
                                        cacheItem.state;
                                // With auto-download on, queued entries are started for items that
                                // are downloadable and not live streams, using the same arguments
                                // as the plain Download menu action. Starting a download does not
                                // set changed, so rows redraw only when some other entry changed.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadAudio(playlistItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistHasAudioService || !isCurrentItem) {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, chosen by isStreaming, and PAUSED while it is
                            // paused. A stopped service leaves the status as it was. The write
                            // happens whether or not the cache held the URI before.
                            if (playlistHasAudioService && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int itemCount = this.activity.playlist.size();
                    for (int ii = 0; ii < itemCount && !isCancelled(); ++ii) {
                        final AudioItem playlistItem =
                                this.activity.playlist.getItem(ii);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            if (this.activity.cacheService.containsItem(uri)
                                    && this.activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter recyclerViewAdapter = this.activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Running reconcile pass, if any; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Receives the two result actions of SetRingtoneService; onStart registers it and onStop
     * unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev516013.app688815.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Non-null exactly while registered, between onStart and onStop; the same holds for the other
     * receiver fields.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles replies from the playlist manager service. A loaded or expanded playlist replaces
     * the playlist field, NOT_LOADED starts an expansion from the resource arrays, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is repointed later only when it has no playlist or already has this
                // one. For example, with the service playing another playlist, updateService is
                // false and that playback is left alone; with no service bound it is false too,
                // which keeps the setPlaylist call below from running on null.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes are taken from preferences before the swap and written onto the new
                // playlist, so the user's last choice wins over whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio211772_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list refresh so the new playlist already
                    // has the service's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Only the LOADED path saves here; an expansion asks the manager to save
                    // through the SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    // Uses the check made before the playlist field was replaced.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist makes the current time blink, as the
                    // Paused broadcast does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resource arrays; the result
                // comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio211772_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops even when the manager had no
                // playlist to hand back.
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus constant name; a missing extra is
                // ignored, while a name that matches no constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion failure has a visible effect, ending the spinner; other
                    // statuses are dropped.
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Mirrors playback service broadcasts in the controls. Every broadcast is dropped while the
     * service is on another playlist, so this screen never shows another playlist's progress or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the title and the pause button, stops the blink and rewinds
                    // the seek bar and time label to zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing rereads duration and position through updateSeekBar, which also
                    // restarts the one-second progress updates.
                    case Playing:
                        updateSeekBar();
                        updateControlVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the current time; the seek
                    // position is kept.
                    case Paused:
                        updateControlVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The field can be null after onStop, so the view is looked up again and
                        // cached before the reset.
                        SeekBar seekBar = Audio211772.this.seekBar;
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio211772.this.findViewById(R.id.seekbar);
                            Audio211772.this.seekBar = seekBar;
                        }
                        if (seekBar != null) {
                            Audio211772.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after each state change so their play marks follow the service; the
                // recycler view is used here without a null check.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra, 0 when missing, feeds both the bar progress and the
                // formatted current time; nothing happens while the seek bar field is unset.
                if (seekBar != null) {
                    int seconds = intent.getIntExtra("com.mivorio.dev516013.app688815.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormat.format(seconds));
                }
            }
            else if ("com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no-track string. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // is null or already the no-track string, in which case the new text is shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev516013.app688815.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title line; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Current playlist, shared with the playback service once handed over; onServiceConnected may
     * replace it with the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Set in onCreate from whether savedInstanceState is null; it lets the first list build or
     * service connection pick a starting track.
     */
    private boolean initialLoad;
    /**
     * Set once in onCreate; savePlaylistPosition and refreshTrackList use it to save and restore
     * the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Reads REPEAT_MODE from the activity-wide preference file, defaulting to OFF when unset. The
     * playlist and service fallbacks are reached only if no preferences object or no mode comes
     * back; a stored name that matches no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key with SEQUENTIAL as default, so the
     * stored preference rather than the playlist field decides the mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist carrying the id, modes and class name is published through the manager's static
     * setter, and the intent names the four arrays and the JSON file. The reply arrives at
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio211772_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist that onCreate builds directly.
        builder.id = "Audio211772/playlist_688815_516013_211772";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        final Playlist currentPlaylist = builder.build();
        // Published before startService runs, so it is in place when the EXPAND intent is
        // delivered.
        Audio211772_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio211772_track_files);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio211772_track_titles);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio211772_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio211772_track_types);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211772_playlist.json");
        // The manager is asked to store the result, which is why the receiver's EXPANDED branch
        // does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        this.startRefreshSpin();
    }

    /**
     * Sends a LOAD request carrying maxAgeInMillisecs as MAX_AGE_MILLISECS. Callers pass
     * DateUtils.DAY_IN_MILLIS or 0. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAgeInMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.LOAD", null,
                this, Audio211772_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211772_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(loadIntent);
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the same JSON file that
     * startPlaylistLoad reads. Called after a load and from onStop when the manager is idle.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.SAVE", null,
                this, Audio211772_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211772_playlist.json");
        Audio211772_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the first fully visible row in the activity's own preferences, with NO_POSITION stored
     * as 0, so refreshTrackList can scroll back to it. Player state and current track index are
     * written only when a playlist exists. Runs on every pause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a playback service is bound and its playlist matches this one by
     * isSamePlaylist. The receivers, the controls and seek handling all gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioServicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the static checker shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * pendingPermissionRequest takes the menu group 1 to 3 passed as soundType (ringtone,
     * notification, alarm), and pendingTrackIndex takes the track position passed as contextItemId.
     * Both survive the trip to the system settings screen and are read back in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int soundType, final int contextItemId) {
        // Stored before the dialog so onActivityResult can resume the request after the settings
        // screen returns.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = contextItemId;
        final DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen that lets this package write settings; the
                        // answer returns to onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516013.app688815"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    // Cancel, or any other button value, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        // Dismissing the dialog without a button also drops it.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), answerListener, cancelListener);
    }

    /**
     * Before API 23 writing is allowed without a check; from API 23 Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Menu group 1 to 3 and track position of a sound request waiting on permission; -1 in both
     * means none. onRequestPermissionsResult and onActivityResult read them and reset them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Second permission step for setting a sound. With WRITE_EXTERNAL_STORAGE already granted the
     * sound is set at once and the pending pair cleared. Otherwise the permission is requested
     * with the sound type as request code, so onRequestPermissionsResult can map code 1, 2 or 3
     * back to ringtone, notification or alarm; an alarm request, for example, goes out as code 3
     * and returns as TYPE_ALARM.
     */
    private void checkStoragePermission(final int soundType, final int contextItemId) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = contextItemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            final int requestCode = soundType;
            // When the platform says a rationale is due, a confirm dialog explains the request
            // first and only its OK button sends it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field, which still holds soundType unless the
                                // dialog flow cleared it.
                                ActivityCompat.requestPermissions(Audio211772.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        answerListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; other values set nothing but still
            // clear the pending pair.
            switch(soundType)
            {
                case 1:
                    setAsSound(contextItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(contextItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refreshed from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true in onServiceConnected and serviceStarting when bindService is
     * called. onStart binds only when both are false, which prevents a second bind while one is in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Created on first use and then reused, with showToast changing only its text.
     */
    private Toast toast = null;
    /**
     * Control tints, starting at the theme default until applyToolbarColors sets them; shuffle and
     * repeat switch between the two to show on or off.
     */
    private int activeTint = ThemeUtils.DEFAULT_CONTROL_COLOR;
    private int inactiveTint = ThemeUtils.DEFAULT_CONTROL_COLOR;
    private int toolbarColor;
    /**
     * Refresh action item, set in onCreateOptionsMenu only when needRefreshAction holds.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin requested while the refresh item did not exist yet, so onCreateOptionsMenu
     * can start it; it is also kept in saved state.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * Track info dialog state. The text fields and scroll offset fill the dialog in
     * onPrepareDialog, and all are saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the context menu request until the fetch
     * result or a cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch, cancelled when the user cancels the progress dialog.
     */
    MetadataTask trackInfoTask;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * A live stream URI equal to this value skips the metadata lookup and shows an empty status.
     * Read by isNewHtml and kept in saved state.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share line for an item: the title plus whichever of album, artist and year are
     * present in brackets, with the URI appended for remote items. A missing title gives the bare
     * URI and a null item an empty text; the result is then wrapped in the listening_to string.
     * For example, title Song, album A, no artist and year 1999 give Song (A, 1999).
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (!haveAlbum && !haveArtist && !haveYear) {
                    nowPlayingText = title;
                } else {
                    nowPlayingText = title + " (";
                    if (haveAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (haveArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // Remote items get their URI after the text, separated by one space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Tints the player controls. A foregroundColor of -1 takes the control color of the toolbar
     * theme when its attribute resolves; otherwise the given color is used. The inactive tint is
     * derived from the active one through the same theme. Play, pause, previous, next and both
     * time labels get the active tint, while shuffle and repeat start inactive until their update
     * methods recolor them.
     */
    private void applyToolbarColors(final int foregroundColor) {
        if (foregroundColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeTint = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            this.activeTint = foregroundColor;
        }
        this.inactiveTint = this.activeTint;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveTint = ThemeUtils.getInactiveControlColor(ThemeUtils.getThemedContext(this, resId),
                    this.activeTint);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL and any other
     * mode restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleButton(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service's playlist, the button and the
     * PLAYLIST_MODE preference, then shows toastMsg when it is not empty. Switching to SHUFFLE
     * reorders the activity playlist at once.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when hasSameOrder finds it differs from the
            // activity playlist, which was shuffled just above; when they match it is left as is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isCurrentPlaylist = false;
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    isCurrentPlaylist = true;
                }
                if (!isCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        // getShuffleMode reads this value on every later call.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
     * with the active tint, and ALL_TRACKS the plain drawable with the active tint.
     */
    private void updateRepeatButton(final Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes a repeat mode to the service, the playlist, the button and the REPEAT_MODE
     * preference, each step skipped when its target is missing, and toasts toastMsg when given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Checks the submenu items that match the stored modes before the menu shows. Any shuffle mode
     * other than SEQUENTIAL checks the on item, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemID = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemID = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        itemID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemID = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemID = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Brings the seek bar and time labels in line with the service. The view is looked up again on
     * each call because onStop clears the field. The bar is enabled only while the service plays
     * this playlist; once the track is prepared it gets the duration as maximum, the current
     * position, and one-second progress updates while playing. A position or duration of -1 shows
     * 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        SeekBar seekBar = this.seekBar;
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means playTrack or onStop cleared it, so the title is
                    // refreshed from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTimeMillis = audioService.getDuration();
                    if (totalTimeMillis != -1) {
                        setTotalTimeText(TimeFormat.format(totalTimeMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it is still on this playlist; the time
                // label follows the thumb whenever a service is bound, and changes made by code
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button shows only while the service is playing this playlist.
                updateControlVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the progress view in the refresh item. Without the item yet, refreshAnimating is set
     * so onCreateOptionsMenu starts the spin when it builds the menu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the progress view and any spin still waiting for the menu.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call and
     * otherwise given the new playlist; the list then scrolls to the row saved by
     * savePlaylistPosition. On a fresh creation with a service bound, track 0 starts when the
     * service is stopped, or paused on another playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            RecyclerView.Adapter recyclerViewAdapter =
                    recyclerView.getAdapter();
            if (recyclerViewAdapter == null) {
                recyclerViewAdapter =
                        new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio211772);
                recyclerView.setAdapter(recyclerViewAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerViewAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }
            if (initialLoad && playlist != null && audioService != null) {
                boolean isPlayingThis = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    isPlayingThis = true;
                }
                // A playing service, or one paused on this playlist, is not interrupted.
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isPlayingThis) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Selects a track and starts it through the playback service. The index is set even without a
     * service, but nothing is sent unless the adapter has an item at that position. The service
     * gets this playlist with start position 0 and no position restore, then a play intent
     * carrying TRACK_INDEX. titleView is cleared so the next updateSeekBar refreshes the title;
     * without a binding the service is bound, otherwise the seek bar updates now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already be set, as onCreate does.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Cached on first use; the blink timer and the state handlers toggle its visibility.
     */
    private TextView currentTimeView;
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView totalTimeView;
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Cached on first use and cleared by playTrack and onStop so the view is looked up again.
     */
    private TextView titleView;
    /**
     * Last title text, including the no-track string; the state handlers compare against it and it
     * is kept in saved state.
     */
    private String statusText;
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder("Audio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Names a RingtoneManager sound type for messages. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(final int soundType) {
        String typeName = "";
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }
    /**
     * Both buttons report to answerListener, which tells them apart by its which argument; back or
     * outside taps reach cancelListener.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener answerListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, answerListener).setNegativeButton(android.R.string.cancel, answerListener).setOnCancelListener(cancelListener).create().show();
    }

    // False only on devices without a phone radio
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. External
     * storage must be mounted and the position valid for the playlist. Live streams are refused,
     * and so is a ringtone on a device without a phone radio; each refusal shows a long toast. The
     * service is sent the item, the asset folder and the type, and its answer comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int contextItemId, final int soundType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null and leads to the selected-item error toast.
                if (playlist.isValidIndex(contextItemId)) {
                    item = playlist.getItem(contextItemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track position, which onContextItemSelected reads back. Track info is offered only when the
     * item exists, and the ringtone entry also needs a phone radio. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop always go to the service
     * when one is bound. Previous and next go to the service while it plays this playlist;
     * otherwise they only move the playlist's own index and redraw the rows, with a toast when
     * there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts from its current index, or
                    // from 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
     * the permission was granted and a request is still pending, the flow moves on to the storage
     * step; when it was not granted, the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts on a track menu choice. The item id is the track position from onCreateTrackMenu, and
     * the group id picks the action. Sound groups 1 to 3 check write-settings first and then
     * storage permission. Groups 11 to 19 drive downloads, playback and stored progress for one
     * track. Each known group counts as handled even when its preconditions fail, and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int contextItemId = item.getItemId();
        // A -1 id skips every case and goes to the base class.
        if (contextItemId != -1) {
            switch (item.getGroupId()) {
                case 1: { // Ringtone
                    if (allowRingtone) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermission(1, contextItemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, contextItemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: { // Notification
                    if (allowNotificationSound) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermission(2, contextItemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, contextItemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: { // Alarm
                    if (allowAlarmSound) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermission(3, contextItemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, contextItemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: { // Share
                    if (allowShare) {
                        // Shares the row's text from getNowPlayingText, falling back to the app
                        // name; a missing item or playlist shows an error toast instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(contextItemId);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appLabelResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is kept for onPrepareDialog, which starts the fetch when
                            // the progress dialog is shown.
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemId);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // With the cache service bound the download starts directly, its third
                            // argument true where plain Download passes false; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true goes to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri,
                                        false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemId);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Same as download and play, with autoplay false in both routes.
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri,
                                        false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs a bound cache service; there is no intent route.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(contextItemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    playTrack(contextItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(contextItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist; both clear the start position and position restore before sending
                // the intent.
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(contextItemId)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(contextItemId)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                // On the current track the service seeks to 0; on any track a bound cache service
                // gets its stored progress reset to 0. Rows redraw only when one of these
                // happened.
                case 18: { // Reset position
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean needPlaylistRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(contextItemId)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(contextItemId), 0);
                            }
                            needPlaylistRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(contextItemId), 0);
                            needPlaylistRefresh = true;
                        }
                        if (needPlaylistRefresh) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent to
                // AudioCacheService when not bound.
                case 19: { // Delete file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI",
                                        audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service is on this playlist;
     * in every other case play shows and pause hides. For example, passing true while the service
     * plays another playlist still shows the play button.
     */
    private void updateControlVisibility(final boolean isPlaying) {
        boolean show = false;
        if (isPlaying) {
            show = isPlayingThisPlaylist();
        }
        // Both buttons are cached on first lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connection the cache service is taken from the binder's reference and switched to this
     * screen's cache file; on disconnect the bound flag and the pending holder are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio211772_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingTaskHolder = null;
        }
    };

    /**
     * Feature switches for the track and options menus; the sound and share switches are checked
     * both when the menu is built and when an item is chosen.
     */
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;

    /**
     * Receives the storage permission answer. Request codes 1 to 3 are the sound types sent by
     * checkStoragePermission and set the pending track as ringtone, notification or alarm when
     * granted. Other codes go to the base class. The pending pair is cleared after any answer,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Connection to the playback service, opened in onStart or playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service from the binder, refreshes the seek bar and blinks the time if the
            // service is paused on this playlist, then reconciles the two playlists.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            boolean setInitialTrack = false;
            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this one, starting at 0 with
                // no position restore.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // initialLoad is true only for a fresh creation. Clearing it here keeps
                // refreshTrackList from selecting track 0 a second time, whichever of the two
                // runs first. As there, track 0 is selected only when the service is stopped, or
                // paused on another playlist.
                if (initialLoad) {
                    setInitialTrack = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist));
                    initialLoad = false;
                }
            }
            // playTrack runs after the reconcile so it sends the playlist the service now shares.
            if (setInitialTrack) {
                playTrack(0);
            }
            // The buttons reflect the stored modes, not the service's.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Both service fields stay null until their connection reports in.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioCacheStore pendingTaskHolder;

    /**
     * Each tick flips the current time label between visible and invisible; the Paused handler
     * starts it and the other state handlers stop it and make the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {
        if (currentTimeView != null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    } });
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread; fetch results from other threads are posted
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar once a second while the service plays, rescheduling itself through the
     * seek bar. It stops when playback stops, when no service is set or when onStop has cleared
     * the seek bar field. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio211772.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    private static boolean isFirstRun = true;
    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Saves what onCreate needs to rebuild a track info request or dialog, plus the refresh and
     * title state. The dialog's scroll offset is read from the live view only while the dialog is
     * showing; otherwise none is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(Constants.PENDING_TRACK_ITEM_KEY, pendingTrackItem);
        }
        outState.putString(Constants.LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(Constants.SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(Constants.TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(Constants.TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(Constants.TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(Constants.TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(Constants.TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(Constants.TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(Constants.TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(Constants.START_PROGRESS_ANIMATION_KEY, refreshAnimating);
        outState.putBoolean(Constants.NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(Constants.PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(Constants.STATUS_TEXT_KEY, statusText);
    }

    /**
     * Keys for the saved instance state written in onSaveInstanceState and read in onCreate.
     */
    private static class Constants
    {
        private Constants()
        {
        }
        final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
        final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
        final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
        final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
        final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
        final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
        final static String START_PROGRESS_ANIMATION_KEY = "StartProgressWhenActionReady";
        final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
        final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
        public static final String STATUS_TEXT_KEY = "StatusText";
        final static String PENDING_TRACK_ITEM_KEY = "GettingTrackInfo";
        final static String LAST_BAD_HTML_KEY = "LastBad7Html";
        final static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
        final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    }

    /**
     * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog runs on every
     * show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Fills the track info fields for a live stream. A non-empty status puts the stream's song
     * under the item title after a blank line and builds a five-line block: online or offline from
     * serverStatus, then current, peak and maximum listeners and bitrate. For example, title Radio
     * with song X gives Radio, an empty line, then X. An empty or null status leaves only the
     * title. Album, artist and year are emptied so their sections hide.
     */
    private void setShoutcastTrackInfo(final AudioItem item, final ShoutcastStatus result) {
        if (result != null && result != ShoutcastStatus.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline +
                        result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            if (result.serverStatus != 0) {
                trackInfoShoutcast = getString(R.string.metadata_status_online);
            }
            else {
                trackInfoShoutcast = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes a live stream lookup result, and is also called from onPrepareDialog with an empty
     * status. The task and pending item are cleared at once, possibly off the UI thread, while the
     * dialog swap runs through the handler: the progress dialog is removed and the info dialog
     * shown with a scroll offset of 0.
     */
    void onTrackInfoFetched(final AudioItem item,
                                    final ShoutcastStatus result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                setShoutcastTrackInfo(item, result);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewHtml(item.uri);
            } });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks the disk for the cache service's file path of a URI. Runs on the CacheUpdateTask
     * thread; false without a bound service or for a null or empty URI.
     */
    private boolean hasCachedFile(final String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Carries the service's current track over into the given playlist and hands it to the service
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds this very instance the index is already shared, and only
                // the player state is copied below.
                if (servicePlaylist != playlist) {
                    // A different playlist in the service is left untouched, and the new one is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when its item matches the service's current
                    // item; otherwise that item is searched in the new playlist, first as an item
                    // and then by URI. For example, if the service's index 3 now holds another
                    // track and the current track sits at index 5 of the new list, index becomes
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1, fails isValidIndex and leaves the new
                    // playlist's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied from the service so the rows can show it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Back from being stopped, an expandable playlist is refreshed according to the manager's
     * status: one that was expanded is expanded again, and one that was saved is loaded with a
     * one-day age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio211772_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED){
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Leaving the screen saves the playlist unless the manager is still saving or expanding, and
     * cancels the cache pass.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio211772_PlaylistManager.isSavingOrExpanding(Audio211772.this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding and receiver removal mirror the bind and registrations in onStart. The fields
        // are reset so the next onStart binds and registers again. A bind still pending is
        // unbound too.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service with the START action, registers the receivers for the service,
     * the ringtone service and the playlist manager, and refreshes the seek bar. Each registration
     * is skipped when its receiver field is set, which keeps repeated starts from registering
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound &&
                !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev516013.app688815.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516013.app688815.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * A swatch of -1 keeps the control bar's background; the control color is passed on, where -1
     * again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgba, int controlColor) {
        if (toolbarSwatchRgba != -1) {
            toolbarColor = toolbarSwatchRgba;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(controlColor);
    }

    /**
     * Set when the framework asks for a non-configuration instance and cleared on each pause.
     */
    private boolean retainingInstance;

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state, then either builds the playlist from resources or starts a manager load. Ends
     * by applying the theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio211772_activity_title);

        // The control bar layout is inflated into the stub; with NO_ID the inflated view keeps the
        // id from its own layout. A null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without null checks here and later, so the layout must contain
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // True when a track info request was pending at save time; it makes the load below ask for
        // a maximum age of 0.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(Constants.SHOWING_TRACK_INFO_KEY);
            lastBadHtml =
                    savedInstanceState.getString(Constants.LAST_BAD_HTML_KEY);
            pendingTrackItem =
                    savedInstanceState.getParcelable(Constants.PENDING_TRACK_ITEM_KEY);
            if (pendingTrackItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(Constants.TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                    savedInstanceState.getString(Constants.TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                    savedInstanceState.getString(Constants.TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                    savedInstanceState.getString(Constants.TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                    savedInstanceState.getString(Constants.TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                    savedInstanceState.getString(Constants.TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY =
                    savedInstanceState.getInt(Constants.TRACK_INFO_SCROLLY_KEY, 0);
            statusText =
                    savedInstanceState.getString(Constants.STATUS_TEXT_KEY);
            // A restored title text is shown at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating =
                    savedInstanceState.getBoolean(Constants.START_PROGRESS_ANIMATION_KEY);
            needRefreshAction =
                    savedInstanceState.getBoolean(Constants.NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(Constants.PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Only a fresh creation may auto-select a starting track.
        initialLoad = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of a day, or 0 while track info is being restored, and the refresh action is
        // enabled. A plain playlist is built at once from the four track arrays and shown.
        if (!Audio211772_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio211772_track_types, R.array.Audio211772_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || haveTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio211772/playlist_688815_516013_211772";
                builder = builder.addTracks(this, R.array.Audio211772_track_files,
                        R.array.Audio211772_track_titles,
                        R.array.Audio211772_track_descriptions,
                        R.array.Audio211772_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            // With the manager busy, a fresh creation recomputes whether the playlist can expand,
            // while a restored one keeps its saved flags; an expansion in progress gets the
            // spinner. The manager's broadcast later brings the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio211772_track_types, R.array.Audio211772_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio211772_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's control color.
        applyToolbarColors(-1);
    }

    /**
     * Share is pinned as an always-visible action or removed. The refresh item is kept only when
     * needRefreshAction holds, and a spin requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles options. Shuffle items and unknown ids report false and also go to the base class;
     * repeat items do so only without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The list position is saved first so the rebuilt list returns to the same row.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            // Share text comes from the service when its track is prepared, with the URI added for
            // remote items, then from the playlist's current item, then from the app name.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Menu choices change the mode without a toast, unlike the buttons.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            default:
            {
                result = false;
                break;
            }
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds each dialog once. The info dialog's view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK or cancel clears showingTrackInfo, which the saved state
     * records.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next show builds it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Starts a track info fetch each time the progress dialog is shown, and fills the info dialog
     * each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_PROGRESS_DIALOG) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams use a metadata lookup that reports to onTrackInfoFetched through
                // the listener; a URI equal to lastBadHtml skips it and shows an empty status.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask2 shoutcastTask = new MetadataTask2(new Audio211772ShoutcastListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else {
                        onTrackInfoFetched(item, ShoutcastStatus.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Shared callback for asset and file lookups: clears the task state, then on
                    // the UI thread swaps the progress dialog for the info dialog.
                    final InfoCallback listener =
                            new InfoCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                                trackInfoTitle = null;
                                                trackInfoArtist = null;
                                                trackInfoAlbum = null;
                                                trackInfoYear = null;
                                                trackInfoDescription = null;
                                                // A null info still shows the dialog, filled from
                                                // the item.
                                                if (info != null) {
                                                    trackInfoTitle = info.getTitle();
                                                    trackInfoArtist = info.getArtist();
                                                    trackInfoAlbum = info.getAlbum();
                                                    trackInfoYear = info.getYear();
                                                    trackInfoDescription = info.getDescription();
                                                }
                                                trackInfoShoutcast = "";
                                                // An empty title falls back to the item's
                                                // title and a null description to the item's
                                                // description. Other missing fields become empty
                                                // strings, which hide their sections.
                                                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                                    trackInfoTitle = item.title;
                                                }
                                                if (trackInfoAlbum == null) {
                                                    trackInfoAlbum = "";
                                                }
                                                if (trackInfoArtist == null) {
                                                    trackInfoArtist = "";
                                                }
                                                if (trackInfoYear == null) {
                                                    trackInfoYear = "";
                                                }
                                                if (trackInfoDescription == null) {
                                                    trackInfoDescription = item.description;
                                                }
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }
                            };
                    // Assets are opened here on the UI thread and the descriptor handed to the
                    // task; other items go to the file task by URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // A non-empty asset folder is prefixed, so folder tracks and URI a.mp3
                            // give tracks/a.mp3.
                            String assetFolder = playlist.assetFolder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + item.uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after recreation without one, the progress
                // dialog is removed on a later pass of the message loop and the user is told.
                if (handler != null) {
                    handler.post(new Audio211772FailureRunnable(this));
                }
            }
        }
        else if (id == TRACK_INFO_DIALOG) {
            // Each section is hidden with its heading and line when its text is null or empty;
            // only the title falls back to a no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied after the text is laid out, by
                        // posting to the scroll view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            } });
                        }
                    }
                }
            }
        }
    }
}
