/*
 * Returned to a bound client, which calls getService to reach the running AudioCacheService object
 * directly.
 */
package com.garnonix.qurankarim_warch;

import android.os.Binder;

/**
 * Hands a bound client the service.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
