/*
 * The states of a cache item; the saver and the parcel store them by name.
 */
package com.garnonix.qurankarim_warch;

public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
