/*
 * Loads, expands and saves one playlist on the service's worker thread, chosen by the LOAD,
 * EXPAND, SAVE or CANCEL action of each intent. Every step records a status in a volatile field
 * and also in private SharedPreferences under "STATUS", so the static helpers can report it to any
 * component that has only a context. The playlist is handed on through the static currentPlaylist
 * field: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it. Results go out as
 * broadcasts. CANCEL is handled in onStartCommand on the main thread, which flags the loader or
 * expander in use; the worker checks those flags after each step.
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

public class Audio211772_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance. A successful LOAD or EXPAND writes it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies its name into the error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept after the work ends so onStartCommand and onDestroy can cancel whichever load or save
     * is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading, and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null unless the file was read without cancellation or failure and is within maxAge.
     * A maxAge of zero or less turns the age check off. With maxAge 86400000 ms, a timestamp 25
     * hours old is STALE, and so is one in the future. A quiet cancel leaves the status the caller
     * set; a quiet failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before the read, so the age is measured from when loading began rather
                // than when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0
                            && (age < 0 /* date is in the future */
                            || age > maxAge /* file is stale (too old) */)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }
    
    /**
     * Works without a reference to the service and returns UNKNOWN if no status was ever stored. A
     * stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This preferences name and the "STATUS" key must match the ones setStatus writes.
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and sends PLAYLIST_SAVED with the filename, and the return skips
     * the error tail. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as in the SAVE branch because EXPAND reaches this method directly,
            // and onDestroy uses SAVING to leave a running save alone.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that a cancel or onDestroy acts on the save loader and not on
            // an earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so once this returns, getStatus called from another thread sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra tells receivers which step failed. The filename and id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }
    
    /**
     * Like the two helpers below, this reads the persisted value, so it reports what setStatus
     * last wrote even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio211772_PlaylistManager() {
        super("Audio211772_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is left to finish. A pending or running load is cancelled by setting its state
        // directly, and the expander through cancel().
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the maximum age defaults to one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the playlist result, so a cancelled load reports
                    // CANCELLED_LOADING instead of the LOADING status that loadPlaylist leaves in
                    // place.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status extra tells receivers why there is no playlist: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                    else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sendBroadcast, so a receiver can already read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a change to the static field during expansion does not switch
                // sources partway through.
                Playlist source = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (source != null) {
                    playlistId = source.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs both a non-empty filename and the flag;
                    // otherwise the flag is ignored.
                    saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point skips the resource reads and the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources r = getResources();
                        if (r != null) {
                        	// The expander takes its id and title from the source, and the
                        	// metadata set below carries the source's description, album, artist,
                        	// artwork and className into the new playlist.
                        	expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                expander.description = source.description;
                                expander.album = source.album;
                                expander.artist = source.artist;
                                expander.artwork = source.artwork;
                                expander.className = source.className;
                                // Builds a new Playlist from the four string arrays and does not
                                // change the source.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation takes precedence even if expand and build already produced a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so SAVED or ERROR_SAVING comes after
                        // it.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev516013.app688815.Audio211772.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
