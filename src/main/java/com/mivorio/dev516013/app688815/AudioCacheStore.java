package com.mivorio.dev516013.app688815;

/**
 * The audio cache: one entry per track URI with its download state, progress and local file.
 * Setters create a missing entry; getters of an unknown URI give an empty item, NONE or "".
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(StatusListener listener);

    void setProgress(String uri, int progress);

    void setProgressWithStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean containsItem(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getMimeType(String uri);

    String generateFilePath(String uri);
}
