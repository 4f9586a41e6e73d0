package com.dranelix.LaguRadjaOffline;

/**
 * One entry of the audio cache, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {
    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    Status status = Status.NONE;
    /**
     * The saved flag: the file under fileName holds the whole download.
     */
    boolean complete;
    /**
     * The file key, the name of the file in the cache directory ("" until one is set).
     */
    String fileName = "";
    /**
     * The stored playback position.
     */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
