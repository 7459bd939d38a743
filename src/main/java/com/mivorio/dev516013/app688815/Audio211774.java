/*
 * Shows one audio playlist in a RecyclerView, with a bar of play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by sending intents to a bound AudioService. The
 * playlist is built directly from resource arrays, or, when Playlist.isExpandable says so, it is
 * loaded or expanded by the Audio211774_PlaylistManager service and delivered back through a
 * broadcast. onStart binds the player and registers three receivers, and onStop releases them, so
 * the service reference, the seek bar and the receivers are only live between those two calls.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the local playlist
 * and the service's playlist. A per-track context menu opens metadata dialogs, shares a
 * description, and sets a track as ringtone, notification or alarm sound after a chain of
 * permission prompts.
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

public class Audio211774 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Context-menu group ids. onContextItemSelected dispatches on the group, while the item id of
	 * every entry carries the playlist index of the track it applies to, so one id space serves
	 * all tracks.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE_SELECTED = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE = 11;
	private static final int GROUP_GET_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_RESUME_PLAYBACK = 15;
	private static final int GROUP_PAUSE_PLAYBACK = 16;
	private static final int GROUP_STOP_PLAYBACK = 17;
	private static final int GROUP_SEEK = 18;
	private static final int GROUP_DELETE_FILE = 19;

	/**
	 * Runtime-permission request codes for the three sound targets. They are also stored in
	 * pendingPermissionRequest, and both requestTrackSetPermission and onRequestPermissionsResult
	 * map them to the matching RingtoneManager type.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * stored ringtone request once the user returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids. idDialogGettingTrackInfo shows a spinner while a metadata task runs, and
	 * showTrackInfo then replaces it with idDialogTrackInfo; onCreateDialog builds each one and
	 * onPrepareDialog fills or starts it every time it is shown.
	 */
	static final int idDialogTrackInfo = 2;
	static final int idDialogGettingTrackInfo = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Text last put in the track title view. It is saved and restored across recreation and
     * compared with the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    private View trackInfoView;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheStore pendingTask;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
	private Toast toast = null;
	/**
	 * Tints for the transport bar. applyThemeColors reassigns both at the end of onCreate and
	 * again from onToolbarSwatchReady; inactiveColor marks shuffle and repeat when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
	 * set whenever bindService is called, so onStart does not bind a second time while a
	 * connection is pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the adding of each menu entry and the handling of its selection, so
	 * turning one off removes the action completely.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * -1 until onCreate resolves the label; passed to AppInfo.getAppName to build the fallback
	 * share text.
	 */
	int appLabelResId = -1;
	/**
	 * Carry one ringtone, notification or alarm request across the asynchronous settings screen,
	 * the rationale dialog and the runtime permission prompt. -1 means that nothing is pending,
	 * and every exit path resets both fields.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Compared by hasNewBadHtml against a live stream's uri; it is saved and restored under the
	 * key "LastBad7Html", and it may be read from more than one thread, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * Cancelled and cleared in onStop so that a sync pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	 * into the views, and onSaveInstanceState keeps them so the dialog can be rebuilt after
	 * rotation. trackInfoScrollY is the description's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Null until it is built in onCreate or delivered by the playlist manager. It can later be
	 * replaced by the service's own instance in onServiceConnected, or by the manager's playlist
	 * in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * freshStart is true only when onCreate had no saved state; whichever of onServiceConnected
	 * and refreshPlaylistView first sees both a playlist and a service may start track 0 and then
	 * clears it. retainingInstance is set true in onRetainCustomNonConfigurationInstance and false
	 * in onPause.
	 */
	private boolean freshStart;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * The track whose information is being fetched and the task fetching it. A non-null saved
	 * trackInfoItem makes onCreate force a playlist reload, and cancelling the progress dialog or
	 * destroying the activity cancels the task.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * refreshMenuItem is null whenever the options menu has not been created or the refresh entry
	 * was removed. progressStartPending remembers a spinner request made before the item existed,
	 * and refreshNeeded decides whether the refresh entry stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	/**
	 * Cached title view; playTrackAt and onStop null it so the next refreshSeekBar writes the
	 * service's now-playing text again.
	 */
	private TextView trackTitleView;
	private int lastRotation = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
						requestTrackSetPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Play hands the whole playlist to the service and starts from the playlist's
					// current index, or from 0 when there is none.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist is false when audioService is null, so the service
				// calls in this branch cannot see a null reference.
				boolean playing = isPlayingCurrentPlaylist();
				if (playing) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean playing = isPlayingCurrentPlaylist();
				if (playing) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the persisted mode rather than the playlist's field, so it
				// still works before a playlist exists.
				Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each new mode.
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
	public void onTrackClick(int index) {
		if (index < 0)
			return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		// Entries are added only for a valid index. The item id is the index itself, which
		// onContextItemSelected reads back, and the ringtone entry also needs a phone radio.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareContextEnabled)
				menu.add(GROUP_SHARE_SELECTED, index, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * False for a null url; otherwise true unless the url equals lastBadHtml. onPrepareDialog uses
     * it to choose between fetching live-stream metadata and showing the dialog with an empty
     * status.
     */
    private boolean hasNewBadHtml(String url) {
        if (url == null)
            return false;
        else
            return !url.equals(lastBadHtml);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case GROUP_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs two grants in order: write access to system
						// settings first (requested through the settings screen), then storage
						// permission through requestTrackSetPermission.
						if (canWriteSettings())
							requestTrackSetPermission(PERMISSION_SET_RINGTONE, index);
						else
							requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
					}
					break;
				case GROUP_SET_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestTrackSetPermission(PERMISSION_SET_NOTIFICATION, index);
						else
							requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, index);
					}
					break;
				case GROUP_SET_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestTrackSetPermission(PERMISSION_SET_ALARM, index);
						else
							requestWriteSettingsPermission(PERMISSION_SET_ALARM, index);
					}
					break;
				case GROUP_SHARE_SELECTED:
					if (shareContextEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String text = describeItem(track);
								// Falls back to the app's name when the description comes back
								// empty, so the share sheet always receives some text.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				case GROUP_PLAY_NOW:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_RESUME_PLAYBACK:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_TRACK_INFO:
					// Only records the track and shows the progress dialog; the fetch itself
					// starts in onPrepareDialog, which runs every time that dialog is shown.
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLiveStream();
							trackInfoItem = track;
							showDialog(idDialogGettingTrackInfo);
						}
					}
					break;
				case GROUP_PAUSE_PLAYBACK:
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service holds. Other rows are ignored, so one row cannot pause
					// another row's playback.
					if (audioService != null) {
						boolean doPause = false;
						if (playlist != null) {
							Playlist currentPlaylist = audioService.getPlaylist();
							doPause = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrent(index);
						}
						if (doPause) {
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case GROUP_STOP_PLAYBACK:
					if (audioService != null) {
						boolean doStop = false;
						if (playlist != null) {
							Playlist currentPlaylist = audioService.getPlaylist();
							doStop = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrent(index);
						}
						if (doStop) {
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case GROUP_SEEK:
					// Rewinds the chosen track to 0. If the service is playing this very track,
					// the player seeks and the cached progress is reset; otherwise only the
					// cache's stored progress is reset. The list redraws when either happened.
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean doSeek = (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrent(index));
						boolean itemChanged = false;
						if (doSeek) {
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String itemKey = playlist.uriAt(index);
								audioCacheService.setProgress(itemKey, 0);
							}
							itemChanged = true;
						} else if (audioCacheService != null) {
							String itemKey = playlist.uriAt(index);
							audioCacheService.setProgress(itemKey, 0);
							itemChanged = true;
						}
						if (itemChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case GROUP_CACHE:
					// Downloads apply only to remote, non-live tracks. With a bound cache service
					// the call is direct; otherwise a DOWNLOAD intent starts AudioCacheService
					// with the same uri and autoplay flag. Here autoplay is true, and
					// GROUP_GET_ONLY below passes false.
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isRemote() && (track.type.isLiveStream() == false)) {
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(track.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case GROUP_GET_ONLY:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isRemote() && (track.type.isLiveStream() == false)) {
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(track.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; with no binding nothing happens.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				case GROUP_DELETE_FILE:
					// Deletes through the bound cache service when there is one, and otherwise
					// through a DELETE intent to AudioCacheService.
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(track.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev516013.app688815.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio211774_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio211774_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( this );
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if (button != null) {
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.next );
		if (button != null) {
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if (button != null) {
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_repeat );
		if (button != null) {
			button.setOnClickListener( this );
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this line dereferences it without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means that no app label resource has been resolved yet.
		if (appLabelResId == -1) {
			appLabelResId = AppInfo.getLabelResId(this);
		}

		boolean playlistLoadRequested = false;
		// Restores the dialog, title and refresh state. A track-info fetch that was under way sets
		// playlistLoadRequested, so the playlist is reloaded at once for the restarted fetch.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            playlistLoadRequested |= (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setTrackTitle(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
       	  	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a creation without saved state may auto-start track 0; see onServiceConnected and
        // refreshPlaylistView.
        freshStart = savedInstanceState == null;

        // When the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built here from the resource arrays with the persisted shuffle and repeat
        // modes. When the manager is busy, its broadcast will deliver the playlist later, so only
        // the flags and the spinner are set.
        if (Audio211774_PlaylistManager.isLoadingOrExpanding(this) == false) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio211774_track_types, R.array.Audio211774_track_files);
        	if (playlistExpandable) {
				refreshNeeded = true;
				// A saved playlist younger than a day is reused, and 0
				// forces a reload.
				loadPlaylistIfStale(showingTrackInfo || playlistLoadRequested ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is used in expandPlaylist, so the built and the expanded
				// playlists are handed to isSamePlaylist under one id.
				builder.id = "Audio211774/playlist_688815_516013_211774";
				builder = builder.addTracks(this, R.array.Audio211774_track_files, R.array.Audio211774_track_titles, R.array.Audio211774_track_descriptions, R.array.Audio211774_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadPlaylistMode();
				builder.repeatMode = loadRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
        	if (savedInstanceState == null) {
    			// On a recreation the restored flag is kept; only a first creation asks
    			// Playlist.isExpandable.
    			refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio211774_track_types, R.array.Audio211774_track_files);
    		}
    		if (Audio211774_PlaylistManager.isExpanding(this))
    			startRefreshAnimation();
    	}

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case idDialogTrackInfo:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case idDialogGettingTrackInfo: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(idDialogGettingTrackInfo);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Returns "audio_event": "Audio" lowercased, followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the service is bound, a playlist exists and isSamePlaylist reports a match;
	 * whether anything is actually playing is not checked, so a paused or stopped player also
	 * counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Below API 23 (M) writing system settings needs no special grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager is treated as a phone; only PHONE_TYPE_NONE, as on a device without
	 * a cellular radio, returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reuses one Toast, so quick taps on shuffle or repeat replace the text instead of queuing
	 * toasts; null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Moves the playlist's cursor even without a service, then looks the item up through the
	 * adapter, so an empty or missing adapter stops here. With a service it starts that index from
	 * position 0, binds if not already bound, and otherwise refreshes the seek bar at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setRestorePosition(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev516013.app688815.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the cached view makes refreshSeekBar write the new now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareOptionEnabled) {
	    	  MenuItem menuItem = menu.findItem(R.id.share);
	    	  if (menuItem != null) {
	    		  menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		  if (menuItem != null) {
	    			  menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			  menuItem.setIcon(R.drawable.ic_share_black_24dp);
	    		  }
	    	  }
	    } else {
	    	  menu.removeItem(R.id.share);
	    }

   		if (refreshNeeded) {
   			refreshMenuItem = menu.findItem(R.id.refresh);
   			if (progressStartPending)
   				startRefreshAnimation();
   		} else {
   			refreshMenuItem = null;
   			menu.removeItem(R.id.refresh);
   		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareMessage = "";
				// With a prepared player the text is the now-playing title, with the remote uri
				// appended; for title T and uri U the result is listening_to(T) followed by a
				// space and U. Without one, the playlist's current item is described instead, and
				// the app name is the last fallback.
				boolean prepared = audioService != null && audioService.isPrepared();
				if (prepared && audioService != null) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareMessage.length() > 0)
							shareMessage += " ";
						shareMessage += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareMessage = describeItem(playlist.getCurrentItem());
					}
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playbackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playbackIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position before asking the manager to rebuild the playlist, so
				// refreshPlaylistView can return to the same row.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is), the player state name and the current
	 * track index in this activity's private preferences. commit writes at once;
	 * refreshPlaylistView reads listIndex back.
	 */
	private void savePlaybackPosition() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == idDialogTrackInfo) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out the
							// description; scrolling earlier would have no content height to
							// scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					if (descText != null)
						descText.setVisibility(View.GONE);
				}
			}
		} else if (id == idDialogGettingTrackInfo) {
			// Starts the fetch for the chosen track. A live stream gets a metadata task only when
			// hasNewBadHtml allows, otherwise it goes straight to showTrackInfo with an empty
			// status; an asset is read through a file descriptor, and any other file is read by
			// its uri.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataTask2 metadataTask = new MetadataTask2(new Audio211774ShoutcastListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastStatus.empty());
					}
				} else {
					trackInfoItem = item;
					InfoCallback listener = new Audio211774InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						try {
							String filename = item.uri;
							String assetFolder = playlist != null ? playlist.assetFolder : "Audio211774";
							// Asset names are relative to the playlist's asset folder when it has
							// one. For example, folder "a" and file "b.mp3" give "a/b.mp3". A
							// screen recreated during the fetch may still be loading its playlist;
							// the folder is then the one that starts the playlist's id.
							if (assetFolder != null && !"".equals(assetFolder))
								filename = assetFolder + "/" + filename;
							AssetFileDescriptor assetFd = getAssets().openFd(filename);
							infoTask.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Audio211774EmptyInfoRunnable(this, item));
						}
					} else {
						FileInfoTask infoTask = new FileInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}
				}
			} else {
				// With no track the removal is posted, because the dialog is still being prepared
				// at this point.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(idDialogGettingTrackInfo);
							Toast.makeText(Audio211774.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = null;
		SubMenu subMenu = null;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int modeId;
				switch (repeatMode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio211774_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View descScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (descScrollView != null) {
				trackInfoScrollY = descScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if ((serviceBound == false) && !bindRequested) {
			bindRequested = true;
			Intent playbackIntent = new Intent("com.mivorio.dev516013.app688815.audio.action.START", null, this, AudioService.class);
			playbackIntent.putExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);

			bindService(playbackIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
			// position, track change and error.
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516013.app688815.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516013.app688815.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		// Playlist manager results handled by PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio211774_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so that the next onStart binds again. A bind still pending, or a
		// service since disconnected, is unbound too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// The views are looked up again after the next start, and stopping the spinner also clears
		// progressStartPending.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();

	}

    /**
     * The seek bar is enabled only while the service holds this playlist. With a prepared player
     * it takes the duration as its maximum, shows the position (or 0:00 for -1) and, while
     * playing, schedules progressUpdater one second later. User drags seek the player only if the
     * playlist still matches.
     */
    private void refreshSeekBar() {
		 seekBar = (SeekBar) findViewById(R.id.seekbar);
		 if (seekBar != null) {
			 if ((audioService != null) && isPlayingCurrentPlaylist()) {
				 seekBar.setEnabled(true);
				 if (audioService.isPrepared()) {
					 seekBar.setMax(audioService.getDuration());
					 if (trackTitleView == null) {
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
					 int duration = audioService.getDuration();
					 if (duration != -1) {
					 	setTotalTimeText(TimeFormat.format(duration));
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
					 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						 if (fromUser && (audioService != null)) {
							 if (isPlayingCurrentPlaylist()) {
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
				 updatePlayPauseButtons(audioService.isPlaying());
			 } else {
				 seekBar.setEnabled(false);
			 }
		 }
	 }

    /**
     * The playlist travels to the manager through its static setCurrentPlaylist, which must be set
     * before the intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.SAVE", null, this, Audio211774_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211774_playlist.json");
        Audio211774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

	/**
	 * The manager's answer comes back as one of the PlaylistManager broadcasts registered in
	 * onStart; PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.LOAD", null, this, Audio211774_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211774_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

	/**
	 * Hands the manager a trackless playlist carrying the id and current modes, plus the resource
	 * ids of the track arrays; the manager is asked to save after expanding, and the spinner runs
	 * until the EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio211774_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio211774/playlist_688815_516013_211774";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadPlaylistMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio211774_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211774_track_files);
		expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211774_track_titles);
		expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211774_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211774_track_types);
		expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", "Audio211774_playlist.json");
		expandIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
    	startRefreshAnimation();
	}

	/**
	 * If the refresh item exists its action view becomes the spinner; otherwise the request is
	 * remembered. For example, a recreation during an expansion calls this from onCreate before
	 * any menu exists, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		} else
			progressStartPending = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressStartPending = false;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceReference; from here on the
			// activity calls it directly as well as through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshSeekBar();
			// A player paused on this playlist shows a blinking current time.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// A service with no tracks receives this playlist. If it already holds the same
			// playlist, the activity adopts the service's instance, so the list shows the
			// service's current index and state.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				} else {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
                // Track 0 is started at most once, on the first connection after a fresh start,
                // and as in refreshPlaylistView only if the player is stopped, or paused on
                // another playlist.
                if (freshStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(0);
					freshStart = false;
				}
			}

			// The icons are refreshed from the persisted modes, which the service may have changed
			// since the activity last drew them.
			updateShuffleIcon(loadPlaylistMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// On connection the cache service switches to this screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("Audio211774_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * Clears the fetch state at once, then posts the dialog change to the handler. A non-empty
     * status adds its song title after two line separators, so title "Radio" and song "Tune" give
     * Radio, a blank line, then Tune; it also builds a five-line block of online state
     * (serverStatus not 0), listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
    	trackInfoTask = null;
    	trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(idDialogGettingTrackInfo);
					String nl = System.getProperty("line.separator");
					if (status != null && status != ShoutcastStatus.empty()) {
						if (status.getSongTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + status.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = (status.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
								getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, status.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, status.maxListeners) + nl +
								getString(R.string.metadata_bitrate, status.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream and fetch results carry no artist, album or year here, so those
					// sections are blanked and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(idDialogTrackInfo);
					hasNewBadHtml(item.uri);
				}
			});
	}


    /**
     * -1 means take the active colour from the toolbar_theme attribute; a 0 resource id there
     * keeps the previous colour. The inactive colour is derived from the active one and tints
     * shuffle and repeat, while every other control gets the active colour.
     */
    private void applyThemeColors(int titleColor) {

		if (titleColor == -1) {
			int titleThemeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (titleThemeStyle != 0)
				activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, titleThemeStyle));
		} else
			activeColor = titleColor;

		inactiveColor = activeColor;
		int subTitleThemeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (subTitleThemeStyle != 0)
			inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.getThemedContext(this, subTitleThemeStyle), activeColor);

    	ImageView playIndicatorView = (ImageView) findViewById(R.id.play);
    	if (playIndicatorView != null)
    		playIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	ImageView pauseIndicatorView = (ImageView) findViewById(R.id.pause);
    	if (pauseIndicatorView != null)
    		pauseIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

     	TextView trackTitleText = (TextView) findViewById(R.id.track_title);
    	if (trackTitleText != null)
    		trackTitleText.setTextColor(activeColor);

    	TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    	if (currentTimeText != null)
    		currentTimeText.setTextColor(activeColor);

    	ImageView prevIconView = (ImageView) findViewById(R.id.prev);
    	if (prevIconView != null)
    		prevIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	ImageView nextIconView = (ImageView) findViewById(R.id.next);
    	if (nextIconView != null)
    		nextIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle );
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
    	TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    	if (totalTimeText != null)
    		totalTimeText.setTextColor(activeColor);
    }

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused, and so are
	 * ringtones on a device without a phone radio; any other track goes to SetRingtoneService with
	 * the item, the asset folder and the sound type.
	 */
	private void setTrackSound(int selectedIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						ringtoneIntent.putExtra("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, and all callers here pass one of the three.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * The text is stored even when no view exists yet, so onSaveInstanceState keeps it and
	 * onCreate can restore it.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
	 * apply the persisted modes over the ones it brought, sync it with the service and redraw;
	 * NOT_LOADED starts an expansion; an ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist is replaced: true when the service has no playlist
            	// or holds the same one as the old local playlist, so only then is the new one
            	// pushed to it.
            	boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = loadRepeatMode();
        		Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
	        	Playlist currentPlaylist = Audio211774_PlaylistManager.getCurrentPlaylist();
	        	if (currentPlaylist != null) {
        	    	playlist = currentPlaylist;
        	    	playlist.repeatMode = repeatMode;
        	    	playlist.shuffleMode = shuffleMode;
        	    	syncPlaylist(playlist);
                	refreshPlaylistView();
    	       		updateShuffleIcon(loadPlaylistMode());
    	       		updateRepeatIcon(loadRepeatMode());
    	       		// A loaded playlist is saved again after the persisted modes are applied; the
    	       		// expanded branch skips this, because the expand request already asked the
    	       		// manager to save.
    	       		savePlaylist();
    	       		if (isPlaying) {
    	    	       	audioService.setPlaylist(playlist);
    	    	       	audioService.startPosition = 0;
    	       		}
                	refreshSeekBar();
                	if (audioService != null && isPlayingCurrentPlaylist()) {
                		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        					if (blinkTimer != null)
        						blinkTimer.start();
        				}
                	}
                }
            } else if ("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	expandPlaylist();
            } else if ("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = loadRepeatMode();
        		Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
	        	Playlist currentPlaylist = Audio211774_PlaylistManager.getCurrentPlaylist();
	        	if (currentPlaylist != null) {
        	    	playlist = currentPlaylist;
        	    	playlist.repeatMode = repeatMode;
        	    	playlist.shuffleMode = shuffleMode;
        	    	syncPlaylist(playlist);
                	refreshPlaylistView();
    	       		updateShuffleIcon(loadPlaylistMode());
    	       		updateRepeatIcon(loadRepeatMode());
    	       		if (isPlaying) {
    	    	       	audioService.setPlaylist(playlist);
    	    	       	audioService.startPosition = 0;
    	       		}
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws
                // IllegalArgumentException for anything else.
                String status = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    /**
     * Registered for the two SetRingtoneService results; neither branch changes any state.
     */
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
     * Every player broadcast is ignored unless the service holds this playlist. State changes
     * update the seek bar, the buttons, the blinking time and the title; after any state the list
     * redraws so the rows can show the current track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying) {
	            if ("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED".equals(action)) {
	            	String state = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.STATE");
					intent.getIntExtra("com.mivorio.dev516013.app688815.extra.PLAYER_TYPE", 0);
	                // The STATE extra must name an AudioService.PlaybackState constant, since
	                // valueOf throws otherwise.
	                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
	            	switch (playbackState) {
			        	case Stopped: {
			        		if (seekBar == null) {
			        			seekBar = (SeekBar) findViewById(R.id.seekbar);
			        		}
			        		if (seekBar != null)
			        			seekBar.setProgress(0);
			        		setCurrentTimeText("0:00");
			        		updatePlayPauseButtons(false);
			                if (blinkTimer != null && currentTimeView != null) {
			                	blinkTimer.stop();
			                	currentTimeView.setVisibility(View.VISIBLE);
			                }
		                	// On stop the title is blanked, unless it is already the no_track
		                	// text.
		                	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		                		setTrackTitle("");
			                break;
			            }
			        	case Preparing: {
			        		if (audioService != null)
			        			setTrackTitle(audioService.getNowPlayingText());
			        		updatePlayPauseButtons(true);
			                if (blinkTimer != null && currentTimeView != null) {
			                	blinkTimer.stop();
			                	currentTimeView.setVisibility(View.VISIBLE);
			                }
			        		if (seekBar != null)
			        			seekBar.setProgress(0);
			                setCurrentTimeText("0:00");
			                break;
			            }
			        	case Playing: {
			        		// refreshSeekBar re-reads the duration and schedules progressUpdater
			        		// again now that the player runs.
			        		refreshSeekBar();
			        		updatePlayPauseButtons(true);
			                if (blinkTimer != null && currentTimeView != null) {
			                	blinkTimer.stop();
			                	currentTimeView.setVisibility(View.VISIBLE);
			                }
			                break;
			            }
			        	case Paused: {
			        		updatePlayPauseButtons(false);
			                if (blinkTimer != null) {
			                	blinkTimer.start();
			                }
			                break;
			            }
	            	}
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null)
            			adapter.notifyDataSetChanged();
	            } else if ("com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
	            		int position = intent.getIntExtra("com.mivorio.dev516013.app688815.extra.SEEK_POSITION", 0);
		        		seekBar.setProgress(position);
		        		setCurrentTimeText(TimeFormat.format(position));
	            	}
	            } else if ("com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	String playingText = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.NOW_PLAYING_TEXT");
	            	// Empty text becomes no_track. While the player is stopped and the title holds
	            	// something other than no_track, the new text is blanked to match the Stopped
	            	// branch above.
	            	if (playingText == null || playingText.length() == 0) {
	            		playingText = getString(R.string.no_track);
	            	} else {
	            		if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
	            				&& statusText != null && !statusText.equals(getString(R.string.no_track)))
	            			playingText = "";
	            	}
			    	setTrackTitle(playingText);
	            } else if ("com.mivorio.dev516013.app688815.broadcast.ERROR".equals(action)) {
	            	String errorMessage = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE");
	            	if (errorMessage != null)
	            		setTrackTitle(errorMessage);
	            }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by a checker shared across all instances through a static field.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener instead.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the request, then checks storage permission. Without it the rationale dialog or the
	 * system prompt runs, and onRequestPermissionsResult finishes the job; with it the sound is
	 * set at once and the pending fields are cleared.
	 */
	private void requestTrackSetPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored field rather than the parameter; both
										// hold the same code here, because the field was set on
										// entry.
										ActivityCompat.requestPermissions(Audio211774.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case PERMISSION_SET_RINGTONE:
					setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the request and explains it in a dialog. OK opens the system screen for this package
	 * with REQUEST_WRITE_SETTINGS, and onActivityResult resumes from there; Cancel or dismissal
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516013.app688815"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(this.toolbarColor);

		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * SHUFFLE keeps the current drawable and only gets the active tint; the other modes reset the
	 * drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * shuffle is turned on, then persists the mode name under PLAYLIST_MODE and toasts the message
	 * if one was given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist currentPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// A second shuffle is skipped when hasSameOrder reports that the service holds this
				// same playlist.
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
					currentPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", shuffleMode.name());
			    editor.commit();
		    }
		}
	    if ((message != null) && (message.length() > 0)) {
			showToast(message);
	    }
	}

	/**
	 * ONE_TRACK gets its own drawable; OFF and ALL_TRACKS share one drawable and differ only by
	 * the inactive or active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
		}
	}

	/**
	 * Reads the persisted name with OFF as its default; an unknown stored name makes valueOf
	 * throw. The playlist, service and OFF fallbacks apply only when the preferences object is
	 * null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
		    repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon and persists it
	 * under REPEAT_MODE, so loadRepeatMode returns it from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("REPEAT_MODE", repeatMode.name());
			    editor.commit();
		    }
		}
	    if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Same pattern as loadRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
		    shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// Carries the service's current track position over to a newly loaded playlist and hands it to the service.
	private void syncPlaylist(Playlist playlist) {
		// The parameter shadows the field, and the callers pass the field itself, so the check
		// below asks whether the service holds this very object. When it holds a different copy of
		// the same playlist, the service's index is trusted only if its item still equals the
		// service's current item; otherwise the current item is looked up in the new playlist by
		// value, then by uri. For example, service index 3 with that track now at row 5 sets index
		// 5.
		if ((audioService != null) && (playlist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.isLoggingEnabled();
				if (audioPlaylist != this.playlist) {
					if (!audioPlaylist.isSamePlaylist(playlist))
						return;
					int serviceIndex = audioPlaylist.getCurrentIndex();
					if ((serviceIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						serviceIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = playlist.indexOf(currentItem);
							if (serviceIndex == -1)
								serviceIndex = playlist.indexOfUri(currentItem.uri);
						}
					}
					if (playlist.isValidIndex(serviceIndex))
						playlist.setCurrentIndex(serviceIndex);
				}
				// The service's playback state is copied even when the service holds this same
				// object.
				playlist.playerState = audioService.getPlaybackState();
			}
			// Runs even when the service had no playlist, so the service always ends up holding
			// the new one.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it later, scrolls back to the
	 * row saved by savePlaybackPosition, and on a fresh start plays track 0 if the service is
	 * stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
        	if (recyclerView.getAdapter() == null)
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio211774));
        	else {
        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.setPlaylist(playlist);
        	}
           	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
           	if (prefs != null) {
           		int listIndex = prefs.getInt("listIndex", 0);
           		if (layoutManager != null)
           			layoutManager.scrollToPosition(listIndex);
           	}

			if (freshStart && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
				freshStart = false;
			}
		}
	}

	/**
	 * Updates the seek bar and the time text, then reposts itself every 1000 ms while the player
	 * plays; once it is paused or stopped the chain ends until refreshSeekBar schedules it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the shared text. Title T with artist A and year Y (no album) gives "T (A, Y)"; a
	 * remote track then appends its uri after a space. Without a title the uri alone is used, or
	 * an empty string, and the result is always passed through the listening_to template.
	 */
	private String describeItem(AudioItem track) {
		String text = track != null ? track.title : "";
		if (text != null && text.length() > 0) {
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				String metadata = "";
				text += " (";
				if (hasArtist) {
					metadata = artist;
					if (hasAlbum)
						metadata += ", " + album;
					if (hasYear)
						metadata += ", " + year;
					text += metadata;
				} else if (hasAlbum) {
					metadata = album;
					if (hasYear)
						metadata += ", " + year;
					text += metadata;
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			if (track.isRemote()) {
				if (text.length() > 0)
					text += " ";
				text += track.uri;
			}
		} else {
			text = (track != null && track.uri != null && track.uri.length() > 0) ? track.uri : "";
		}
		return getString(R.string.listening_to, text);
	}

	private boolean cachedFileExists(String key) {
		// True only with a bound cache service, a non-empty key and a file on disk at the path the
		// service gives for that key.
		return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
	}

    private static boolean firstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	/**
	 * Each tick flips blinkVisible and shows or hides the current-time view, so a paused player's
	 * time blinks; the receiver makes the view visible again when playback resumes or stops.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	    @Override
	    public void run() {
	        if (currentTimeView != null) {
	            if (blinkVisible)
	                currentTimeView.setVisibility(View.VISIBLE);
	            else
	                currentTimeView.setVisibility(View.INVISIBLE);
	            blinkVisible = (blinkVisible == false);
	        }
	    }
	});

	/**
	 * Last toolbar colour received in onToolbarSwatchReady; it becomes the control bar's
	 * background.
	 */
	private int toolbarColor;

	// Brings the cache states of the playlist's items in line with the files on disk and the player's state.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Runs off the main thread and reads the activity's fields directly. For each item a cache
		 * entry marked downloaded is unmarked when caching is off or its file is gone. With a
		 * service, queued items are downloaded when auto-download is on, PLAYING or STREAMING
		 * entries other than the current item become STOPPED, and the current item takes the
		 * service's state. The loop stops as soon as the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, and isSameAs against it decides whether any row counts as current.
					AudioItem activeItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean itemMatchesCurrent = item.isSameAs(activeItem);
							if (audioCacheService.containsItem(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								if (cacheItem.downloaded && !(cacheEnabled && cachedFileExists(key))) {
									audioCacheService.setDownloaded(key, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && (item.type.isLiveStream() == false)) {
										audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!playingPlaylist || (itemMatchesCurrent == false)) {
										audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (playingPlaylist && itemMatchesCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (audioCacheService.containsItem(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								if (cacheItem.downloaded && !(cacheEnabled && cachedFileExists(key))) {
									audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			// The flag tells onPostExecute whether any cache state was changed and the list needs
			// redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when something changed and the task was not cancelled in the meantime,
			// because onStop may have cancelled it after the work finished.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
