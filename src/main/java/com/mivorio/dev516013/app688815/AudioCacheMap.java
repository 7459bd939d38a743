package com.mivorio.dev516013.app688815;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to CacheItem. It is parcelled whole to be saved, loaded
 * and passed between the cache services; the listener is not. The downloads go to a folder of the
 * app on external storage, one file per URI under a name made from it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;
    private String cachePath;

    public AudioCacheMap() {
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getCachePath() {
        if (cachePath == null) {
            cachePath = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/com.mivorio.dev516013.app688815/files/audio").getPath();
        }
        return cachePath;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The listener hears of the change only when the state really changes.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        StatusListener changed = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.state != status) {
                item.state = status;
                changed = listener;
            }
        }
        if (changed != null) {
            changed.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The type is told by the extension of the URI; "" when it is not known.
     */
    @Override
    public String getMimeType(String uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
        return type != null ? type : "";
    }

    /**
     * The same URI always gives the same path: the hash of the URI and its extension.
     */
    @Override
    public String generateFilePath(String uri) {
        String name = Integer.toHexString(uri.hashCode());
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        return getCachePath() + "/" + name;
    }

    protected AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            items.put(uri, CacheItem.CREATOR.createFromParcel(in));
        }
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
