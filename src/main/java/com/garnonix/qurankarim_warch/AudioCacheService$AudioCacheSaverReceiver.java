package com.garnonix.qurankarim_warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes a save and then starts any load that was queued behind it by requestLoad.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            if (fileName != null && fileName.equals(service.saveFileName)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.saveFileName = "";
                // SAVED, CANCELLED and ERROR all release the queued load, so a failed save does
                // not block switching files; the cache on disk may then be out of date.
                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    // saveFileName is cleared above first, so a later save request for the same
                    // file is not skipped.
                    service.startLoad(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        } else if ("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName2 = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            if (fileName2 != null && fileName2.equals(service.saveFileName)) {
                service.broadcastCancelled(fileName2);
                service.saving = false;
                service.saveFileName = "";
                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    service.startLoad(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        } else if ("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName3 = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            if (fileName3 != null && fileName3.equals(service.saveFileName)) {
                service.broadcastError();
                service.saving = false;
                service.saveFileName = "";
                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    service.startLoad(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        }
    }
}
