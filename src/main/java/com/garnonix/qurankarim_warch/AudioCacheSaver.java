/*
 * Turns the parcelled AudioCacheMap into a JSON object keyed by URI, with path, cached, status
 * name and progress per item. This is the layout AudioCacheLoader reads back. The JSON is written,
 * indented, to the named private file, replacing what was there. The result broadcast carries the
 * file name so a receiver can match it to its request.
 */
package com.garnonix.qurankarim_warch;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME in the app's files, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.garnonix.qurankarim_warch.extra.AUDIO_CACHE");
        Intent result = new Intent("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.SAVED");
        // MODE_PRIVATE overwrites any earlier content of the file.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            // AudioCache has no method that lists URIs, so the package-private items field is read
            // directly.
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
            // toString(2) indents by two spaces; the loader ignores that whitespace.
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            result.setAction("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.garnonix.qurankarim_warch.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
