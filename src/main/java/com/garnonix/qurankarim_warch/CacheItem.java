/*
 * Holds one URI's cache state. A new item has an empty path, is not cached, has status NONE and
 * has progress 0.
 */
package com.garnonix.qurankarim_warch;

/**
 * One cached audio file.
 */
public class CacheItem {
    String path = "";
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
