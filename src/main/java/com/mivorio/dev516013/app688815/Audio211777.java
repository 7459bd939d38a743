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

/**
 * Acts as the click listener for the control buttons and as the adapter's track click and track
 * menu callbacks, so PlaylistAdapter reports taps and context menu creation back to this class.
 */
public class Audio211777 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * -1 marks the app label string id as not yet resolved; onCreate fills it in.
     */
    int appLabelResId = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and reapplied in onCreate. The Stopped and now-playing handlers compare
     * it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    private static boolean firstRun = true;
    /**
     * True when the track arrays describe an expandable playlist; onStop then saves the playlist
     * and onRestart reloads or re-expands it. It is restored from "PlaylistIsExpandable", so
     * recreation does not recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistLoad;
    /**
     * Set from the options menu only while needRefreshAction holds. It stays null until
     * onCreateOptionsMenu runs, which is why startRefreshAnimation falls back to the
     * startProgressWhenReady flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is set in onCreate from the expandable
     * check and saved across recreation, so the menu is built the same way afterwards.
     */
    private boolean needRefreshAction;
    /**
     * Records an animation request made before the menu existed or carried across recreation.
     * onCreateOptionsMenu replays it; startRefreshAnimation with a menu item, or
     * stopRefreshAnimation, clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Request code and list position held across the permission dialogs; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Toolbar swatch color, stored only when onToolbarSwatchReady receives a value other than -1,
     * and applied as the music controls background.
     */
    private int toolbarColor;

    /**
     * Re-read from PodcastPreferences in every onStart; it holds STREAM until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the toast on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Controls whether onCreateOptionsMenu pins the share item as an always-shown action or
     * removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Each of these flags gates both adding the matching context menu item in onCreateTrackMenu
     * and acting on it in onContextItemSelected. All start true and nothing in this class changes
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Tint for controls that show an active state; applyThemeColors replaces the default with the
     * swatch color or the toolbar theme's control color.
     */
    private int activeColor = ThemeUtils.DEFAULT_CONTROL_COLOR;
    /**
     * Tint for shuffle and repeat when they are off. applyThemeColors derives it from the toolbar
     * theme and activeColor, or leaves it equal to activeColor when the theme attribute resolves
     * to 0.
     */
    private int inactiveColor = ThemeUtils.DEFAULT_CONTROL_COLOR;

    private ImageButton playButton, pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only in onServiceConnected from the binder and cleared in onDestroy. Most callers test
     * it for null, and a disconnect leaves the last reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound marks a live connection; serviceBindRequested marks a bindService call not yet
     * undone. onStart binds only when both are false, which prevents a second bind while the first
     * is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" so a
     * recreated screen can restore it, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo sets it to null when results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Marked volatile so writes are visible across threads. isNewBadHtml compares stream URIs
     * against it, and it round-trips through instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 shows results. onPrepareDialog fills the dialog only when it is set, and
     * the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Values shown by dialog 2, written just before showDialog(2) and saved in instance state so a
     * recreated dialog shows the same text. An empty value hides the matching section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Root view inflated for dialog 2 in onCreateDialog; onPrepareDialog looks up its text views,
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set by cacheServiceConnection. When it is null, the download and delete menu actions fall
     * back to started-service intents, and the progress reset and cancel actions do less or
     * nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore playlistLoader;

    /**
     * Phase of the elapsed-time blink; each progressBlinker tick shows or hides the time and then
     * flips this flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it change dialogs on
     * that thread after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop, so a background scan does not continue past the visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation captured at the end of onCreate; it stays -1 until then, or if no display
     * is returned.
     */
    private int lastRotation = -1;

    /**
     * Connection shared by the bind in onStart and the bind in playTrack. Its connect callback
     * reconciles the service playlist with the local one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceReference yields the AudioService
            // instance that the rest of the class calls directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI as needed
            updateSeekBar();
            // A service already paused on this list restarts the time blink, matching what a
            // Paused broadcast does while the screen is visible.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Either value can still be null, for example while the playlist manager is loading.
            // PlaylistManagerReceiver then does the reconciliation once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index, shuffle order and
                    // player state the service is using, so the list rows match playback.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Service playlist is same as the one we created from the track lists,
                        // so use the one from the service
                        playlist = audioServicePlaylist;
                        // A start offset of 0 and no position restore mean the next play request
                        // begins the track from its start.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it takes the local list and
                    // play requests have something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                // pendingPlaylistLoad is set only on a fresh start, so recreation never restarts
                // playback. Whichever of this callback and refreshPlaylistAdapter first sees both
                // a playlist and a service consumes the flag. In both, track 0 starts only if the
                // service is stopped, or paused on another list.
                if (pendingPlaylistLoad) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // Start playing first track when we load a new playlist
                        playTrack(0);
                    }
                    pendingPlaylistLoad = false;
                }
            }
            // The indicators follow the stored preferences, not the service's modes.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and
            // onStop still unbinds because serviceBindRequested stays true.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Connecting switches the service to this screen's own cache
     * file before any cache calls are made from here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio211777_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };


    // ********************************************************************************
    // Utility methods
    // ********************************************************************************

    private static String getEventKey() {
        // "Audio".toLowerCase() gives "audio", so the key is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a share line for one item: the title, then a parenthesised list of whichever of
     * artist, album and year are present, then the URI for remote items. With no title it uses the
     * URI alone. For title "Song", artist "Ann" and year "1999" with no album, the argument
     * becomes "Song (Ann, 1999)". The result always passes through R.string.listening_to, so even
     * a null item yields that format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a bare title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = title + " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // Remote items also carry their URI after one space. The no-title branch below
                // already uses the URI as the whole text.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. While lastBadHtml is null every
     * non-null URI counts as new; a null URI never does.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty URI. The service maps the URI to a path, and the
     * check passes only if a file exists there.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Before Android M apps need no runtime grant to write system settings, so the check passes;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a phone type of PHONE_TYPE_NONE
     * marks the device as unable to ring.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for the ringtone type only, the device has
     * telephony. The first failing check shows a long toast and nothing else happens. If all
     * checks pass, SetRingtoneService is started with the item, the playlist's asset folder and
     * the type, and the outcome arrives later as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // A stale or reset position such as -1 is rejected here and reported as an
                // unreadable selection.
                AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    setRingtoneIntent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Records the request code and list position first, because the rationale dialog, the system
     * prompt and onRequestPermissionsResult all finish later and need them. Codes 1, 2 and 3 mean
     * ringtone, notification and alarm, and equal the context menu group ids. Both fields return
     * to -1 once the request ends in any way.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Checked on every call; when access is already granted the action happens immediately,
        // without any dialog.
        int permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowMessage = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android reports that a rationale is due, the user first sees the explanation
            // dialog, and only its OK button goes on to the system prompt.
            if (shouldShowMessage) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time rather than the
                                // parameter, so whatever request is pending when OK is pressed is
                                // the one sent.
                                ActivityCompat.requestPermissions(Audio211777.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The cancel button, or any other button, ends the request, so
                                // later callbacks find nothing pending.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // The system prompt answers through onRequestPermissionsResult, which acts on the
                // pending position and then resets both fields.
                ActivityCompat.requestPermissions(Audio211777.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Access is already granted, so the group id picks the sound type. Any other code does
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always explains first. OK opens the system write-settings screen for this app with request
     * code 50, and onActivityResult uses the stored code and position to continue to the storage
     * permission. Cancel, back or any other button clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev516013.app688815"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing the age
     * limit as an extra. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver starts an expansion on the second.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.LOAD", null, this,
                Audio211777_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211777_playlist.json");
        intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts expanding the track arrays into a full playlist. A playlist shell with this screen's
     * id, automatic expand mode, the current preference modes and the class name is handed to the
     * manager first. The service is then started with the four array resource ids, the file name
     * and a request to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio211777_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio211777/playlist_688815_516013_211777";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.className = getClass().getName();
        // The shell is passed through the manager's static setter, so it must be set before
        // startService for the manager to find it.
        Audio211777_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio211777_track_files);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio211777_track_titles);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio211777_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio211777_track_types);
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211777_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static holder and asks it to write the
     * JSON file; the PLAYLIST_SAVED broadcast triggers no follow-up here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.SAVE", null, this,
                Audio211777_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211777_playlist.json");
        Audio211777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reads "PLAYLIST_MODE" from the shared preference file, defaulting to SEQUENTIAL, so every
     * screen using that file sees the same mode. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleModePref, for "REPEAT_MODE" with OFF as the default. An unknown
     * stored name throws from valueOf, and the playlist, service and OFF fallbacks apply only when
     * no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible) and, when a playlist
     * exists, its player state name and current index, into this activity's private preferences.
     * commit writes synchronously, so the values are stored before onPause returns;
     * refreshPlaylistAdapter reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up on demand, because onStop and playTrack drop some cached references
     * and the layout may not contain the view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view check, so the text is kept even when the title view is
     * not found.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * False when either side is null. Otherwise the local playlist's isSamePlaylist decides
     * whether the service's current playlist is this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            isThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
        }
        return isThisPlaylist;
    }

    // Hands the given playlist to the service, keeping the service's current track when both lists match
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds this same instance there is no index to fix; only
                // the state copy and the handover below run.
                if (audioServicePlaylist != playlist) {
                    // A different list leaves the service untouched: it keeps playing its own
                    // playlist and the new one is not handed over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int audioServiceTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it names the item actually
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // by item and then by URI; -1 means not found.
                    if (audioServiceTrack == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrack), audioService.getCurrentItem())) {
                        AudioItem targetTrack = audioService.getCurrentItem();
                        if (targetTrack != null) {
                            audioServiceTrack = newPlaylist.indexOf(targetTrack);
                            if (audioServiceTrack == -1) {
                                audioServiceTrack = newPlaylist.indexOfUri(targetTrack.uri);
                            }
                        } else {
                            audioServiceTrack = -1;
                        }
                    }
                    // An index that is invalid for the new list, such as -1, leaves the list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(audioServiceTrack)) {
                        newPlaylist.setCurrentIndex(audioServiceTrack);
                    }
                }
                // Copying the service's playback state lets the list rows show playing or paused
                // for the right track after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all; the new list then simply
            // becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. SEQUENTIAL and any other value
     * reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the normal repeat icon with the
     * active tint, and OFF uses it with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a touch
     * outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Null or empty messages are ignored. Otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the playlist's current index even when there is no service. Then, if the adapter has an
     * item at that position and the service exists, it hands the playlist over and starts the
     * service's play action with the index. If the binding is missing it is requested again with
     * the same intent; otherwise updateSeekBar refreshes the controls at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (audioAdapter != null ? audioAdapter.getItem(position) : null);
        if ((audioItem != null) && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar call with a prepared
            // player reset the title from the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * index saved by savePlaybackState (0 when none was saved).
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio211777));
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }

            int listIndex;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The service may not be connected yet; in that case the flag stays set and
            // onServiceConnected consumes it instead.
            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean audioIsSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !audioIsSameAsService) {
                    // Start playing first track when we load a new playlist
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the caller reports playing and
     * the service is on this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayerPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayerPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the progress layout in place of the refresh icon. Before the menu exists, the request
     * is only recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request, so an animation asked for before
     * the menu existed does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    // ********************************************************************************
    // Other methods
    // ********************************************************************************

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int infoColor) {
        // -1 means no swatch color: the background stays as it is, but the control tints are still
        // recomputed.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(infoColor);
    }

    /**
     * Takes activeColor from infoColor or, when that is -1, from the toolbar theme's control
     * color; if the theme attribute resolves to 0, the earlier activeColor stays. inactiveColor
     * starts equal to activeColor and is derived from the theme when one exists. Buttons and times
     * get the active tint while shuffle and repeat get the inactive one, so the indicator methods
     * must run afterwards to show an active mode.
     */
    private void applyThemeColors(int infoColor) {
        if (infoColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(
                    this,
                    R.attr.toolbar_theme
            );
            if (themeResId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = infoColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(
                this,
                R.attr.toolbar_theme
        );
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            shuffleIndicatorImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            repeatIndicatorImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio211777_activity_title);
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
        // Parent class names come from a string array resource, read again on every call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    // ********************************************************************************
    // Activity lifecycle methods
    // ********************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio211777_activity_title);
        // The controls are inflated from a ViewStub so the buttons below can be found by id.
        // setInflatedId(View.NO_ID) leaves the inflated root with the id given in its own layout.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlStub.inflate();
            if (musicControlsView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        // The buttons exist only after the stub above is inflated, so each is looked up here; null
        // means the layout lacks that button.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because this call uses the result without a null
        // check. A fixed size means item changes do not re-measure the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label resource id is looked up once per instance and used later as the fallback
        // share text.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }
        boolean showingInfo;
        // Restores track-info state and menu flags. Having saved state also means, below, that no
        // track is auto-played after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as showing when a fetch was pending or the info dialog was open; either
            // case forces a fresh load below.
            showingInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        pendingPlaylistLoad = (savedInstanceState == null);

        // The manager's running state decides the branch. When it is idle, this screen starts the
        // work itself; when it is busy, the screen waits for the manager's broadcast.
        if (!Audio211777_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager service is not running, so we need to either:
            // - expand
            // - load or
            // - start from scratch
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio211777_track_types,
                    R.array.Audio211777_track_files
            );
            if (playlistExpandable) {
                // Expandable playlist, so we need to:
                // - show refresh icon
                // - load or expand into a playlist
                // - display the loading or expanded playlist
                needRefreshAction = true;
                // The maximum age is a day, or 0 while track info was showing or being fetched.
                startPlaylistLoad(showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Not expandable, so we just need to:
                // - build a fresh playlist
                // - display it
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio211777/playlist_688815_516013_211777";
                // addTracks reads the four parallel arrays and returns the builder used for the
                // remaining settings.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio211777_track_files, R.array.Audio211777_track_titles, R.array.Audio211777_track_descriptions,
                        R.array.Audio211777_track_types
                );
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModePref();
                trackBuilder.repeatMode = getRepeatModePref();
                trackBuilder.className = getClass().getName();
                // Built synchronously here, so the list appears at once. If the service is not yet
                // bound, starting track 0 waits until it connects.
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist manager service is running, so we need to either:
            // - display the creating playlist page
            // - display the expanding playlist page or
            // - display the playlist
            boolean playlistIsExpandable = false;
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                // Check if the playlist is actually expandable
                // so that we can show or hide the refresh icon
                playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio211777_track_types,
                        R.array.Audio211777_track_files
                );
                needRefreshAction = playlistIsExpandable;
                playlistExpandable = playlistIsExpandable;
            }
            // An expansion in progress shows the animation again; a plain load does not.
            if (Audio211777_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display displayInfo = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case lastRotation stays -1.
        if (displayInfo != null) {
            lastRotation = displayInfo.getRotation();
        }
        // -1 makes applyThemeColors take the tint from the toolbar theme before any swatch color
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows the collected track info and id 3 is the progress dialog
        // shown while info is fetched. onPrepareDialog fills or starts them each time they are
        // shown, and other ids go to super.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Leaving the info dialog by OK or back clears the flag, so
                        // onPrepareDialog and onSaveInstanceState treat the dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one; with no task running, the
                        // dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a non-configuration instance is being handed over; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Set when the activity retains a non-configuration instance and cleared in every onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is under way, so restoring it in onCreate
        // yields null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise no
        // TrackInfoScrollY entry is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Only binds: BIND_AUTO_CREATE creates the service if needed, and the play paths start it
        // separately with startService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev516013.app688815.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.mivorio.dev516013.app688815.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once per visible period: onStop unregisters it and
        // sets it to null, and the null check here prevents a duplicate registration.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev516013.app688815.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev516013.app688815.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // If the service is not connected yet, this disables the seek bar; onServiceConnected
        // calls it again once the binder arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: EXPANDED triggers a new expansion, SAVED a
        // reload with a one-day age limit, and any other status leaves the list alone.
        if (playlistExpandable) {
            // Playlist is expandable, so when activity is restarted we will:
            // - check if we need to expand it again
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio211777_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        // Each added item uses the action as its group id and the list position as its item id,
        // which is how onContextItemSelected recovers both. An invalid position produces an empty
        // menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The track info entry, group 6, appears only when the item exists; otherwise the
                // menu gets the generic title.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                contextMenu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                contextMenu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                contextMenu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause means the scroll row and the current track survive the screen being
        // left or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving waits while the manager is loading or expanding; otherwise the current playlist
        // is written back to the JSON file.
        if (playlistExpandable && !Audio211777_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is expandable, so when Audio211777_PlaylistManager is not running we need to:
            // - save our updated playlist JSON file
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags reset so onStart binds again. The started service keeps running after the
        // unbind. A bind still pending, or a service since disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; the receivers that wrote
        // to them are already unregistered above.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled, so its callback does not act on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Clearing the reference here, after the unbind in onStop, makes later null checks skip
        // the service.
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // ********************************************************************************
    // Menu methods
    // ********************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned as an action with its icon or removed entirely.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a deferred animation request
        // is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu checks are refreshed from the stored preferences every time the menu is
        // prepared, so they match changes made with the indicator buttons.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkedItem = shuffleModeSubmenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatModeSubmenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates both the local playlist and the service's playlist, shuffling when the new mode is
     * SHUFFLE, then refreshes the indicator and stores the mode name under "PLAYLIST_MODE" with a
     * synchronous commit. The toast is optional: menu selections pass null, and the indicator
     * button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder reports an order different
                // from the local list; with no local list, it is always reshuffled.
                boolean sameOrderAsService;
                if (playlist != null) {
                    sameOrderAsService = servicePlaylist.hasSameOrder(playlist);
                } else {
                    sameOrderAsService = false;
                }
                if (!sameOrderAsService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist; the local playlist, the indicator and the stored "REPEAT_MODE" follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledOptionsItem = false;
        // handledOptionsItem decides whether super also sees the item; branches that leave it
        // false fall through to super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handledOptionsItem = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text unless it is the no-track
                // placeholder, and adds the URI of a remote item. It falls back first to the local
                // current item and finally to the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handledOptionsItem = true;
                break;
            // The shuffle items change the mode but leave handledOptionsItem false, so the base
            // class also receives them and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one nothing
                // changes and the base class handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledOptionsItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledOptionsItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledOptionsItem = true;
                }
                break;
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handledOptionsItem = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the expansion replaces the list, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                handledOptionsItem = true;
                break;
        }
        if (!handledOptionsItem) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The item id carries the list position set in onCreateTrackMenu, and the group id
     * selects the action; a position of -1 goes to super. Groups 1 to 3 need write-settings access
     * before the storage permission, and the request code passed on equals the group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handledItemSelect = false;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Sharing one row builds its text with buildNowPlayingText and falls back
                        // to the app name when that text is empty; a missing item or playlist
                        // shows a toast instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, appLabelResId)
                                    );
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only the pending item is set here; showing dialog 3 runs
                            // onPrepareDialog, which starts the matching fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads are offered only for downloadable, non-live items. A bound
                        // cache service downloads directly; otherwise a DOWNLOAD intent starts the
                        // cache service. Group 11 asks for autoplay and group 12 does not.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri,
                                        false,
                                        true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri,
                                        false,
                                        false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens, though the item still counts as handled.
                    if (playlist != null  && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 18:
                    // Resets progress. If this row is the service's current track on the same
                    // list, playback jumps to 0 and the next start skips the restore. When the
                    // cache service is bound, the cached progress for the row's URI is set to 0.
                    // The list redraws when either change happened.
                    if (audioService != null && playlist != null) {
                        boolean sameListAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean audioIsSameTrackAsService;
                        if (sameListAsService) {
                            audioIsSameTrackAsService = playlist.isCurrent(position);
                        } else {
                            audioIsSameTrackAsService = false;
                        }
                        boolean listChanged = false;
                        if (audioIsSameTrackAsService) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            listChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean sameListAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean audioIsSameTrackAsService;
                        if (sameListAsService) {
                            audioIsSameTrackAsService = playlist.isCurrent(position);
                        } else {
                            audioIsSameTrackAsService = false;
                        }
                        if (audioIsSameTrackAsService) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean sameListAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean audioIsSameTrackAsService;
                        if (sameListAsService) {
                            audioIsSameTrackAsService = playlist.isCurrent(position);
                        } else {
                            audioIsSameTrackAsService = false;
                        }
                        if (audioIsSameTrackAsService) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the row.
                case 14:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Deleting cached audio goes to the bound cache service when present, and
                // otherwise through a DELETE intent to the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev516013.app688815.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group reports the item as handled, even when its conditions stopped it
            // from doing anything.
            handledItemSelect = true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return handledItemSelect;
    }


    // ********************************************************************************
    // Permission request handling methods
    // ********************************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Code 50 returns from the write-settings screen. If access is now granted, the stored
        // request continues to the storage permission step; otherwise the pending state is
        // dropped.
        switch (requestCode) {
            // ACTION_MANAGE_WRITE_SETTINGS requested
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set; a request cleared in the meantime is not
                    // resumed.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the context menu groups: a grant acts on pendingTrackIndex and a
        // denial does nothing. The pending fields are reset after every result, including codes
        // passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    // ********************************************************************************
    // Event handlers
    // ********************************************************************************

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Background scan that reconciles cache entries with the list and the service. It clears
     * downloaded flags when caching is off or the file is gone, starts queued downloads when
     * auto-download is on, marks the service's current item as streaming, playing or paused, and
     * stops stale playing states. activity must be set before execute, because doInBackground
     * reads its fields off the main thread; onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio211777 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean queuingEnabled = CachePrefs.isAutoDownloadEnabled();
                // When the service plays another playlist, currentAudio is AudioItem.empty(), and
                // the state updates below also require sameListAsService, so no item here
                // gets a playing state.
                if (activity.audioService != null) {
                    boolean sameListAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudio = sameListAsService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numAudioItems = activity.playlist.size();
                    listChanged = false;
                    // The loop checks isCancelled for each item, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; i < numAudioItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean audioIsSameAsService = audioItem.isSameAs(currentAudio);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is kept only when caching is enabled and the
                                // cached file still exists; with caching off, the scan clears it
                                // for every downloaded item it visits.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and never for live streams or non-downloadable items.
                                if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(audioItem.uri,
                                                false,
                                                false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!sameListAsService || !audioIsSameAsService)) {
                                    // An item still marked playing or streaming that is not the
                                    // service's current item on this list is set back to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current item's state follows the service: streaming or playing
                            // while it plays, paused while it is paused. A stopped service leaves
                            // the state unchanged here.
                            if (sameListAsService && audioIsSameAsService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are checked.
                    int numAudioItems = activity.playlist.size();
                    listChanged = false;
                    for (int i = 0; i < numAudioItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                listChanged = false;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            // doInBackground returns a Boolean on every path, so the cast always finds a value; a
            // cancelled task never redraws.
            if (!this.isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index (0 when there is no playlist), with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this list, the service changes tracks; otherwise only the
                // local index moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The indicator toggles between SEQUENTIAL and SHUFFLE, reading the current mode
                // from preferences.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle is off, so turn it on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Shuffle is on, so turn it off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown. Each optional
        // section hides its heading, divider and text together when its value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title still shows, using the no-title placeholder.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog lays out the
                        // description, and it happens only when a description exists.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem, chosen by the kind of item: live
            // streams, bundled assets and other URIs each use their own task, and each task
            // reports back through a listener or callback built from this activity.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                boolean realStream = audioItem.type.isLiveStream();
                if (realStream) {
                    // A stream URI equal to lastBadHtml, or a null URI, skips the network query
                    // and shows the info with an empty server status.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        // Internet stream, needs shoutcast and metadata info
                        MetadataTask2 streamInfoTask = new MetadataTask2(new Audio211777ShoutcastListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastStatus.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // The asset and file tasks both report through this one callback, built from
                    // the activity and the item.
                    final InfoCallback trackInfoCallback = new Audio211777InfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Asset needs codec and metadata info
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        // A screen recreated during the fetch may still be loading its playlist;
                        // the folder is then the one that starts the playlist's id.
                        final String folder = playlist != null ? playlist.assetFolder : "Audio211777";

                        try {
                            String assetPath = audioItem.uri;
                            // A null or empty folder leaves the URI as the asset path; otherwise
                            // the folder is prefixed, so folder "music" and URI "a.mp3" open
                            // "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and a posted
                            // runnable shows dialog 2 with the title, the asset path and the
                            // description, so the user still gets a result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String newLine = System.getProperty("line.separator");
                                        trackInfoTitle = audioItem.title + newLine + newLine + folder + "/" + audioItem.uri;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Local file needs codec and metadata info
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        trackInfoTask = fileInfoTask;
                        // Other items pass their URI straight to the file task.
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no pending item the progress dialog is removed and the failure is told, posted
                // so this prepare call finishes first.
                if (handler != null) {
                    handler.post(new Audio211777FailureRunnable(this));
                }
            }
        }
    }

    /**
     * Result sink for the stream and info fetches. It clears the task and the pending item at
     * once, then posts the dialog swap to the main-thread handler, so progress dialog 3 is removed
     * and dialog 2 opened after the caller returns. Artist, album and year are blanked; only the
     * title, the stream status and the item's description are shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String newLine = System.getProperty("line.separator");
                            // empty() is compared by identity; any other status object is
                            // shown. A non-empty stream title goes under the item title after a
                            // blank line. serverStatus 0 shows as offline and any other value as
                            // online.
                            if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
                                boolean haveSongTitle = (shoutcastStatus.getSongTitle().length() > 0);
                                if (haveSongTitle) {
                                    trackInfoTitle = audioItem.title + newLine + newLine + shoutcastStatus.getSongTitle();
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                trackInfoShoutcast = (shoutcastStatus.serverStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newLine +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners
                                        ) + newLine +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                shoutcastStatus.peakListeners
                                        ) + newLine +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                shoutcastStatus.maxListeners
                                        ) + newLine +
                                        getString(
                                                R.string.metadata_bitrate,
                                                shoutcastStatus.bitrate
                                        );
                            } else {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(audioItem.uri);
                        }
                    }
            );
        }
    }


    // ********************************************************************************
    // Inner classes
    // ********************************************************************************

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback of another list never changes these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.STATE");
                    int playerTypeIndex = intent.getIntExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant, because valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the now-playing text, the pause button, a steady time
                        // and a zeroed seek bar before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been dropped by onStop, so it is looked up
                            // again before being zeroed.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no-track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the time blink; the other states stop it and leave the
                        // time visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their state icons follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar cached by updateSeekBar; until then they
                    // are dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev516013.app688815.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track placeholder, while a stopped service
                    // blanks any text unless the title already shows that placeholder.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTitleText(nowPlaying);
                } else if ("com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev516013.app688815.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE");
                    // Errors replace the title text; an error broadcast without a message changes
                    // nothing.
                    if (error != null) {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516013.app688815.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the manager's broadcasts into screen updates: a loaded or expanded playlist replaces
     * the local one and is reconciled with the service, a failed load triggers an expansion, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service
                // against the old list; a service with no playlist counts as the same.
                boolean audioIsSameAsService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The loaded list comes from the manager's static holder and gets the preference
                // modes, not the modes saved in the file.
                Playlist diskPlaylist = Audio211777_PlaylistManager.getCurrentPlaylist();
                if (diskPlaylist != null) {
                    playlist = diskPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    savePlaylist();
                    // When the service was on the old list, or had none, it now gets the new
                    // instance with a start offset of 0.
                    if (audioIsSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list restarts the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, so expand it
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioIsSameAsService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // Handled like a load but without saving, because the expand request already asked
                // the manager to save after expanding.
                Playlist expandedPlaylist = Audio211777_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (audioIsSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // ********************************************************************************
    // Playback progress/blinking timer section
    // ********************************************************************************

    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself on the seek bar after 1000 ms
     * while the service is playing. It stops once playback stops or the seek bar or service is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on each call and enables it only when the service plays this
     * playlist. With a prepared player it sets the maximum to the duration, sets the title when no
     * title view is cached, sets the elapsed and total times (0:00 for -1) and starts
     * progressUpdater while playing; an unprepared player just zeroes the bar. The change listener
     * and the play/pause buttons are set in the same pass.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int position, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls from the updater and the
                        // receiver never move playback; a drag while another list plays changes
                        // only the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
}
