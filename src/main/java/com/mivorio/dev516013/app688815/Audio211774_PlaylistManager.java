package com.mivorio.dev516013.app688815;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that does the actual work, for loading, expanding and saving Playlists.
 * <p>Helper methods:<ul><li>Providing methods to set and get the current playlist.</li>
 * <li>Providing a method to get the status of the last playlist save, load or expand operation.</li></ul>
 * <p>Note: Using one shared playlist assumes that any one user of this class will only need to manage one playlist at
 * a time.
 */
public class Audio211774_PlaylistManager extends IntentService {
	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * If true, cancel any existing Playlist processing (cancelable loads and expands).
	 */
	private volatile boolean cancelled = false;
	/**
	 * Current status of manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * If expanding, Playlist.PlaylistExpander for cancelling.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * If saving or loading, Playlist.PlaylistLoader for cancelling.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	/**
	 * Constructor.
	 */
	public Audio211774_PlaylistManager() {
		// The name is used for the IntentService worker thread, which handles queued intents one
		// at a time.
		super("Audio211774_PlaylistManager");
	}
	/**
	 * Get current sharedPlaylist.
	 * @return Current shared playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// One static playlist is shared by every caller and every instance of this service, so a
		// load or expand replaces whatever was there before.
		return Audio211774_PlaylistManager.currentPlaylist;
	}
	/**
	 * Return a playlist previously saved to a file, given a filename,
	 * optionally checking for staleness.
	 * @param filename - Name of file to load Playlist from.
	 * @param maxAgeMillisecs - If > 0, amount of time in milliseconds before the file is considered stale.
	 * Otherwise, stale files are never reported.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. Only the
		// FRESH path returns a playlist.
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if( store != null ) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				long nowMillisecs = System.currentTimeMillis();
				store.load(this,filename);
				// On cancel the status is left as it was, and the caller decides what to report; a
				// failure sets ERROR_LOADING.
				if( ! (store.isCancelled() || store.isFailed()) ) {
					long ageMillisecs = nowMillisecs - store.timestamp;
					// A negative age (modified time later than now) counts as stale. Example:
					// maxAge 86,400,000 and file age 90,000,000 gives STALE.
					final boolean isStale = maxAgeMillisecs > 0 && ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs );
					if( isStale ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if( store.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught before the general
				// handler or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}
	/**
	 * Get status of current playlist, or UNKNOWN if no other status available.
	 * @param context Context.
	 * @return Current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is kept in private preferences, so callers can read it without the
		// service instance.
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager", Context.MODE_PRIVATE);
		if( sharedPreferences != null && sharedPreferences.contains("STATUS") ) {
			// valueOf throws if the stored text is not a PlaylistStatus name. setStatus only ever
			// writes name() values.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Set current playlist.
	 * @param playlist Current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio211774_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * Save a Playlist, given a filename.
	 * @param pl Playlist to save.
	 * @param filename Filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if( pl != null && filename != null && ! "".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(pl);
			if( store == null ) {
				return;
			}
			try {
				store.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				// Send broadcast when Playlist saved.
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME",filename);
				sendBroadcast(broadcast);
				// The early return keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The status must be set before broadcastError, because that method sends the current
		// field value.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);		
	}
	/**
	 * Set current status.
	 * @param status Status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so getStatus sees the new value before any broadcast that follows.
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager", Context.MODE_PRIVATE);
		if( sharedPreferences != null ) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if( editor != null ) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * them to be absent.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlistId != null ) {
			broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	/**
	 * Return true if playlist is being expanded.
	 * @param context Context.
	 * @return True if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Return true if playlist is being loaded or expanded.
	 * @param context Context.
	 * @return True if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	/**
	 * Return true if playlist is being saved or expanded.
	 * @param context Context.
	 * @return True if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	/**
	 * Create a new PlaylistManager service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * Destroy service: Cancel any loader or expander still at work.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so it can finish writing. Reads and writes of
		// other operations are.
		if( status != PlaylistStatus.SAVING && store != null && ( store.isRunning() || store.isPending() ) ) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Perform actions specified in an Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( "com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.LOAD".equals(action) ) {
				// Try to load Playlist from file.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");
				// With no max-age extra, a file older than one day (86,400,000 ms) is reported as
				// STALE.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				Playlist pl = null;
				if( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);		
				} else {
					pl = loadPlaylist(filename,maxAgeMillisecs);
					// The cancel check comes before the null check, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if( pl != null ) {
						if( pl != null ) {
							// Send broadcast when Playlist loaded.
							Intent success = new Intent();
							success.setAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_LOADED");
							success.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers read the new one.
							Audio211774_PlaylistManager.currentPlaylist = pl;
							success.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(success);							
						}
					} else {
						// Send broadcast if unable to load Playlist.
						Intent failure = new Intent();
						failure.setAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						failure.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						failure.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());
						failure.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME",filename);
						sendBroadcast(failure);				
					}
				}
			} else if( "com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.EXPAND".equals(action) ) {
				// Expand playlist from string array resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist srcPlaylist = Audio211774_PlaylistManager.currentPlaylist;
				Playlist destPlaylist = null;
				String playlistId = null;
				if( srcPlaylist != null ) {
					playlistId = srcPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns off saving.
					final boolean doSaveAfterExpanding = filename != null && ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,srcPlaylist.id);
						return;
					} else if( srcPlaylist != null ) {
						final Resources resources = getResources();
						if( resources != null ) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id,srcPlaylist.title);
							if( expander != null ) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The metadata is copied so the expanded playlist keeps the
								// source's description, album, artist, artwork and screen class.
								expander.description = srcPlaylist.description;
								expander.album = srcPlaylist.album;
								expander.artist = srcPlaylist.artist;
								expander.artwork = srcPlaylist.artwork;
								expander.className = srcPlaylist.className;
								destPlaylist = expander.expand(filenames,titles,descriptions,trackTypes).build();
							}
						}
					}
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,srcPlaylist.id);						
					} else if( destPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						if( destPlaylist != null ) {
							// Send broadcast when Playlist expanded.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers read the expanded one.
							Audio211774_PlaylistManager.currentPlaylist = destPlaylist;
							broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID",destPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Save playlist if specified.
						if( doSaveAfterExpanding ) {
							// Status moves on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(destPlaylist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);			
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if( "com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.SAVE".equals(action) ){			
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio211774_PlaylistManager.currentPlaylist,intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME"));
			} else if( "com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.CANCEL".equals(action) ){			
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	/**
	 * Start service command.
	 * @param intent Intent.
	 * @param flags Flags.
	 * @param startId Start ID.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			// Only cancel action does the work here - all other actions handled by onHandleIntent().
			final String action = intent.getAction();
			// Cancel action cancels any Playlist processing, and stops the service.
			if( "com.mivorio.dev516013.app688815.Audio211774.PlaylistManager.action.CANCEL".equals(action) ){			
				// This runs on the main thread while the worker may be busy. The volatile fields
				// let the worker see the cancel.
				cancelled = true;
				if( store != null ) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
