/*
 * Runs playlist work on a background queue, one intent at a time: it loads a saved playlist,
 * expands the current one from string-array resources, saves it, or cancels the work. The playlist
 * is held in a static field, so a load or expand here and a later save or expand share the same
 * object, and expanding needs one to be set first. Every status change is written to shared
 * preferences, so the static query helpers can read the latest status without a reference to the
 * running service. Results and failures go out as broadcasts that carry the filename, playlist id
 * or status as extras.
 */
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

public class Audio211770_PlaylistManager extends IntentService
{
	/**
	 * Replaced only by a successful load or expand, or by setCurrentPlaylist; both expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the same value as the last setStatus call; broadcastError and the not-loaded broadcast
	 * read it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance, so any later LOAD or EXPAND
	 * handled by it ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio211770_PlaylistManager()
	{
		super("Audio211770_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read finished and the saved copy is young enough; otherwise
	 * it returns null and leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so the time the read takes is not counted in
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the read was cancelled or failed, the method returns null. A cancel leaves the
				// status unchanged; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long playlistAge =
							now - loader.timestamp;

					// A maximum age of zero or less turns off the check. With the default of one
					// day, 86400000 ms, a copy saved two hours ago has an age of 7200000 ms and is
					// FRESH. A timestamp later than now gives a negative age and counts as STALE.
					if ((maxAgeMilliSeconds <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliSeconds)))
					{
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Playlist has expired.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(loadedPlaylist);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored value must be a PlaylistStatus name,
	 * since valueOf throws for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
		{
			status =
					PlaylistStatus.valueOf(
							sharedPrefs.getString(
									"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist)
	{
		currentPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
	 * broadcast, the same as a failed write.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();

				savedIntent.setAction(
						"com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(savedIntent);

				// Returning here skips the error tail below, which every other path reaches.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, so the new value is written before the method returns. The preferences name and
	 * key must match those in getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this. A null
	 * filename or playlist name leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistName)
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction(
				"com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistName != null)
		{
			errorIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return(
				(playlistStatus == PlaylistStatus.LOADING) ||
						(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return(
				(playlistStatus == PlaylistStatus.SAVING) ||
						(playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Stops a pending or running load and expansion when the service goes away. A loader that is
	 * saving is not cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The LOAD, EXPAND and SAVE branches each set a starting status before doing any work, so the
	 * static helpers can see the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");

				// When the intent has no maximum age, a playlist is accepted if it is up to one
				// day old.
				final long maxAgeMilliSeconds =
						intent.getLongExtra(
								"com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist loadedPlaylist =
							loadPlaylist(filename, maxAgeMilliSeconds);

					// A cancel from the service, the loader or the expander wins even when a
					// playlist was read. It turns the result into CANCELLED_LOADING plus an error
					// broadcast, and the current playlist is left unchanged.
					if (
							!cancelled &&
									((loader == null) || !loader.isCancelled()) &&
									((expander == null) || !expander.isCancelled()))
					{
						final Intent loadedIntent = new Intent();

						if (loadedPlaylist != null)
						{
							loadedIntent.setAction(
									"com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
						}
						else
						{
							loadedIntent.setAction(
									"com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
							loadedIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());
							loadedIntent.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
						}
						sendBroadcast(loadedIntent);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is copied once, so all of the expansion works on a single
				// playlist.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					final String playlistId = unexpandedPlaylist.id;

					// Each of the four array ids is passed to getStringArray, so each must name a
					// string-array resource.
					final int filesResId =
							intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
							intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");

					// A null or empty filename turns off saving.
					final boolean saveAfterExpanding =
							((filename != null) && !"".equals(filename) &&
									intent.getBooleanExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					// A cancel that came in before this point stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander =
									new Playlist.PlaylistExpander(
											unexpandedPlaylist.id,
											unexpandedPlaylist.title);

							if (expander != null)
							{
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								// The expander is given the unexpanded playlist's id, title and
								// metadata, and build creates a new playlist from the four arrays.
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.album = unexpandedPlaylist.album;
								playlistExpander.artist = unexpandedPlaylist.artist;
								playlistExpander.artwork = unexpandedPlaylist.artwork;
								playlistExpander.className = unexpandedPlaylist.className;

								expandedPlaylist =
										playlistExpander.expand(
												files,
												titles,
												descriptions,
												trackTypes).build();
							}
						}
					}
					// The cancel check comes before the success check, so a cancelled expansion
					// never replaces the current playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();

							expandedIntent.setAction(
									"com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
									"com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						// Saving happens after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename =
						intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");

				// If no playlist has been loaded or expanded yet, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing - stop the service.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL can reach a load or
	 * expansion that is already running. The intent is still passed to super, which queues it like
	 * any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (
				(intent != null) &&
						"com.mivorio.dev516013.app688815.Audio211770.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
