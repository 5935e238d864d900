/*
 * Loads or saves one playlist in the app's private files as a JSON object. The object holds id,
 * title, timestamp and a tracks array whose entries have file, title, description and type. A call
 * moves state from PENDING to RUNNING and ends it at FINISHED or FAILED, except that a CANCELLED
 * set by another thread is never overwritten. A cancelled load stops between lines, and the
 * playlist and timestamp keep their earlier values.
 */
package com.garnonix.qurankarim_warch;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a playlist from, or saves one to, a JSON file in the app's private files. A manager sets
 * state to CANCELLED from another thread to stop a load under way.
 */
public class PlaylistStorage {
    /**
     * Volatile, so a CANCELLED written by another thread is seen by the read loop in load.
     */
    volatile TaskState state = TaskState.PENDING;
    /** when the file was saved, in milliseconds */
    long timestamp;
    private Playlist playlist;

    public PlaylistStorage() {
    }

    public PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @throws java.io.FileNotFoundException if the file does not exist; a file that is read but
     *         holds no playlist leaves the task FAILED.
     */
    public void load(Context context, String filename) throws IOException {
        // Only PENDING moves to RUNNING, so a second call on a finished storage runs while the
        // state still reads FINISHED.
        start();
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Checked once per line, so a cancel takes effect before the next line is
                // appended; nothing is parsed after it.
                if (isCancelled()) {
                    return;
                }
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            // Also covers the FileNotFoundException from openFileInput. The state becomes FAILED
            // unless it is cancelled, and the caller still gets the exception.
            finish(TaskState.FAILED);
            throw e;
        }
        try {
            JSONObject json = new JSONObject(text.toString());
            // getJSONArray, getLong and getString throw if their key is missing, so tracks,
            // timestamp and id are required. title and the track fields fall back to "" through
            // optString.
            JSONArray array = json.getJSONArray("tracks");
            List<Playlist.Track> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new Playlist.Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
            timestamp = json.getLong("timestamp");
            // The playlist is replaced only after the tracks, timestamp and id have all parsed.
            playlist = new Playlist(json.getString("id"), json.optString("title"), tracks);
            finish(TaskState.FINISHED);
        } catch (JSONException e) {
            // Parse errors are not rethrown; a caller sees them only through isFailed().
            finish(TaskState.FAILED);
        }
    }

    /** Writes the playlist with the time of saving. */
    public void save(Context context, String filename) throws IOException {
        start();
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray tracks = new JSONArray();
            // Needs a playlist, from the constructor or an earlier load.
            for (Playlist.Track track : playlist.getTracks()) {
                tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
            }
            // Taken just before writing and kept in the field even if the write then fails.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject().put("id", playlist.getId()).put("title", playlist.getTitle())
                    .put("timestamp", timestamp).put("tracks", tracks);
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            finish(TaskState.FINISHED);
        } catch (IOException | JSONException e) {
            finish(TaskState.FAILED);
            // save declares only IOException, so a JSONException is wrapped in one.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    public Playlist getPlaylist(Context context) {
        return playlist;
    }

    private void start() {
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
    }

    /** A CANCELLED set by another thread stays. */
    private void finish(TaskState end) {
        if (state != TaskState.CANCELLED) {
            state = end;
        }
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }
}
