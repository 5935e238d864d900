/*
 * Keeps one CacheItem per URI string in a HashMap and creates items on their first write. A read
 * of an unknown URI gets a fresh empty item that is never stored. Only setStatus and
 * setProgressWithStatus notify the single listener; changes to path, cached or progress alone do
 * not. The parcel holds a count and then five fields per item in a fixed order, and CREATOR reads
 * them back in the same order, so the two must change together.
 */
package com.garnonix.qurankarim_warch;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache as a map of items by URI. It travels to the saver and from the loader as a
 * Parcelable; its listener does not.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // n is the count that writeToParcel wrote first; the loop reads exactly that many
            // five-field records.
            for (int n = in.readInt(); n > 0; n--) {
                // Fields are read in the order writeToParcel wrote them: key, path, cached, status
                // name, progress.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                // The status was written by name(), so valueOf restores the same constant.
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Not written to the parcel, so a map made by CREATOR has no listener until setListener is
     * called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The item of a URI, created if it is not there yet. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheStatus status) {
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a new empty item that is not stored, so reads never grow the map and
        // changes to that item are lost. For example, getStatus gives NONE and getFilePath gives
        // "".
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getDisplayName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /** A file in the cache directory that belongs to this URI alone. */
    @Override
    public String getTempPath(String uri) {
        // nameUUIDFromBytes gives the same id for the same URI bytes every time. One URI therefore
        // always maps to one path, while ".../juz/sura.mp3" and ".../sura.mp3" still get separate
        // files.
        String id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDir(), id + "_" + getDisplayName(uri)).getPath();
    }

    /** java.io.tmpdir is the app's cache directory on a device. */
    @Override
    public File getCacheDir() {
        // A new File on each call; nothing here creates the directory.
        return new File(System.getProperty("java.io.tmpdir"), "audio");
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String uri, int progress, CacheStatus status) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.status = status;
        // The listener is called after both fields are set, so it sees the new progress as well.
        statusChanged(uri, status);
    }

    @Override
    public void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        item(uri).status = status;
        statusChanged(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so CREATOR knows how many records to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            // The status must not be null here, as name() is called on it.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }
}
