package com.garnonix.qurankarim_warch;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * Progress and results are reported by broadcasts, and the status is also mirrored to shared
 * preferences. The current playlist is static, so it outlives this service instance.
 */
public class Audio69262_PlaylistManager extends IntentService {

    // Actions this service can handle
    /**
     * Action to load a saved {@link Playlist} instance
     */
    public static final String ACTION_LOAD =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.action.LOAD";
    /**
     * Action to expand a basic playlist into a full {@link Playlist} instance, optionally saving it.
     */
    public static final String ACTION_EXPAND =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.action.EXPAND";
    /**
     * Action to save the current in-memory {@link Playlist} to persistent storage.
     */
    public static final String ACTION_SAVE =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.action.SAVE";
    /**
     * Action to cancel the current running task.
     */
    public static final String ACTION_CANCEL =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.action.CANCEL";

    // Broadcast actions and extras

    /**
     * Action to signal a {@link Playlist} has been successfully loaded after
     * {@link #ACTION_LOAD loading}
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action to signal a {@link Playlist} has failed to load in response to a request to
     * {@link #ACTION_LOAD load} a playlist.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action to signal a {@link Playlist} has been expanded after {@link #ACTION_EXPAND expanding}
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Action to signal a {@link Playlist} has been successfully saved after {@link #ACTION_SAVE saving}
     */
    public static final String ACTION_PLAYLIST_SAVED =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Action to signal an error occurred during loading, expanding, or saving. Other extras
     * available with this broadcast describe the particular type of error.
     */
    public static final String ACTION_ERROR =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager.broadcast.ERROR";

    /**
     * Extra to specify the name of the file the playlist is loaded from or saved to
     */
    public static final String EXTRA_FILENAME =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME";
    /**
     * Extra to specify the status the playlist manager was in when an error occurred
     */
    public static final String EXTRA_STATUS =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS";
    /**
     * Extra to specify the playlist ID of the playlist (for broadcasting)
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra to specify the maximum age in milliseconds for a playlist to be considered "fresh"
     */
    public static final String EXTRA_MAX_AGE =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra to specify if the playlist should be saved after expanding
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra to specify a resource ID for an array of track files
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra to specify a resource ID for an array of track titles
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra to specify a resource ID for an array of track descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra to specify a resource ID for an array of track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intent categories and shared preference keys

    /**
     * Category for broadcasting Playlist Manager status, loading, expanding, saving and errors
     */
    public static final String CATEGORY_PLAYLIST_MANAGER =
            Intent.CATEGORY_DEFAULT;
    /**
     * Category for broadcasting playlist loaded, expanded or saved
     */
    public static final String CATEGORY_PLAYLIST =
            Intent.CATEGORY_DEFAULT;

    /**
     * Name for shared preferences instance
     */
    public static final String SHARED_PREFS =
            "com.garnonix.qurankarim_warch.Audio69262.PlaylistManager";
    /**
     * Shared preference key for the playlist status
     */
    public static final String PREFS_STATUS = "STATUS";

    /**
     * The most recently loaded playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * The current status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An instance of file I/O
     */
    private volatile PlaylistStorage playlistStore;

    /**
     * An instance of playlist expansion
     */
    private volatile PlaylistExpander expander;

    /**
     * Whether the current task should be cancelled
     */
    private volatile boolean cancelled;

    /**
     * Instantiate a new service
     */
    public Audio69262_PlaylistManager() {
        // The simple class name names the worker thread. It has no effect on which intents are
        // handled.
        super(Audio69262_PlaylistManager.class.getSimpleName());
    }

