package com.garnonix.qurankarim_warch;

import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, its title and its tracks, in order.
 */
public class Playlist {
    private final String id;
    private final String title;
    private final List<Track> tracks;

    public Playlist(String id, String title, List<Track> tracks) {
        this.id = id;
        this.title = title;
        // This is a view, not a copy: changes to the caller's list show through. That is why the
        // expander and the storage pass a list of their own.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /**
     * One track, as the four string arrays of an expansion give it.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        /**
         * No checks here. PlaylistStorage stores "" for a missing field.
         */
        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }
}
