package com.mivorio.dev516013.app688815;

/**
 * Told of every change of a cache entry's state. The uri is the track's key in the cache.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