    /**
     * Get the most recently loaded playlist
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Load a {@link Playlist} from persistent storage.
     * @param filename The name of the playlist file
     * @param age The maximum age in milliseconds that the loaded playlist can be. If the age
     *            is older, the playlist is considered too stale to load. Set to {@code 0}
     *            to accept any age.
     * @return A Playlist instance if it successfully loads and isn't too stale to
     * accept, otherwise Null. If the file isn't found, {@link #status} is set to
     * {@link PlaylistStatus#NOT_FOUND}. If some other error occurs, {@link #status}
     * is set to {@link PlaylistStatus#ERROR_LOADING}.
     */
    private Playlist loadPlaylist(String filename, long age) {
        // This stays null on every path except a fresh load, so callers can treat null as "not
        // loaded" and read the status for the reason.
        Playlist resultPlaylist = null;

        // Instantiate an instance of the playlist storage helper class
        playlistStore = new PlaylistStorage();
        // A new PlaylistStorage is stored in the field before loading. That lets onStartCommand
        // and onDestroy reach the same instance and flag it cancelled while load runs.
        if (playlistStore != null) {
            try {
                // Get the current system time in milliseconds
                long playDate = System.currentTimeMillis();

                // Load the file
                playlistStore.load(this, filename);
                // A load that ends cancelled or with an error returns null; an error sets
                // ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // The file was successfully loaded, and was not cancelled.

                    // Compare the age to the accepted limit
                    long playlistAge = playDate - playlistStore.timestamp;
                    // Age is measured from when this call started, not from when the load
                    // finished. An age of 0 or less accepts any timestamp. For example, with a
                    // limit of 86400000 a file saved 90000000 ms ago is STALE, and so is one whose
                    // timestamp lies in the future.
                    if (age > 0 && (playlistAge < 0 || playlistAge > age)) {
                        // Don't load if difference is less than 0, in case of clock drift and no sync,
                        // or is older than accepted limit, in which case the playlist is too stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is fresh, so create a Playlist object
                        resultPlaylist = playlistStore.getPlaylist(this);

                        // Set the status to FRESH to reflect the successful load
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The file wasn't found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // An I/O error occurred
                e.printStackTrace();
                // FileNotFoundException is a subclass of IOException. The catch above has to come
                // first, or a missing file would be reported as ERROR_LOADING instead of
                // NOT_FOUND.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null here means not found, stale, an error, or a cancelled or failed load. The status
        // set above tells these apart.
        return resultPlaylist;
    }

    /**
     * Fetch the status of the PlaylistManager from shared preferences.
     * @param context Application context
     * @return The status, or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // This is the default if all else fails
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Fetch status from shared preferences
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // constant. A renamed constant would make this throw for existing stored values.
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        // This reads the persisted value, so it works without a running service instance. It may
        // lag behind or differ from the in-memory status field.
        return result;
    }

    /**
     * Set the current playlist
     * @param playlist Playlist to set
     */
    static void setCurrentPlaylist (Playlist playlist) {
        // The field is static and has no synchronization. The worker thread writes it, and callers
        // of getCurrentPlaylist may read it from other threads.
        Audio69262_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the provided playlist.
     * @param playlist The playlist to save
     * @param filename The filename to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving. It falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set manager status to saving
            setStatus(PlaylistStatus.SAVING);

            // Instantiate a new PlaylistStorage instance
            playlistStore = new PlaylistStorage(playlist);
            // A constructor never returns null, so this branch does not run in practice.
            if (playlistStore == null) {
                return;
            }
            // The SAVING status set above makes onDestroy leave this storage task alone, so the
            // write is not flagged cancelled part-way through.
            try {
                // Try to save, and broadcast confirmation
                playlistStore.save(this, filename);
                // SAVED is set before the broadcast goes out. A receiver that calls readStatus
                // therefore sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent saveSuccessIntent = new Intent();
                saveSuccessIntent.setAction(ACTION_PLAYLIST_SAVED);
                saveSuccessIntent.addCategory(CATEGORY_PLAYLIST);
                saveSuccessIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(saveSuccessIntent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                // Save failure
                e.printStackTrace();
            }
        }
        // Set error state and broadcast
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING as EXTRA_STATUS because setStatus ran first. The
        // filename may be null here.
        broadcastError(filename, null);
    }

    /**
     * Shorthand method to set the PlaylistManager's status
     * @param status PlaylistManager status
     */
    private void setStatus(PlaylistStatus status) {
        // Every status change is written to shared preferences straight away, so the static is*
        // helpers can observe it.
        this.status = status;
        // The service itself serves as the context, so the status goes to the same SHARED_PREFS
        // file that readStatus reads.
        writeStatus(this);
    }

    /**
     * Write the current status to shared preferences
     * @param context Application context
     */
    private void writeStatus(ContextWrapper context) {
        // Write the status to shared preferences
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored rather than the ordinal, which readStatus turns back
                // with valueOf. Reordering constants is fine, but renaming one breaks stored
                // values.
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously on the calling thread, usually the worker thread.
                // The status is on disk before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Shorthand method to broadcast errors and relevant status
     * @param filename The filename of the playlist (if necessary)
     * @param playlistID The ID of the playlist (if necessary)
     */
    private void broadcastError(String filename, String playlistID) {
        // This broadcast is used for load, expand and save errors alike. The status name tells
        // receivers which operation failed.
        Intent saveErrorIntent = new Intent();
        saveErrorIntent.setAction(ACTION_ERROR);
        saveErrorIntent.addCategory(CATEGORY_PLAYLIST_MANAGER);
        // The current status field is sent, so setStatus must run before this method to report the
        // right state.
        saveErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            saveErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            saveErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        // The intent has no package or component, so any registered receiver matching the action
        // can get it.
        sendBroadcast(saveErrorIntent);
    }

    /**
     * Check whether a playlist is currently being expanded
     * @param context Application context
     * @return True if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads persisted state, so a status of EXPANDING left behind by a killed process still
        // reads as expanding.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether a requested playlist is currently being loaded or expanded
     * @param context Application context
     * @return True if loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because expansion replaces the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the current playlist is being saved or expanded
     * @param context Application context
     * @return True if saving or expanding, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion may go on to save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Nothing extra is set up here. The storage and expander objects are created per request
        // in onHandleIntent.
        super.onCreate();
    }

    /**
     * Runs when the queue is empty or after stopSelf. Any storage or expansion work still running
     * on the worker thread is flagged to stop.
     */
    @Override
    public void onDestroy() {
        // Interrupt the storage task unless the manager is saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                // Only pending or running tasks get the flag. A storage task that has already
                // finished keeps its state, so the load checks do not misread it as cancelled.
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    // Flag for cancellation if pending or running
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }

        // The expander is checked on its own, so an expansion is interrupted even while a save is
        // in progress.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Interrupt expansion in progress
                expander.cancel();
            }
        }
        // The superclass call comes after flagging, so the cancel flags are set before the worker
        // looper is quit.
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, and intents are handled one after another. ACTION_CANCEL
     * is acted on earlier in onStartCommand, since it would otherwise wait behind the task it is
     * meant to stop.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // An unknown or null action is ignored and the status is left unchanged.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set service status to loading
                setStatus(PlaylistStatus.LOADING);

                // Load a playlist from persistent storage

                // Get the extras specified in the intent, or set to defaults
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no max age is given the default is one day, AlarmManager.INTERVAL_DAY,
                // 86400000 ms. Passing 0 accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);

                // A null or empty filename gives an ERROR_LOADING error broadcast, not
                // ACTION_PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    // A filename was provided, so attempt to load it
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Make sure there wasn't a request to cancel
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // The cancel check comes before the result checks. A playlist that loaded
                        // but was cancelled is reported as CANCELLED_LOADING and does not become
                        // current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A successful load is the only way ACTION_LOAD replaces the current playlist.
                    // Failures keep the previous one.
                    if (playlist != null) {
                        // Broadcast success
                        if (playlist != null) {
                            Intent loadSuccessIntent = new Intent();
                            loadSuccessIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadSuccessIntent.addCategory(CATEGORY_PLAYLIST);
                            // The current playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            loadSuccessIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadSuccessIntent);
                        }
                    } else {
                        // This covers not found, stale, I/O error, and a failed load that was not
                        // cancelled. EXTRA_STATUS tells them apart.
                        Intent loadFailIntent = new Intent();
                        loadFailIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadFailIntent.addCategory(CATEGORY_PLAYLIST);
                        loadFailIntent.putExtra(EXTRA_STATUS, status.name());
                        loadFailIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadFailIntent);
                    }
                } else {
                    // No filename was provided, so assume an error and broadcast the failure
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the playlist check, so even the no-playlist path passes
                // through EXPANDING on its way to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Grab the currently loaded playlist
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Grab playlist ID for possible use in an error broadcast
                    String playlistID = playlist.getId();

                    // Get info needed to expand the basic playlist, and for save info
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Resource IDs default to 0, which is not a valid resource. getStringArray
                    // then throws Resources.NotFoundException, and nothing here catches it.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    Playlist extendedPlaylist = null;

                    // When cancelled is already set, no expander is created, and the cancel is the
                    // only error broadcast. The cancelled flag is never reset in this instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        // Get info to expand the playlist - the actual info objects
                        Resources res = getResources();
                        if (res != null) {
                            // Create an instance of the playlist expanding class
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

                            if (expander != null) {
                                // Get resource arrays
                                String[] files = res.getStringArray(filesResId);
                                // All four arrays are passed to addTracks in the same order the
                                // resource IDs were read.
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Expand the playlist
                                extendedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Make sure there wasn't a request to cancel
                    if (expander != null && expander.isCancelled()) {
                        // The cancel check comes before the result, so a cancelled expansion
                        // neither replaces the current playlist nor saves.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // A null result here, without cancellation, means the expansion failed or
                    // there were no resources.
                    if (extendedPlaylist != null) {
                        // The playlist was expanded

                        // Set manager status
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast result if new playlist isn't null
                        if (extendedPlaylist != null) {
                            Intent expandSuccessIntent = new Intent();
                            expandSuccessIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandSuccessIntent.addCategory(CATEGORY_PLAYLIST);
                            // The expanded playlist becomes current before the broadcast and
                            // before any save.
                            setCurrentPlaylist(extendedPlaylist);
                            expandSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.getId());
                            sendBroadcast(expandSuccessIntent);
                        }

                        // Now save if requested
                        if (saveAfterExpanding) {
                            // Saving follows the expand broadcast, so receivers may get
                            // PLAYLIST_EXPANDED and then an error for the save.
                            savePlaylist(extendedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // Expansion failed; set status and broadcast
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The ID of the source playlist is sent, since no expanded playlist
                        // exists.
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No playlist is loaded, so there is nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no ID, so the error carries only the
                    // status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its arguments, so a rejected save still
                // passes through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // The in-memory current playlist is saved. If it is null, the save is reported as
                // an error.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. That lets
     * ACTION_CANCEL act at once on the task the worker thread is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is volatile so the worker thread sees it. It is checked only at set
                // points in onHandleIntent.
                cancelled = true;

                // Flag the storage task as cancelled
                if (playlistStore != null) {
                    // The state is set directly, with no check, so a storage task that has
                    // finished also reads as cancelled afterward.
                    playlistStore.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no ID stops the service even if other intents are still queued.
                // onDestroy then flags what is left.
                stopSelf();
            }
        }
        // The superclass queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startID);
    }
}
