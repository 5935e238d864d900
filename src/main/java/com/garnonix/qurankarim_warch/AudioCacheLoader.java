/*
 * Runs on the IntentService worker thread. It reads the named private file as UTF-8 text and
 * parses it as one JSON object whose keys are URIs and whose values hold path, cached, status and
 * progress. From these it rebuilds an AudioCacheMap. Every request that gets past the null check
 * ends in exactly one broadcast carrying the file name and the map, so a receiver can tell which
 * load answered.
 */
package com.garnonix.qurankarim_warch;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads the cache map saved in FILENAME and broadcasts it as AUDIO_CACHE with LOADED; a file that
 * does not exist yet loads as an empty cache, an unreadable one gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Read before the try, so the name still goes out with the result when opening or parsing
        // fails.
        String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
        Intent result = new Intent("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.LOADED");
        // On ERROR the map still travels, holding whatever items were set before the failure,
        // possibly none.
        AudioCacheMap map = new AudioCacheMap();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(openFileInput(fileName), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined back with newlines; JSON ignores that whitespace, so the
                // trailing newline does no harm.
                text.append(line).append('\n');
            }
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject item = json.getJSONObject(uri);
                map.setPath(uri, item.getString("path"));
                map.setCached(uri, item.getBoolean("cached"));
                // valueOf throws IllegalArgumentException for a name that is no CacheStatus
                // constant, and the catch below turns that into ERROR.
                map.setStatus(uri, CacheStatus.valueOf(item.getString("status")));
                map.setProgress(uri, item.getInt("progress"));
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet: the cache starts empty
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result.setAction("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.ERROR");
        }
        // Every category of a broadcast must appear in a receiver's filter, so only filters that
        // list CATEGORY_DEFAULT receive this one.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.garnonix.qurankarim_warch.extra.FILENAME", fileName);
        result.putExtra("com.garnonix.qurankarim_warch.extra.AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
