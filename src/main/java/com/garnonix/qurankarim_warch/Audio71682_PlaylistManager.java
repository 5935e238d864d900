/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * job from the intent action and reporting each outcome as a broadcast with the filename, playlist
 * id or status in extras. Each step records a PlaylistStatus in the status field and in private
 * SharedPreferences, so the static helpers can report progress from any ContextWrapper without a
 * service instance. A successful load or expand replaces the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so those need a prior LOAD or setCurrentPlaylist. CANCEL takes
 * effect in onStartCommand on the main thread, where it flags the store or expander in use.
 */
package com.garnonix.qurankarim_warch;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/* SERVICE : Audio71682_PlaylistManager
* ************************************************************************************************/
public class Audio71682_PlaylistManager extends IntentService {
    public static final String PACKAGE = "com.garnonix.qurankarim_warch.Audio71682";

	/**
	 * Actions handled by onHandleIntent; a CANCEL intent is also queued there but does nothing,
	 * because its work is done in onStartCommand.
	 */
	public static final String ACTION_LOAD = PACKAGE+".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE+".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE+".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE+".PlaylistManager.action.CANCEL";
    /**
     * All broadcasts use CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
     * EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS as the enum name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE+".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE+".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE+".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE+".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE+".PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for LOAD in milliseconds; zero or negative disables the check, and an absent extra
     * means 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference file and key under which setStatus stores the enum name that readStatus parses
     * back.
     */
    private static final String PLAYLISTMANAGER_PREFERENCES_NAME = PACKAGE+".PlaylistManager";
    private static final String PLAYLISTMANAGER_PREFERENCE_KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives this service instance; it changes only on a successful load or expand,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the job the worker thread is running.
     */
    private volatile PlaylistStorage store;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; checked after a load and both before and after an expansion.
     */
    private volatile boolean cancelled;

    /**
     * These read the persisted status rather than the field; if no status was ever written they
     * see UNKNOWN and return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}
static void setCurrentPlaylist(Playlist list) {
    currentPlaylist = list;
}

public void onCreate() {
    super.onCreate();
}

public Audio71682_PlaylistManager() {
        super("Audio71682_PlaylistManager");
    }

    /**
     * Returns the stored playlist only when it is fresh; otherwise returns null and leaves the
     * reason in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new PlaylistStorage();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If the store was cancelled without failing, status stays LOADING and null is
                // returned; onHandleIntent then detects the cancel through store.isCancelled.
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // With the default 86,400,000 ms limit, a playlist stored 3,600,000 ms before
                    // now is FRESH, one stored 90,000,000 ms before is STALE and yields null, and
                    // a timestamp later than now gives a negative age, also STALE.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * SAVED is broadcast only after store.save returns without IOException; a null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING plus an ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                store = new PlaylistStorage(playlist);
                if (store != null)
                    store.save(this, filename);
                else return;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

/**
 * The status extra is read when the intent is built, so each caller sets the status before calling
 * this.
 */
private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(errorIntent);
}

/**
 * The field is set first so broadcasts built afterwards carry the new value; commit writes
 * synchronously, so readStatus elsewhere sees it once this returns.
 */
private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putString(PLAYLISTMANAGER_PREFERENCE_KEY_STATUS, newStatus.name());
            editor.commit();
        }
    }
}

/**
 * Falls back to UNKNOWN when the preference file has no status key.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
        if (sp.contains(PLAYLISTMANAGER_PREFERENCE_KEY_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(PLAYLISTMANAGER_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
}

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time in arrival order, so loads, expansions
        // and saves never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The first else pairs with the playlist check and sends NOT_LOADED; the
                    // second pairs with this cancel check, so any cancel flag gives
                    // CANCELLED_LOADING instead.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadOkIntent = new Intent();
                                loadOkIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers calling
                                // getCurrentPlaylist see the new list.
                                currentPlaylist = playlist;
                                loadOkIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadOkIntent);
                            }
                        }
                        else {
                            Intent loadNotOkIntent = new Intent();
                            loadNotOkIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadNotOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason left by loadPlaylist, such as NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            loadNotOkIntent.putExtra(EXTRA_STATUS, status.name());
                            loadNotOkIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadNotOkIntent);
                        }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename fails without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    // Captured before expansion so cancel and error broadcasts name the base
                    // playlist.
                    String idOfBase = basePlaylist.getId();
                    int newPlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int newPlaylistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int newPlaylistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int newPlaylistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so needToSave then follows the extra
                    // alone and savePlaylist reports ERROR_SAVING for it.
                    boolean needToSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the base id and title, and only gains the
                            // tracks from the resource arrays.
                            expander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getTitle());
                            if (expander != null) {
                                // Each array id defaults to 0 when its extra is absent; the four
                                // arrays go to addTracks together.
                                String[] files = res.getStringArray(newPlaylistFilesResId);
                                String[] titles = res.getStringArray(newPlaylistTitlesResId);
                                String[] descriptions = res.getStringArray(newPlaylistDescriptionsResId);
                                String[] trackTypes = res.getStringArray(newPlaylistTrackTypesResId);
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel that happened during the build wins
                    // even if newPlaylist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idOfBase);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent expandOkIntent = new Intent();
                            expandOkIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The list is replaced before the broadcast, and a requested save runs
                            // afterwards in this same pass, so SAVED follows EXPANDED.
                            currentPlaylist = newPlaylist;
                            expandOkIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(expandOkIntent);
                        }
                        if (needToSave) savePlaylist(newPlaylist, filename);
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idOfBase);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

/**
 * Leaves the store alone while status is SAVING, but cancels a pending or running load or
 * expansion.
 */
public void onDestroy() {
    //stop any unfinished load or expansion, but let a running save complete
    if ((status != PlaylistStatus.SAVING) && (store != null)) {
        if (store.isRunning() || store.isPending()) store.state = TaskState.CANCELLED;
    }

    if (expander != null) {
        if (expander.isRunning() || expander.isPending()) expander.cancel();
    }
    super.onDestroy();
}

/**
 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches the
 * running job instead of waiting behind it.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    //Check that it is indeed a :CANCEL calling here first
    if (intent != null) {
        final String action = intent.getAction();
        if (Audio71682_PlaylistManager.ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The super call below still queues the CANCEL intent, which onHandleIntent ignores.
            this.stopSelf();
        }
    }
    return super.onStartCommand(intent, flags, startId);
}

}
