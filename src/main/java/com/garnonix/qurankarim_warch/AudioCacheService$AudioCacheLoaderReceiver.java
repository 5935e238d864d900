package com.garnonix.qurankarim_warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the result of a cache load to the service, acting only on the file that is currently
 * being loaded.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            // Results for any other file are ignored, so a late reply from an earlier load cannot
            // replace the current cache.
            if (fileName != null && fileName.equals(service.loadFileName)) {
                // The loaded file becomes the one saved back before the next load and on destroy.
                service.pendingSaveName = fileName;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.garnonix.qurankarim_warch.extra.AUDIO_CACHE");
                if (fileName.equals(service.pendingLoadName)) {
                    service.pendingLoadName = "";
                }
                // Listeners are not carried by the parcelled map, so one is attached again here.
                service.cache.setListener(new ServiceCacheListener(service));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadFileName = "";
            }
        } else if ("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName2 = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            if (fileName2 != null && fileName2.equals(service.loadFileName)) {
                service.broadcastCancelled(fileName2);
                service.loading = false;
                service.loadFileName = "";
            }
        } else if ("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName3 = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            if (fileName3 != null && fileName3.equals(service.loadFileName)) {
                // The file name is not passed on; receivers get an empty FILE extra.
                service.broadcastError();
                service.loading = false;
                service.loadFileName = "";
            }
        }
    }
}
