package com.garnonix.qurankarim_warch;

/**
 * Broadcasts each status change of the service's cache and passes it on to the listener that a
 * bound client set.
 */
public class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        // The broadcast goes out before the client hears of the change.
        service.broadcastStatus(uri, status);
        // The field is read once, so a change to it between the check and the call cannot give a
        // null.
        CacheListener client = service.listener;
        if (client != null) {
            client.onStatusChanged(uri, status);
        }
    }
}
