package com.garnonix.qurankarim_warch;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and broadcasts the results.
 */
public class Audio71656_PlaylistManager extends IntentService {
    // Actions this service handles
    private static final String ACTION_LOAD = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_PLAYLIST_MANAGER = "com.garnonix.qurankarim_warch.Audio71656.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Shared by every instance of this service and read by other components through
     * getCurrentPlaylist. LOAD and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;

    // The loaded playlist
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and read or
     * cancel them while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStorage store = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    // Current status of playlist I/O, also persisted in SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71656_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio71656_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // Load the playlist stored in the given file and return it, or null if it was not read.
    //
    // If the stored playlist is older than maxAgeMS (when maxAgeMS is positive) the status is
    // set to STALE; otherwise the playlist is read and the status is set to FRESH.
    //
    // If the playlist file does not exist status will be set to NOT_FOUND
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist p = null;

        // A new storage object for each load, so a cancel from the main thread reaches the
        // operation that is running now.
        store = new PlaylistStorage();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long nowMS = System.currentTimeMillis();
                store.load(this, filename);
                // If load was cancelled or failed without throwing, nothing is read and p stays
                // null; a failed load sets ERROR_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    long ageMS = nowMS - store.timestamp;
                    // For example, with the default maxAgeMS of 86400000, a file written 90000000
                    // ms ago is stale and one written 3600000 ms ago is read. A timestamp in the
                    // future (negative age) also counts as stale, and a maxAgeMS of zero or less
                    // turns the age check off.
                    if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
                        // The stored playlist is older than the allowed maximum age
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    // Returns the current status of the playlist manager, or UNKNOWN if the status
    // cannot be read from SharedPreferences
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // The status lives in SharedPreferences so that callers outside the service can query it
        // without holding an instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences file is per class, so each manager class keeps its own status even
        // though the extra keys are shared.
        SharedPreferences pm = ctx.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (pm != null) {
            if (pm.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(pm.getString(
                        PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Write the given playlist to the given file
    // On success broadcasts PLAYLIST_SAVED; otherwise sets status to ERROR_SAVING and
    // broadcasts an error
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips writing and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            store = new PlaylistStorage(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences pm = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (pm != null) {
            SharedPreferences.Editor pmed = pm.edit();
            if (pmed != null) {
                pmed.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                pmed.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Embed the current status of the PlaylistManager
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // Interrupt any attempt to load the playlist unless it is being saved
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            // Storage is not cancelled while SAVING, so destroying the service does not interrupt
            // a write in progress.
            store.state = TaskState.CANCELLED;
        }
        // Interrupt any attempt to expand the playlist
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMS);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent intBroadcast = new Intent();
                            intBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so that receivers find the new playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = p;
                            intBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intBroadcast);
                        }
                    } else {
                        Intent intBroadcast = new Intent();
                        intBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intBroadcast);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist collapsedPlaylist = Audio71656_PlaylistManager.getCurrentPlaylist();
                if (collapsedPlaylist != null) {
                    // ID of the collapsed playlist, reported if expanding fails or is cancelled
                    String id = collapsedPlaylist.getId();

                    // Resource ids of string arrays, 0 when the extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.getId());
                    } else if (collapsedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Expand the playlist.  If this fails, leave playlist as null
                            // and broadcast an error;  otherwise, save the expanded playlist
                            // to persistent storage if desired and broadcast that the play-
                            // list is expanded
                            expander = new PlaylistExpander(collapsedPlaylist.getId(),
                                    collapsedPlaylist.getTitle());
                            if (expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a result, as it does for LOAD.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent intBroadcast = new Intent();
                            intBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so that receivers read the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(intBroadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers may see the expanded
                            // playlist before it is written. A failure here ends in ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports an error for a null playlist or an
                // empty filename.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = Audio71656_PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the flag and the cancels reach
        // work already running on the worker thread instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // User cancelled;  stop everything
            cancelled = true;

            // Interrupt any long-running operations that could be active
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super below and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
