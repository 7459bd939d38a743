/*
 * Shows one screen's track list with play, pause, seek, previous, next, shuffle and repeat
 * controls that drive a separately running AudioService. onCreate either builds the list directly
 * from resource arrays or asks Audio211770_PlaylistManager to load or expand it, and the manager's
 * broadcasts deliver the finished list to PlaylistManagerReceiver. onStart binds the player
 * service and registers receivers; onServiceConnected and the receivers reconcile this activity's
 * Playlist with the service's, and onStop saves, unbinds and unregisters. Shuffle and repeat modes
 * live in a shared preferences file read by getSavedShuffleMode and getSavedRepeatMode, while
 * scroll position and player state go to the activity's own preferences. The long-press menu sets
 * a track as a ringtone, notification or alarm sound through a two-step permission flow, shares
 * it, or fetches its tags or stream status into dialogs 3 (progress) and 2 (details).
 */
package com.mivorio.dev516013.app688815;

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
import android.support.v4.view.MenuItemCompat;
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

public class Audio211770 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Resource id of the app label, -1 until onCreate resolves it through AppInfo.getLabelResId;
     * the share actions use it for the app-name text when no track label is available.
     */
    int appLabelResId;
    private static boolean initialized = true;
    /**
     * One checker shared by every instance, created in the static block below; isParentReachable
     * asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker sParentChecker;
    /**
     * Background colour of the music_controls row, stored only when onToolbarSwatchReady receives
     * a swatch other than -1.
     */
    private int swatchColor;
    /**
     * Context menu group of a set-as-sound request still waiting on a permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 for none. It is also the request code sent with the storage
     * permission request, so onRequestPermissionsResult can tell the three apart.
     */
    private int pendingPermissionType;
    /**
     * Row index that the pending set-as-sound request applies to; -1 when nothing is pending. It
     * is always cleared together with pendingPermissionType.
     */
    private int pendingTrackIndex;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's list. When the bound service already holds a list that isSamePlaylist matches,
     * this field is pointed at the service's instance, so both sides see the same current index
     * and state.
     */
    private Playlist playlist;
    private AudioCacheStore cacheMonitor;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode;
    /**
     * Last text passed to setTrackTitleText, kept even if the title view is not yet found; it is
     * saved in the bundle and compared with the no_track string by the service receiver.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the previous
     * one.
     */
    private Toast toast;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour for active controls and labels; applyThemeColors derives it from the toolbar theme or
     * takes the colour handed in.
     */
    private int iconColor;
    /**
     * Colour for inactive indicators, derived from iconColor; shuffle and repeat use it when their
     * mode is off.
     */
    private int tintedIconColor;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set when a bind to the player service is requested. It is not cleared on connection, so it
     * stays true until onStop, which unbinds whenever either flag is set.
     */
    private boolean serviceStarting;
    private ServiceConnection playerConnection;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description area, restored after recreation and reset to 0
     * each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the values dialog 2 displays. Each is filled either from stream
     * status or from file tags, and all of them go into the saved bundle so an open dialog
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; non-null means a fetch is in flight. It is saved as a
     * Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata or tag task, kept so dialog 3's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URL compared against in differsFromLastBadUrl; a live stream with this URL skips the status
     * fetch. It is volatile, so a write from any thread is seen by the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list must come from the playlist manager rather than straight from the resource
     * arrays; it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean freshStart;
    /**
     * Set when the framework retains a non-configuration instance, and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item, or null while the menu does not exist yet or has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be showing; the dialog's OK and cancel clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The four enabled flags and shareActionEnabled are set true in the constructor and gate the
     * matching context-menu and action-bar entries.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Drives the blinking of the current-time label while playback on this list is paused.
     */
    private BlinkTimer progressBlinker;
    /**
     * Visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible =false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * callbacks from background tasks use it to touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar once a second and reposts itself only while the service reports
     * playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    static {
        sParentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets every default and builds the two connections and runnables once per instance, so
     * bindService and unbindService always receive the same ServiceConnection object, as unbinding
     * requires.
     */
    public Audio211770() {
        appLabelResId = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        iconColor = ThemeUtils.DEFAULT_CONTROL_COLOR;
        tintedIconColor = ThemeUtils.DEFAULT_CONTROL_COLOR;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder; its serviceReference yields the AudioService
                // instance, and any other binder type fails at this cast.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Runs only after audioService is set, because updateSeekBar reads duration,
                // position and state from it.
                updateSeekBar();
                // If the service is already paused on this screen's list when the bind completes,
                // the time label starts blinking so that the paused state is visible right away.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // A service list that isSamePlaylist matches is adopted so both sides share one
                // instance; an empty or absent service list is replaced by this screen's list. A
                // service already on a different non-empty list is left alone, so it keeps playing
                // that list.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio211770.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio211770.this.playlist = servicePlaylist;
                            // startPosition is reset and position restore is turned off, so the
                            // next track starts from its beginning. The same pair follows every
                            // setPlaylist in this class.
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(Audio211770.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                    }
                    // Runs only on a fresh launch; the flag is cleared so the first track is
                    // started at most once. As in setupTrackList, it starts only when the service
                    // is stopped, or paused on a different list.
                    if (freshStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !Audio211770.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(0);
                        }
                        freshStart = false;
                    }
                }
                // Icons come from the saved preferences, which the reconciliation above never
                // changes.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared here; audioService keeps its last value.
                serviceBound = false;
            }
        };
        cacheBound = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same binder contract as the player connection: the ServiceBinder's
                // serviceReference yields the cache service.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // Points the cache service at this screen's own cache file, so its entries are
                // kept apart from those of other screens.
                cacheService.switchCacheFile("Audio211770_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                // Drops the cache monitor together with the binding.
                cacheMonitor = null;
            }
        };
        // The runnable is one blink step. Starting from blinkVisible false, the first tick hides
        // the label and sets the flag, the second shows it and clears it, and so on.
        progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        // VISIBLE and INVISIBLE both keep the label's space in the layout,
                        // so the controls row does not shift while the label blinks.
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Flipped even when the same state is reapplied, so ticks always alternate.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service rather than waiting for broadcasts, so the bar moves smoothly during
        // playback.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getCurrentPosition();
                        // The service reports -1 when it has no position, for example before the
                        // track is prepared; the label then shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Reposts to the seek bar's queue one second later only while playing;
                            // once playback stops the chain ends and updateSeekBar must start it
                            // again.
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * One listener serves both buttons, so it must switch on the which argument to tell OK from
     * Cancel; a back press reaches the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request first, because the system settings screen returns later through
     * onActivityResult and needs both values to continue.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    // BUTTON_NEGATIVE, cancelling, or any value other than BUTTON_POSITIVE drops
                    // the pending action.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio211770.this.pendingPermissionType = -1;
                        Audio211770.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user lets this app change system
                        // settings, named by this app's package in the data URI. Request code 50
                        // is the one onActivityResult checks.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516013.app688815"));
                        Audio211770.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio211770.this.pendingPermissionType = -1;
                        Audio211770.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio211770.this.pendingPermissionType = -1;
                Audio211770.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound, after write-settings access is in place: external storage
     * write permission. If it is already held the action runs at once; otherwise a request is
     * made, with a rationale dialog first when the platform asks for one.
     */
    private void setAsSoundWithPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio211770.this.pendingPermissionType = -1;
                                Audio211770.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to the sound to set. The
                                // field is read here because the click arrives later.
                                ActivityCompat.requestPermissions(Audio211770.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio211770.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio211770.this.pendingPermissionType = -1;
                                Audio211770.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio211770.this.pendingPermissionType = -1;
                        Audio211770.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system prompt is shown directly; the pending
                // values stay set until the result arrives.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
            }
        }
        else {
            // Menu types map to setAsSound codes as 1 to 1, 2 to 2 and 3 to 4; for example an
            // alarm request from group 3 becomes setAsSound(index, 4), which getSoundTypeName
            // reports as the alarm sound.
            switch (pendingPermissionType) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after acting, so a later permission result cannot repeat the action.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is forwarded as is.
     * The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The explicit component class makes the intent reach only the playlist manager service.
        final Intent intent = new Intent("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.LOAD", null, this, Audio211770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211770_playlist.json");
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With metadata, the song title follows the
     * item title after a blank line. The stream block lists status, listeners, peak, maximum and
     * bitrate, one per line. Null metadata, or the ShoutcastStatus.empty() instance (compared by
     * identity), leaves only the item title. An empty stream text hides that section. Artist,
     * album and year are always blanked, so their sections are hidden.
     */
    private void fillStreamTrackInfo(final AudioItem item, final ShoutcastStatus metadata) {
        if (metadata != null && metadata != ShoutcastStatus.empty()) {
            // Platform line separator, used between the title and the song and between each stream
            // statistic.
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            // A serverStatus of 0 shows offline and any other value online. The listeners line is
            // built from two numbers, current then unique.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.serverStatus != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the list item in every case, so it shows even when no stream
        // metadata arrived.
        this.trackInfoDescription = item.description;
    }

    /**
     * Callback for live-stream status; it may arrive off the main thread, so the dialog work is
     * posted to the handler.
     */
    void showStreamTrackInfo(final AudioItem item, final ShoutcastStatus metadata) {
        // Cleared at once so a recreation from here on does not start the same fetch again.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown; removeDialog
                    // also discards it, so the next request builds a fresh one.
                    Audio211770.this.removeDialog(3);
                    Audio211770.this.fillStreamTrackInfo(item, metadata);
                    Audio211770.this.trackInfoScrollY = 0;
                    Audio211770.this.showingTrackInfo = true;
                    Audio211770.this.showDialog(2);
                    Audio211770.this.differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active colour; every other mode resets the
     * plain shuffle drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Changes this screen's list first, then the service's, then the icon, then the saved
     * preference, and shows the message last. A null or empty message, as passed from the options
     * menu, shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            // Turning shuffle off only changes the mode field; the order already shuffled stays as
            // it is.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameOrder reports that it differs from
            // this activity's list. A matching list was already shuffled just above and is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // The same shared file is read by getSavedShuffleMode and getSavedRepeatMode, so the name
        // and keys here must match those readers.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change synchronously, so the next read sees the new mode.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable
     * in the active colour, and ALL_TRACKS the plain drawable in the active colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the service, this screen's list, the icon and the saved preference in that order;
     * either side may be missing and is then skipped.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * False without a bound cache service, and for a null or empty URL; otherwise it asks the
     * cache service for the local path and checks that the file exists.
     */
    private boolean isCachedFileAvailable(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * A null URL yields false, so no status fetch starts. While lastBadHtml is null every non-null
     * URL yields true.
     */
    private boolean differsFromLastBadUrl(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Called when a freshly loaded or expanded list replaces this screen's list. A service list
     * with a different identity is left alone; otherwise the new list takes over the service's
     * current track and state and is handed to the service.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds this screen's own instance, no index has to be
                // carried over.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only while the item at that
                    // index is the service's current item. Otherwise the current item is looked up
                    // in the new list, first as an item and then by URI. Example: a current item
                    // found nowhere leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reflects what the service is doing
                // before the service receives it.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startPosition is reset so the service does not seek into the next track.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A controlColor of -1 means derive the active colour from the toolbar theme; any other value
     * is used as is. With -1 and no toolbar theme, iconColor keeps its earlier value.
     */
    private void applyThemeColors(final int controlColor) {
        if (controlColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.iconColor = controlColor;
        }
        // The inactive colour starts equal to the active one and is replaced only when a toolbar
        // theme exists.
        this.tintedIconColor = this.iconColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintedIconColor = ThemeUtils.getInactiveControlColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.iconColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.iconColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive colour here whatever their mode; updateModeIcons sets
        // the mode colours when it next runs.
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintedIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintedIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.iconColor);
        }
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio. A missing TelephonyManager counts
     * as telephony being present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs the checks in order: storage mounted, a list present, the index valid with an item
     * there, not a live stream, and telephony for a ringtone. Only then does SetRingtoneService
     * receive the item, the list's asset folder and the sound code. soundType must be 1, 2 or 4,
     * because getSoundTypeName throws for any other value.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // Only the ringtone, code 1, is refused on a device without a voice radio;
                        // notification and alarm sounds still proceed.
                        if (!this.hasTelephony() && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                        else {
                            // The service works in the background and reports through the
                            // RINGTONE_SET and ERROR broadcasts that onStart registers.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the setAsSound codes 1, 2 and 4, not the menu types 1 to 3. For example 3
     * throws, while 4 returns the alarm sound name.
     */
    private String getSoundTypeName(final int type) {
        String string;
        switch (type) {
            case 1: {
                string = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                string = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                string = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return string;
    }

    /**
     * Stores the text before looking up the view, so it is saved in the bundle even when the view
     * is missing.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Without a menu item yet, the request is only remembered; onCreateOptionsMenu applies it once
     * the refresh item exists.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            // Replaces the refresh icon with the progress layout until hideRefreshProgress removes
            // it.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Also forces the label visible, so it is not left hidden when the blink stops on an off tick.
     * With no label view, the timer is left as it is.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Finds the seek bar if it has not been looked up yet, then zeroes both the bar and the time
     * label.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Reads the modes from the saved preferences, not from the list.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    /**
     * Puts a new, empty playlist in the manager as the current one, then asks the manager to fill
     * it from the resource arrays and save it. The id and the file name must match those used
     * in onCreate and loadPlaylist. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * status ERROR_EXPANDING; both hide the refresh progress.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio211770_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio211770/playlist_688815_516013_211770";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getSavedShuffleMode();
        playlistBuilder.repeatMode = this.getSavedRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio211770_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211770_track_files);
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211770_track_titles);
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211770_track_descriptions);
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211770_track_types);
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211770_playlist.json");
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING arrives.
        this.showRefreshProgress();
    }

    /**
     * Hands the list to the manager through its static current-playlist slot and asks it to write
     * the same JSON file that loadPlaylist reads; PlaylistManagerReceiver takes no action on the
     * resulting PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.SAVE", null, this, Audio211770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211770_playlist.json");
        Audio211770_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Saves into this activity's own preferences, separate from the shared mode file. listIndex is
     * the first fully visible row, and becomes 0 when no row is fully visible, for example during
     * a partial scroll.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Builds the share label. Examples: title "Song", artist "A", year "2001" gives "Song (A,
     * 2001)"; album "B" alone gives "Song (B)"; year alone gives "Song (2001)". A remote item gets
     * a space and its URI appended. Without a title the URI alone is used, or an empty label if
     * that is missing too.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String titleLabel = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = titleLabel + " (";
                    if (hasArtist) {
                        String withArtist = withDetails + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        titleLabel = withArtist;
                    }
                    else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                        titleLabel = withDetails;
                    }
                    else {
                        titleLabel = withDetails;
                        if (hasYear) {
                            titleLabel = withDetails + year;
                        }
                    }
                    titleLabel += ")";
                }
                label = titleLabel;
                if (audioItem.isRemote()) {
                    label = titleLabel;
                    if (titleLabel.length() > 0) {
                        label = titleLabel + " ";
                    }
                    label += audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    label = audioItem.uri;
                }
                else {
                    label = "";
                }
            }
        }
        // The label is always wrapped in the listening_to format string, even when empty.
        return this.getString(R.string.listening_to, new Object[] { label });
    }

    /**
     * The stored name goes through valueOf, which throws for a name not in the enum. The fallback
     * to the list, then the service, then OFF is reached only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode: valueOf throws on an unknown stored name, and the list,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current list, so the
     * RecyclerView keeps a single adapter instance.
     */
    private void setupTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio211770));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Scrolls back to the row savePlaylistState stored, or to row 0 when none was stored.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // On a fresh launch the first track is auto-played here or in onServiceConnected,
            // whichever first has both a list and a service.
            if (this.freshStart && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
                this.freshStart = false;
            }
        }
    }

    /**
     * Moves the list's current index before anything else. Playback starts only when the adapter
     * has an item at that index and the service is bound. The play request goes through
     * startService as well as the binding, so the service keeps running after this activity
     * unbinds.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (((playlistAdapter != null) ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setRestorePosition(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            this.trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind, and the
            // connection callback completes the setup.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up again on each call because onStop clears the field. It is enabled only
     * while the service is on this screen's list; otherwise it is disabled and left unchanged.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units the service reports.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second polling chain of progressUpdater while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Listener for user drags: a drag seeks the service only while it is on this list,
                // but the time label follows the thumb either way. Progress changes made by code
                // carry fromUser false and are ignored here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons reflect the service's current playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a list, and isSamePlaylist matches the
     * service's list. Most controls act on the service only under this condition.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only when playback is running on this screen's list; in every other case
        // Play is shown. The other is GONE, so only one of the two buttons takes space.
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a voice radio as well as the flag, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio211770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The checker decides reachability from this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio211770.sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. With the grant now in place
     * and a request pending, the flow moves on to the storage permission step; without the grant
     * the pending request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles all control-row buttons by view id; each branch returns so only one action runs per
     * click.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play needs a bound service: this screen's list is handed over and its current
                // index played, or index 0 when there is no list. Without a service the click does
                // nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            // While the service is on this list, the service moves to the previous track;
            // otherwise only the list's current index moves, the rows are refreshed and nothing
            // plays.
            if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the list's
            // field.
            if (id == R.id.indicator_shuffle) {
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row position set in onCreateTrackMenu; -1 goes straight to the
        // superclass.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a system sound. When the app may already write settings the
                // storage permission step follows; otherwise the user is asked for write-settings
                // access first, and the flow resumes in onActivityResult.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        // The share text is the track label, or the app-name text if the label
                        // comes out empty; no intent is sent when the list or the item is missing.
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String s;
                                if ((s = this.buildTrackLabel(item)).length() == 0) {
                                    s = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appLabelResId) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Records which item the info is for; showDialog(3) then shows the
                            // progress dialog, and onPrepareDialog starts the fetch.
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Downloading only applies to downloadable items that are not live
                        // streams. With the cache service bound the call is direct; otherwise a
                        // DOWNLOAD intent starts the service with autoplay set, so the service
                        // gets the URI either way.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadAudio(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Same as the previous group but with autoplay off.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadAudio(item.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service is on this list and the row is the
                    // list's current track; any other row is ignored.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = true;
                        // Resets the row's saved position to 0. For the track now playing the
                        // service also seeks to 0. changed stays true when any reset happened, so
                        // the rows are refreshed; with no cache service and a row that is not
                        // current, nothing is done.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestorePosition(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                            }
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Deletes the cached audio directly when bound, otherwise through a
                            // DELETE intent to the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.deleteAudio(item.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Groups not handled here go to the superclass, and its answer is returned.
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The superclass runs first; the views searched for below exist only after it has run.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio211770_activity_title);
        // The controls stub must be inflated before the buttons are looked up, or every lookup
        // below returns null.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of
            // taking one from the stub. onToolbarSwatchReady looks the controls up by
            // R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is required; unlike the buttons, it is not null-checked.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppInfo.getLabelResId(this);
        }
        boolean trackInfoPending;
        // Restores the info dialog, title, refresh and expandability state written in
        // onSaveInstanceState, under the same keys.
        if (bundle != null) {
            final boolean wasShowing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch in flight or an open info dialog counts as pending info; it forces
            // loadPlaylist below to take the saved list regardless of age.
            trackInfoPending = this.pendingTrackInfoItem != null || wasShowing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // freshStart is true only for a fresh creation with no saved state. It is consumed
        // once, by setupTrackList or by onServiceConnected, to auto-play the first track.
        // Recreation after a rotation never starts playback by itself.
        this.freshStart = bundle == null;
        // When the manager is idle, the list is either requested from it (expandable lists) or
        // built straight from the resource arrays and shown. When the manager is already busy, for
        // example after a rotation mid-load, nothing is requested and the coming broadcast
        // delivers the list.
        if (!Audio211770_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio211770_track_types, R.array.Audio211770_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a pending track info dialog loads the saved playlist regardless of its age
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The id here must equal the one in expandPlaylist, because isSamePlaylist
                // comparisons with the service's list depend on it.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio211770/playlist_688815_516013_211770";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio211770_track_files,
                        R.array.Audio211770_track_titles,
                        R.array.Audio211770_track_descriptions,
                        R.array.Audio211770_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.setupTrackList();
            }
        }
        else {
            if (bundle == null) {
                // Only a fresh start recomputes expandability here; a recreation keeps the values
                // restored from the bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio211770_track_types, R.array.Audio211770_track_files);
            }
            // Shows the spinner again for an expansion still running.
            if (Audio211770_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks for colours from the toolbar theme; onToolbarSwatchReady may apply a real colour
        // later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear the flag, so the dialog is not reopened after a
                        // recreation.
                        Audio211770.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio211770.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancel interrupts the running task, forgets the pending item and removes
                        // the dialog so the next request builds it fresh; with no task running,
                        // cancel leaves these fields as they are.
                        if (Audio211770.this.trackInfoTask != null) {
                            Audio211770.this.trackInfoTask.cancel(true);
                            Audio211770.this.trackInfoTask = null;
                            Audio211770.this.pendingTrackInfoItem = null;
                            Audio211770.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed entirely when
        // sharing is off.
        if (this.shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists, and a spinner requested earlier is
        // shown now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any info fetch so its callback cannot reach this destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // The share text uses the service's now-playing text when the service is prepared,
                // skipping the no_track placeholder and appending the URI for remote items.
                // Otherwise it uses the label of this list's current item. When both yield
                // nothing, the app-name text is used.
                String s = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                final String text = s.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelResId)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // setupTrackList can restore it.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle entries return false, so the superclass also handles the selection.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries are handled only while a list exists; with no list the
                // selection goes to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the stored scroll position and current track are fresh whenever
        // the activity goes to the background.
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (heading, divider line and text) is shown only when its text is
        // non-empty and is GONE otherwise. An empty title falls back to track_has_no_title.
        if (id == 2) {
            // Does nothing unless the dialog is meant to show and its view was inflated in
            // onCreateDialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio211770.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch every time it is prepared, including when a recreated
            // activity reshows it.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL matches lastBadHtml skips the network and shows its
                    // title and description only.
                    if (this.differsFromLastBadUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final MetadataTask2 streamTask = new MetadataTask2(new Audio211770ShoutcastListener(this, item));
                        this.trackInfoTask = streamTask;
                        // Audio211770ShoutcastListener receives the result; showStreamTrackInfo is
                        // the method that then fills and shows dialog 2.
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        this.showStreamTrackInfo(item, ShoutcastStatus.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = item;
                    // Runs when tags arrive, possibly off the main thread. A null info blanks
                    // album, artist and year, and a missing or empty title falls back to the
                    // item's title.
                    final InfoCallback tagsListener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "";
                            final String year = info != null ? info.year : "";
                            // Cleared before posting, so a recreation that happens in between does
                            // not start the fetch a second time.
                            Audio211770.this.trackInfoTask = null;
                            Audio211770.this.pendingTrackInfoItem = null;
                            if (Audio211770.this.handler != null) {
                                Audio211770.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio211770.this.removeDialog(3);
                                        Audio211770.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Audio211770.this.trackInfoAlbum = album;
                                        Audio211770.this.trackInfoArtist = artist;
                                        Audio211770.this.trackInfoYear = year;
                                        Audio211770.this.trackInfoShoutcast = "";
                                        Audio211770.this.trackInfoDescription = item.description;
                                        Audio211770.this.trackInfoScrollY = 0;
                                        Audio211770.this.showingTrackInfo = true;
                                        Audio211770.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String url = item.uri;
                            final String folder = this.playlist.assetFolder;
                            // Asset paths are the list's asset folder joined to the item URI with
                            // a slash; a null or empty folder uses the URI alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio211770.this.removeDialog(3);
                                        Audio211770.this.fillStreamTrackInfo(item, null);
                                        Audio211770.this.trackInfoScrollY = 0;
                                        Audio211770.this.showingTrackInfo = true;
                                        Audio211770.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Anything that is not an asset is read by FileInfoTask from the item's
                        // URI.
                        final FileInfoTask remoteTask = new FileInfoTask(tagsListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (this.handler != null) {
                // No item is pending, so a failure runnable is posted instead of starting a fetch.
                this.handler.post(new Audio211770FailureRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Marks the submenu entries that match the saved modes, so the checks reflect the modes in
        // preferences rather than the list's fields.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request codes are the pending types 1 to 3 sent by setAsSoundWithPermission; type 3
        // maps to setAsSound code 4. An empty grantResults array, as from an interrupted request,
        // does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, so one result ends any pending set-as-sound request.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, an EXPANDED manager state triggers a new expansion. A
        // SAVED state reloads the saved file with a one-day age limit.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio211770_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the superclass builds the retained object.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The in-flight item is stored only when one exists; onCreate reads a missing key as null.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and the restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a preference change made elsewhere takes effect.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while one is still pending.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback arrives either way.
            final Intent intent = new Intent("com.mivorio.dev516013.app688815.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is not already registered, and onStop clears the
        // field so the next start registers it again.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516013.app688815.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516013.app688815.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes controls at once; with no service bound yet the bar is disabled until
        // onServiceConnected calls this again.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the current list back to its file unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio211770_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // A bind still pending, or a service since disconnected, is unbound too.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a spinner pending at stop is not shown after
        // restart.
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int controlColor) {
        // A swatch of -1 means none is available, so the controls keep their background; the
        // colours are applied in either case.
        if (swatch != -1) {
            this.swatchColor = swatch;
            final LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the recycler, the controls stub and the ad container
        // that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516013.app688815.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LOADED and EXPANDED hand the list to the service only when a service is bound and is
            // either empty or already on this list, so a service busy with another screen's list
            // keeps it.
            boolean handToService = true;
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    handToService = false;
                }
                // Saved modes override those stored in the file, so the controls keep what the
                // user last chose.
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The manager passes its result through the static current-playlist slot, not the
                // intent.
                final Playlist loadedPlaylist = Audio211770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio211770.this.playlist = loadedPlaylist;
                    Audio211770.this.playlist.repeatMode = savedRepeatMode;
                    Audio211770.this.playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(Audio211770.this.playlist);
                    setupTrackList();
                    updateModeIcons();
                    // The file is saved again right away, so it carries the modes just applied.
                    savePlaylistFile();
                    if (handToService) {
                        // handToService is true only when audioService is non-null, so this call
                        // is not reached without a service.
                        audioService.setPlaylist(Audio211770.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Starts blinking when the reconciled service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                final Playlist expandedPlaylist = Audio211770_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio211770.this.playlist = expandedPlaylist;
                    Audio211770.this.playlist.repeatMode = savedRepeatMode;
                    Audio211770.this.playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(Audio211770.this.playlist);
                    setupTrackList();
                    updateModeIcons();
                    if (handToService) {
                        audioService.setPlaylist(Audio211770.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no list.
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here. A status name outside PlaylistStatus
                // makes valueOf throw.
                final String status = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this screen's list, so another screen's
     * playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
                    // The state name must be a PlaybackState constant; a missing or unknown extra
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and zeroes the bar
                        // before any position arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused shows the play button and blinks the time label until the next
                        // state change.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are refreshed after any state change, since each row's display can
                    // depend on the playback state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes in the extra, with 0 when it is missing.
                        final int position = intent.getIntExtra("com.mivorio.dev516013.app688815.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while the service is stopped,
                    // other text blanks the title unless it already shows that placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitleText(text);
                }
                else if (!"com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516013.app688815.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE");
                    // Error messages replace the title text; an error without a message changes
                    // nothing.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles each list item's cache entry with the files on disk
     * and with playback. onPostExecute refreshes the rows only when something changed and the task
     * was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                // Both preference values are read once per run, so every item in the pass is
                // judged by the same settings.
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not on this list, AudioItem.empty() is used for the
                    // current-item comparison below.
                    final AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // the pass early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                // a cached entry whose file is gone, or with caching off, is no longer cached
                                if (cacheItem.downloaded && !(cacheEnabled && isCachedFileAvailable(url))) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued entries start downloading, but
                                // only for downloadable items that are not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are checked against the cache
                    // setting and the files.
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.containsItem(url) && cacheService.getItem(url).downloaded && !(cacheEnabled && isCachedFileAvailable(url))) {
                                cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    final AudioCacheService service = cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task leaves the rows as they are, even when its pass made changes.
            if (!this.isCancelled() && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
