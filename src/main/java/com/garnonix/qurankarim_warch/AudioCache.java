package com.garnonix.qurankarim_warch;

import java.io.File;

/**
 * The audio cache: one item per URI, with its file, whether it is cached, its status and progress.
 * getCacheDir returns a File, as Context.getCacheDir does, since the service is both.
 */
public interface AudioCache {
    /**
     * In AudioCacheMap this never returns null: an unknown URI gives a new default item that is
     * not stored, so hasItem stays false.
     */
    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getDisplayName(String uri);

    String getTempPath(String uri);

    File getCacheDir();

    void setProgress(String uri, int progress);

    /**
     * Unlike setProgress, this also reports the status to the listener, as setStatus does.
     */
    void setProgressWithStatus(String uri, int progress, CacheStatus status);

    void setCached(String uri, boolean cached);

    void setStatus(String uri, CacheStatus status);

    void setPath(String uri, String path);

    void setListener(CacheListener listener);
}
