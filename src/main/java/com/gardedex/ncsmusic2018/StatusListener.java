package com.gardedex.ncsmusic2018;

/**
 * Told by AudioCacheMap.setStatus about every status change of an entry.
 */
public interface StatusListener {
    /**
     * Called once for each change, with the entry's uri and the status it now has.
     */
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
