/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL is acted on at once from onStartCommand on the main thread. The working playlist
 * sits in a static field, so a LOAD or EXPAND replaces it and a later EXPAND or SAVE uses whatever
 * it then holds. Every status change goes to a volatile field and to this class's own
 * SharedPreferences file, which the static query methods read back. Outcomes go out as broadcasts
 * whose actions carry this class's prefix, with the status name, filename or playlist id as
 * extras.
 */
package com.garnonix.qurankarim_warch;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71343_PlaylistManager extends IntentService {

    // MEMBER VARIABLE:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile, as onStartCommand and onDestroy read and mark it from the main thread while the
     * worker thread may still be using it.
     */
    private volatile PlaylistStorage storage;
    /**
     * Kept in a field so a CANCEL or onDestroy on the main thread can cancel an expansion while it
     * is being built.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL and never cleared here, so once set, every later LOAD handled by this
     * instance, and every later EXPAND that finds a current playlist, takes its cancelled path.
     */
    private volatile boolean cancelled;

    // CONSTRUCTOR METHOD:
    public Audio71343_PlaylistManager() {
        super("Audio71343_PlaylistManager");
    }

    // HELPER METHODS:
    private static Playlist currentPlaylist = null;
    /**
     * Null until a LOAD, an EXPAND or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only for a file that loads, is neither cancelled nor failed, and passes
     * the age check; otherwise it returns null and leaves the reason in the status. A cancelled
     * load sets nothing here, so LOADING stays until onHandleIntent writes CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        // Kept in the field rather than a local so a CANCEL arriving during load can mark this
        // same storage as cancelled.
        this.storage = new PlaylistStorage();

        if (this.storage != null) {
            try {
                // Taken before load so the time spent loading does not count toward the file's
                // age.
                long nowMillis = System.currentTimeMillis(); // What time is it?

                this.storage.load(this, filename);

                if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                    long age = nowMillis - this.storage.timestamp;

                    // A maxAge of zero or less disables the check, and a timestamp in the future
                    // also counts as stale. With the default maxAge of 86400000 ms, a file saved
                    // 25 hours earlier has an age of 90000000 ms and comes back STALE with no
                    // playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException handler, since IOException is its superclass,
                // so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads back what setStatus committed, so callers outside the service can follow its progress;
     * returns UNKNOWN when nothing is stored. valueOf maps the stored constant name back to its
     * enum value.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = ctx.getSharedPreferences(
                "com.garnonix.qurankarim_warch.Audio71343.PlaylistManager", MODE_PRIVATE);
        if (statusPreferences != null) {
            if (statusPreferences.contains("STATUS"))
                playlistManagerStatus = PlaylistStatus.valueOf(
                        statusPreferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
        }
        return playlistManagerStatus;
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Audio71343_PlaylistManager.currentPlaylist = loadedPlaylist;
    }

    /**
     * savingError starts true and is cleared only once save returns without throwing. So a null
     * playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean savingError = true;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.storage = new PlaylistStorage(playlistToSave);

            if (this.storage != null) {
                try {
                    this.storage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    savingError = false;

                    // Sent after SAVED is committed, so a receiver that calls getStatus already
                    // sees SAVED.
                    Intent saved = new Intent();
                    saved.setAction("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saved);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (savingError) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcastError and the PLAYLIST_NOT_LOADED extra. commit writes
     * synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistManagerStatus) {
        this.status = playlistManagerStatus;
        SharedPreferences statusPreferences = getSharedPreferences(
                "com.garnonix.qurankarim_warch.Audio71343.PlaylistManager", MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor editStatus = statusPreferences.edit();
            if (editStatus != null) {
                editStatus.putString("STATUS", playlistManagerStatus.name());
                editStatus.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must run first for receivers to know which
     * failure occurred; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            error.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            error.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving too, so a caller checking either one also waits for an
     * expansion.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus playlistManagerStatus = getStatus(ctx);
        return playlistManagerStatus == PlaylistStatus.LOADING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus playlistManagerStatus = getStatus(ctx);
        return playlistManagerStatus == PlaylistStatus.SAVING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING;
    }

    // MAIN LIFECYCLE METHODS:
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the storage is left unmarked, so destruction does not flag a
        // save in progress. Any other pending or running storage is marked cancelled by setting
        // its state directly.
        if (this.status != PlaylistStatus.SAVING && this.storage != null) {
            if (this.storage.isPending() || this.storage.isRunning()) {
                this.storage.state = TaskState.CANCELLED;
            }
        }

        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The action string picks LOAD, EXPAND or SAVE; a CANCEL that reaches here was already acted
     * on in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY); // 24 hours in milliseconds

                // A missing or empty filename fails with ERROR_LOADING before any storage is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a CANCEL arriving after the
                    // read still discards the playlist.
                    if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Set thread status:
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Notify UI thread:
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Advertise new playlist:
                        if (loadedPlaylist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            Audio71343_PlaylistManager.currentPlaylist = loadedPlaylist;
                            loaded.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // Loading was not cancelled but gave no playlist, so report it with the current status:
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status names why nothing came back, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoaded.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoaded);
                    }
                }
            } else if ("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // EXPAND works on the shared static playlist; if none is there, it ends in
                // ERROR_EXPANDING with an ERROR broadcast that carries no id.
                Playlist playlistToExpand = Audio71343_PlaylistManager.currentPlaylist;
                String playlistId = null;

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.getId();

                    // Each ID must name a string array resource; an absent extra gives 0, which is
                    // passed to getStringArray as is.
                    int files = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID",0);
                    int titles = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptions = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypes = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

                    String filename = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one passes this test. With
                    // the flag set, savePlaylist then runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (this.cancelled) {
                        // Update thread state:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify UI thread:
                        broadcastError(null, playlistToExpand.getId());
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before build, so a CANCEL from the main thread
                            // can reach this expander while it runs.
                            this.expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getTitle());

                            if (this.expander != null) {
                                // Prepare resources to expand the playlist:
                                String[] tracksArray = resources.getStringArray(files);
                                String[] titlesArray = resources.getStringArray(titles);
                                String[] descriptionsArray = resources.getStringArray(descriptions);
                                String[] typesArray = resources.getStringArray(trackTypes);

                                // The expander is passed the playlist's existing tracks, then the
                                // four resource arrays; build yields the expanded playlist.
                                expandedPlaylist = this.expander.withTracks(playlistToExpand.getTracks()).addTracks(tracksArray, titlesArray,
                                        descriptionsArray, typesArray).build();
                            }
                        }
                    }

                    // Checked before the result, so a build cancelled midway reports
                    // CANCELLED_EXPANDING even if it returned a playlist. The final error branch
                    // is skipped when CANCEL is set, so a CANCELLED_EXPANDING already written is
                    // not overwritten.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Update thread state:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify UI thread:
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Update thread state:
                        setStatus(PlaylistStatus.EXPANDED);

                        // Advertise new expanded playlist and update the currentPlaylist property:
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            Audio71343_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expanded.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(expanded);
                        }

                        // If saveAfterExpanding is true, try to save:
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is set and broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        // Update thread status:
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify UI thread:
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.action.SAVE".equals(action)) {
                // Set even when savePlaylist then rejects a null playlist or filename and switches
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio71343_PlaylistManager.currentPlaylist, filename);
            } else if ("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy rather than waiting behind earlier requests. The storage is
     * marked through its state field and the expander through cancel(), then stopSelf asks the
     * service to stop. The intent still goes to super and is queued, where onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garnonix.qurankarim_warch.Audio71343.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
