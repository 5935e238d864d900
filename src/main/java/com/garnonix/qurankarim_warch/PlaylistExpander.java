package com.garnonix.qurankarim_warch;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new playlist with the same id and title from the tracks it keeps and the tracks it adds.
 * cancel() may be called from another thread; a cancelled expander builds nothing.
 */
public class PlaylistExpander {
    private final String id;
    private final String title;
    private final List<Playlist.Track> tracks = new ArrayList<>();
    /**
     * volatile, so a cancel from another thread is seen by the loop and by build.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
        // This does not check for cancelling. All the given tracks are added.
        start();
        this.tracks.addAll(tracks);
        return this;
    }

    /** Appends one track per index of the four arrays. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        start();
        // titles, descriptions and types must be at least as long as files. The loop stops early
        // once the expander is cancelled.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
        }
        return this;
    }

    public Playlist build() {
        if (isCancelled()) {
            // Callers must expect null here.
            return null;
        }
        state = TaskState.FINISHED;
        // Copies the list, so later adds do not change a built playlist.
        return new Playlist(id, title, new ArrayList<>(tracks));
    }

    private void start() {
        // Only PENDING moves on, so a cancel made before the first add stays.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
