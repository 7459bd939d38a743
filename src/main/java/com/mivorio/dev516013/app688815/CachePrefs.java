package com.mivorio.dev516013.app688815;

/**
 * The cache settings, read statically with no Context. Both are on: tracks may be downloaded to
 * and deleted from the cache, and queued downloads are started.
 */
public final class CachePrefs {
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
