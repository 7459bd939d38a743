package com.mivorio.dev516013.app688815;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 <p>Loads, saves, and expands {@link Playlist}s in a background worker thread.</p>
 */
public class Audio211777_PlaylistManager extends IntentService {

	// ----- Private constants --------------------------------------------------------------------------------------------------------

	private static final String EMPTY_STRING = "";

	// ----- Instance variables -------------------------------------------------------------------------------------------------------

	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile, as
	 * are the loader, expander and cancel flag below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	// ----- Public methods -----------------------------------------------------------------------------------------------------------

	/** Manages the loading, saving and expansion of playlists */
	public Audio211777_PlaylistManager() {
		// The name given here names the IntentService worker thread.
		super("Audio211777_PlaylistManager");
	}

	/**
	 *
	 * @return Current playlist or null if none has been loaded, expanded or set.
	 *
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it is shared by all callers in the process and outlives any
		// one service instance.
		return currentPlaylist;
	}

	/**
	 *
	 * @param contextWrapper Usually the Activity from which this method is called
	 * @return Most-recent status of PlaylistManager service
	 *
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Status is kept in shared preferences so callers can read it without a reference to the
		// service instance.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * <p>Sets the current playlist.</p>
	 *
	 * <p>Does not notify listeners.</p>
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 *
	 * @param contextWrapper Usually the Activity from which this method is called
	 * @return True if most-recent status is PlaylistStatus.EXPANDING else false
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @param contextWrapper Usually the Activity from which this method is called
	 * @return True if most-recent status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING else false
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 *
	 * @param contextWrapper Usually the Activity from which this method is called
	 * @return True if most-recent status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING else false
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 *  Loads a previously saved playlist from internal storage if it is less than or equal to
	 *  {@code playlistMaxAgeMillisec} milliseconds old, or regardless of age if {@code playlistMaxAgeMillisec} is not positive.
	 *
	 *  @return The playlist loaded from internal storage, or null if the existing playlist does not exist, cannot be loaded, or is too old.
	 *
	 */
	private Playlist loadPlaylist(final String filename, final long playlistMaxAgeMillisec) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) try {

			// Age is measured from before the load starts. Example: max age one day (86,400,000
			// ms) and a file saved 25 hours earlier gives an age of 90,000,000 ms, so the result
			// is STALE and null is returned.
			final long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			// On cancellation the status is left unchanged (LOADING when called from
			// onHandleIntent) and null is returned; a loader error sets ERROR_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

				final long playlistAge = now - playlistLoader.timestamp;

				// A negative age, meaning a timestamp later than now, counts as too old unless the
				// max age is not positive.
				if ((playlistMaxAgeMillisec <= 0) || (playlistAge >= 0 && playlistAge <= playlistMaxAgeMillisec)) {

					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {

					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistLoader.isFailed()) {

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		catch (FileNotFoundException exception) {

			setStatus(PlaylistStatus.NOT_FOUND);
		}

		catch (IOException exception) {

			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 *
	 * <p>Saves the given playlist to the given file.</p>
	 *
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {

		try {

			// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
			if (playlistToSave != null && filename != null && !filename.equals(EMPTY_STRING)) {

				setStatus(PlaylistStatus.SAVING);

				playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

				if (playlistLoader == null) return;

				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify the UI (if it is listening) that a playlist was successfully saved
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);

				return;
			}
		}

		catch (IOException exception) {

			exception.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	// ----- Private methods ----------------------------------------------------------------------------------------------------------

	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			if (sharedPreferencesEditor != null) {

				sharedPreferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows; a receiver calling getStatus sees it. broadcastError reads
				// this.status, so setStatus must come first.
				sharedPreferencesEditor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null) intent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);

	}

	// ----- Overrides ----------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {

		super.onCreate();
	}


	@Override
	public void onDestroy() {

		// A loader is not marked cancelled while status is SAVING, so a save in progress is left
		// to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests.
	 *
	 * Results are reported through broadcast intents; errors and cancellations are reported through an error broadcast.
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || filename.equals(EMPTY_STRING)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation may come from the cancel flag, the loader or the expander; any one
				// of them turns the result into CANCELLED_LOADING.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {

					if (newPlaylist != null) {

						// Notify UI that the playlist is available
						if (newPlaylist != null) {

							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist; // Set the new playlist as the active playlist
							playlistLoadedIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
					else { // Failed to load playlist

						// Notify UI if it is listening
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(errorIntent);
					}
				}
				else {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// The current playlist is expanded with the tracks described by the resource arrays given in the intent
				Playlist manifest = Audio211777_PlaylistManager.getCurrentPlaylist();
				String manifestId;

				if (manifest != null) {

					// Kept separately because manifest is replaced by the expansion result or set
					// to null, and error broadcasts still need the original id.
					manifestId = manifest.id;

					final Resources resources = getResources();

					// Resource IDs of the string arrays describing the tracks
					final int filesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// The expanded playlist may be saved to this file
					final String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");

					// A missing (null) or empty filename turns off saving.
					final boolean saveAfterExpanding = filename != null && !EMPTY_STRING.equals(filename) && intent.getBooleanExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) { // Cancelled before we could expand the manifest

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, manifest.id);

						return;
					}
					else if (manifest != null && resources != null) {

						playlistExpander = new Playlist.PlaylistExpander(manifest.id, manifest.title);

						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.description = manifest.description;
							playlistExpander.album = manifest.album;
							playlistExpander.artist = manifest.artist;
							playlistExpander.artwork = manifest.artwork;
							playlistExpander.className = manifest.className;

							manifest = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {

							manifest = null;
						}
					}
					else {

						manifest = null;
					}

					// Checked before the result so that a cancelled expansion is reported as
					// cancelled even if a playlist was returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, manifestId);

						return;
					}
					else if (manifest != null) {

						// When saving follows, savePlaylist replaces this status with SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (manifest != null) {

							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = manifest; // Set the new playlist as the active playlist
							playlistExpandedIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID", manifest.id);

							sendBroadcast(playlistExpandedIntent);
						}

						// Update the saved playlist file
						if (saveAfterExpanding) {

							savePlaylist(manifest, filename);
						}
					}
					else { // No expanded playlist was produced

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, manifestId);
					}
				}
				else { // There is no current playlist to expand

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current at this moment; if none is set the result is
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			}
			else if ("com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sets a flag to cancel a background loading or expanding process, if either is in progress
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel takes effect during a long load or expansion rather than waiting behind it in the
		// queue.
		if (intent != null && "com.mivorio.dev516013.app688815.Audio211777.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true; // Checked by onHandleIntent

			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null) playlistExpander.cancel(); // Cancels the expansion

			// Stops the service; onDestroy then cancels any loader or expander still running or
			// pending.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent receives it and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
