package com.garnonix.qurankarim_warch;

/**
 * Told of every status change of a cache item.
 */
public interface CacheListener {
    /**
     * AudioCacheMap calls this on every status set, even when the status is unchanged.
     */
    void onStatusChanged(String uri, CacheStatus status);
}
