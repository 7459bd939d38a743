/*
 * Runs an Android service that tracks downloaded audio by URI in an in-memory cache map and hands
 * the real work to other services through intents: a file downloader, a cache saver and a cache
 * loader. Callers reach it either through the binder returned by onBind or through action intents
 * sent to onStartCommand. Results come back as broadcasts to three inner receivers registered in
 * onCreate, which update entry states and re-broadcast them as AudioCache events. Saving and
 * loading are tracked by savingFilename, loadingFilename and pendingFilename, so switching cache
 * files first saves the loaded file and loads the pending one only after that save reports back.
 * Every status change is also turned into a STATUS_CHANGE broadcast by a listener installed on
 * each cache map the service holds.
 */
package com.mivorio.dev516013.app688815;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding to the cache field; each forwarding method checks for a
 * null cache, which is the state after onDestroy, and returns a neutral value such as an empty
 * string, false, NONE or CacheItem.empty() instead.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Replaced wholesale when a cache file finishes loading and set to null in onDestroy, which is
     * why every forwarding method checks it first.
     */
    private AudioCacheStore cache;
    /**
     * Outside listener, called after the STATUS_CHANGE broadcast for each status change; it is
     * carried over when the cache map is swapped.
     */
    private StatusListener listener;
    private final Handler handler;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * True while a save started by saveCache has not yet reported SAVED, CANCELLED or ERROR.
     */
    private boolean saving;
    /**
     * Name of the file being saved, or "" when no save is running; a second save request for the
     * same name is dropped while it matches.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;

    private boolean loading;
    /**
     * Name of the file being loaded, or "" when idle; loader results for any other name are
     * ignored.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Last cache file that loaded successfully; "" means nothing has been loaded, so
     * switchCacheFile loads straight away and onDestroy saves nothing.
     */
    private String loadedFilename = "";
    /**
     * File to load once the running save of loadedFilename reports back; "" means no switch is
     * waiting.
     */
    private String pendingFilename = "";

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, which is
     * the main thread for services the system creates.
     */
    public AudioCacheService() {
        super();

        cache = new AudioCacheMap();
        handler = new Handler();
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressWithStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached on disk (ALREADY_IN_CACHE is broadcast) or when
     * a download was started; returns false for a null cache, a null or empty URI, or when
     * CachePrefs reports caching off. For example, with overwrite false, a downloaded entry whose
     * file still exists returns at once without touching the network.
     */
    public final boolean downloadAudio(final String uri, boolean overwrite, boolean autoplay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // The downloaded flag alone is not trusted: if the file was removed from disk, control
            // falls through and the audio is downloaded again.
            if (!overwrite && cache.isDownloaded(uri)) {
                String filePath = cache.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev516013.app688815.extra.TO_PATH", filePath);
                    intent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // Not cached yet, overwrite requested, or the cached file is gone: download it.
            if (CachePrefs.isCacheEnabled()) {
                // QUEUED stays until the downloader's DOWNLOADING broadcast arrives;
                // cancelDownload leaves entries in this state alone.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                File dir = new File(cache.getCachePath());
                // Makes sure the cache directory exists before the downloader writes to it; the
                // result is ignored, so a directory that already exists is fine.
                dir.mkdirs();

                // A new path is generated and stored in the entry before the request is sent, and
                // TO_PATH is read back from the entry, so the entry and the downloader agree on
                // the target file.
                String filePath = cache.generateFilePath(uri);
                cache.setFilePath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev516013.app688815.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.mivorio.dev516013.app688815.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev516013.app688815.extra.OVERWRITE", false);
                // Lists text/html as unacceptable, so an HTML page served in place of audio can be
                // refused by the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev516013.app688815.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Starts the download asynchronously; the true result only means the request was
                // sent, and progress and outcome arrive later through FileDownloaderReceiver.
                startService(intent);

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean containsItem(String uri) {
        return cache != null && cache.containsItem(uri);
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cache != null && cache.isDownloaded(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getMimeType(String uri) {
        return cache != null ? cache.getMimeType(uri) : "";
    }

    @Override
    public final String generateFilePath(String uri) {
        return cache != null ? cache.generateFilePath(uri) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole cache map parcelled into the intent, so cache must be
     * an AudioCacheMap for the cast to hold. Empty names are skipped, and so is a second request
     * while a save of the same name is running, until the saver receiver clears savingFilename.
     */
    private void saveCache(String filename) {
        if (filename != null
                && filename.length() > 0
                && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.mivorio.dev516013.app688815.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.mivorio.dev516013.app688815.extra.FILENAME", filename);
                saving = true;
                savingFilename = filename;
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the given file; the loaded map replaces cache only when LOADED
     * arrives. A second request for the file already loading is ignored. Starting the load of the
     * pending file clears pendingFilename, because that switch is now under way.
     */
    final void loadCache(String filename) {
        if (filename != null
                && filename.length() > 0
                && cache != null) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev516013.app688815.extra.FILENAME", filename);
                loading = true;
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Switches the cache to another file by first saving the loaded one. Trace: with "a.dat"
     * loaded, switching to "b.dat" sets pendingFilename to "b.dat" and saves "a.dat"; when that
     * save reports SAVED, CANCELLED or ERROR, the saver receiver loads "b.dat". Switching to the
     * already loaded name only clears a waiting switch. With nothing loaded, the file loads at
     * once. The filename must not be null, since length() is called on it directly.
     */
    public final void switchCacheFile(String filename) {
        if (filename.length() > 0) {
            if (loadedFilename != null
                && loadedFilename.length() != 0) {
                if (!filename.equals(loadedFilename)) {
                    pendingFilename = filename;
                    saveCache(loadedFilename);
                } else {
                    pendingFilename = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Only an entry that is DOWNLOADING gets a CANCEL request; QUEUED entries and all other states
     * are left as they are. The downloader's CANCELLED broadcast later sets the entry to
     * CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED) {
                // Queued downloads are left alone.
            } else if (status == CacheItem.CacheState.DOWNLOADING) {
                // The downloader is addressed explicitly by class through the application context,
                // and the URI tells it which download to stop.
                Intent intent = new Intent("com.mivorio.dev516013.app688815.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the entry is known to be downloaded and caching is enabled, even if the
     * path is empty or the delete later fails; the result only says a delete was handled. If the
     * file is already gone, the entry is simply reset to not downloaded and READY, with no DELETED
     * broadcast.
     */
    public final boolean deleteAudio(final String uri) {
        if (cache != null
                && uri != null && uri.length() > 0
                && CachePrefs.isCacheEnabled()
                && cache.isDownloaded(uri)) {
            final String filePath = cache.getFilePath(uri);
            if (filePath != null
                    && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Deleting runs in FileDeleteTask and the callback reports the outcome. On
                    // success the entry is reset and DELETED is broadcast; on failure the entry
                    // keeps its downloaded flag and an ERROR broadcast carries a localized message
                    // and the URI.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean removed) {
                            if (removed) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, filePath);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.mivorio.dev516013.app688815.extra.FILE", uri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    private void broadcastDeleted(final String uri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev516013.app688815.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message; it is used for saver and loader
     * errors and for downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app688815.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers; the FILENAME extra tells listeners which cache
     * file was affected.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app688815.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so a receiver can turn it back into a constant with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatusChange(final String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app688815.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev516013.app688815.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, and clients call the public
        // methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it directly.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev516013.app688815.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.mivorio.dev516013.app688815.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // With no name given, the cache is saved to this default file; LOAD_CACHE uses the
                // same default below, so the two match.
                filename = "com.mivorio.dev516013.app688815_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev516013.app688815.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev516013.app688815_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev516013.app688815.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.mivorio.dev516013.app688815.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516013.app688815.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", false);
            // Same path as a bound call: downloadAudio checks the URI, the prefs and whether the
            // file is already cached.
            downloadAudio(uri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev516013.app688815.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
            deleteAudio(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Replaces a missing cache or the shared AudioCacheMap.EMPTY instance with a new map of
        // its own, so the listener below is not set on the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Turns every status change into a STATUS_CHANGE broadcast and then passes it to the
        // outside listener; the loader receiver installs the same wrapper on each newly loaded
        // map.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatusChange(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Each receiver is registered only if it is not yet held, and it is cleared again in
        // onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev516013.app688815.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev516013.app688815.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516013.app688815.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev516013.app688815.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516013.app688815.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Registering the saver receiver resets the save state, so a stale savingFilename
                // cannot block the first save.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * From API level 33 (TIRAMISU) receivers are registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered to them; older levels use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and savingFilename cleared before the final save, so that save is
     * not dropped as a duplicate, but its SAVED result is no longer received here. The listener is
     * then detached and cache set to null, so later calls through a held binder get neutral
     * values.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFilename = "";
        }

        saveCache(loadedFilename);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Turns the downloader's broadcasts into entry states and AudioCache broadcasts; events for
     * URIs that have no entry in the cache are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A plain if rather than else-if is harmless, since an intent carries one action and
            // the DOWNLOADED chain below cannot match as well.
            if ("com.mivorio.dev516013.app688815.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.mivorio.dev516013.app688815.extra.TO_PATH", filePath);
                    sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev516013.app688815.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a status listener sees the
                    // entry already marked as downloaded.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", uri);
                    downloadedIntent.putExtra("com.mivorio.dev516013.app688815.extra.TO_PATH", filePath);
                    downloadedIntent.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.mivorio.dev516013.app688815.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    // Only the entry state changes here; listeners learn of it through the
                    // STATUS_CHANGE broadcast.
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev516013.app688815.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);

                    // The downloader's message is forwarded when present, with the failed URI as
                    // FILE. Otherwise a generic error with an empty FILE extra is sent.
                    String message = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.mivorio.dev516013.app688815.extra.FILE", uri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file in savingFilename, and ignores results for other names.
     * All three outcomes clear the save state and then start any pending load, so a failed or
     * cancelled save still lets a file switch finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516013.app688815.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev516013.app688815.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache clears pendingFilename itself; clearing it again after the
                        // call also covers the case where loadCache skipped the request.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev516013.app688815.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev516013.app688815.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader, again only for the name in loadingFilename. Cancelled and
     * failed loads leave cache and loadedFilename as they were, while LOADED swaps in the
     * parcelled map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Recording loadedFilename here makes the next switchCacheFile or onDestroy
                    // save back to this file.
                    loadedFilename = filename;
                    // The extra must be an AudioCacheMap, and every later call on the service now
                    // goes to this map instead of the earlier one.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev516013.app688815.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // The newly loaded map gets the same forwarding wrapper as in onCreate, so
                    // status changes keep producing STATUS_CHANGE broadcasts and reaching the
                    // outside listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState status) {
                            broadcastStatusChange(uri, status);

                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev516013.app688815.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev516013.app688815.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);

                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // loadingFilename is cleared so the same file can be requested again.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }
}
