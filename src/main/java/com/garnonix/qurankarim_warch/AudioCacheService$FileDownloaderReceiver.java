package com.garnonix.qurankarim_warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors downloader progress into the cache, ignoring URIs the cache has no item for, such as
 * after a new cache was loaded.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A plain if rather than else-if; the action checks below are exclusive, so at most one
        // branch runs.
        if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromPath = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
            // Assumes the cache is not null; the receiver is unregistered in onDestroy before the
            // cache is cleared.
            if (fromPath != null && fromPath.length() > 0 && service.cache.hasItem(fromPath)) {
                String toPath = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.TO_PATH");
                service.cache.setStatus(fromPath, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromPath, toPath);
            }
        }
        if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromPath2 = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
            if (fromPath2 != null && fromPath2.length() > 0 && service.cache.hasItem(fromPath2)) {
                String toPath = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.TO_PATH");
                service.cache.setCached(fromPath2, true);
                service.cache.setStatus(fromPath2, CacheStatus.DOWNLOADED);
                service.broadcastDownloaded(fromPath2, toPath, intent.getBooleanExtra("com.garnonix.qurankarim_warch.extra.AUTOPLAY", false));
            }
        } else if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromPath3 = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
            if (fromPath3 != null && fromPath3.length() > 0 && service.cache.hasItem(fromPath3)) {
                // A cancel updates the status only; no broadcast goes out, so listeners learn
                // about it only through the status change.
                service.cache.setStatus(fromPath3, CacheStatus.CANCELLED);
            }
        } else if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromPath4 = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
            if (fromPath4 != null && fromPath4.length() > 0 && service.cache.hasItem(fromPath4)) {
                service.cache.setStatus(fromPath4, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    service.broadcastErrorMessage(fromPath4, message);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
