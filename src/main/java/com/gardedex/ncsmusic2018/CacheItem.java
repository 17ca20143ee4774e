package com.gardedex.ncsmusic2018;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of one remote track in the download cache. The map
 * keys entries by the track's uri and writes them to its cache file as they are.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so entries already written stay readable. Changing it makes the existing cache files
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    /** True while the downloaded file is meant to be in the cache folder. */
    public boolean downloaded;
    /** Name of the file inside the cache folder, empty until a download is requested. */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** Resume position kept for the track; set through AudioCacheService.setCacheProgress. */
    public int progress;

    /** A fresh entry for uris the cache does not track. */
    public static CacheItem empty() {
        // Each call makes a new object, so a caller may change it without touching any other
        // entry.
        return new CacheItem();
    }
}
