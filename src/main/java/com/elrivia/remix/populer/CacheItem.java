/*
 * A mutable record for one cached track, with a no-argument factory and a field-by-field copy.
 */
package com.elrivia.remix.populer;

/**
 * One entry of an AudioCacheMap: whether a complete local file exists, its path, the track's state
 * and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String fileName;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All four fields are copied, so changing the copy leaves the original as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
