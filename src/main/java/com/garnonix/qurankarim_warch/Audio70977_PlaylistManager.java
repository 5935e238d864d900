/*
 * Runs playlist work on a background worker. LOAD reads a saved playlist file and checks its age,
 * EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. The static currentPlaylist links these actions: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist call has to come first. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which the static
 * is...() helpers read, and reports its outcome as a broadcast. CANCEL is caught in onStartCommand
 * on the main thread, so it can flag running tasks while onHandleIntent is still busy.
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

/**
 * IntentService hands intents to onHandleIntent one at a time, in arrival order, on a single
 * worker thread. onStartCommand and onDestroy run on the main thread, which is why the fields they
 * share with the worker are volatile.
 */
public class Audio70977_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives this service instance and is shared with any caller of
     * getCurrentPlaylist or setCurrentPlaylist. It is null until a LOAD succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist=null;

    /**
     * In-memory copy of the last status set. broadcastError reads it, while other components read
     * the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled=false;
    /**
     * The load or save task last started, kept so that CANCEL and onDestroy can mark it cancelled.
     */
    private volatile PlaylistStorage fileTask=null;
    private volatile PlaylistExpander expander=null;


    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is young enough. On null, the status holds the
     * reason: STALE, NOT_FOUND or ERROR_LOADING. If the task was cancelled, the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName,long maximumAgeMSec){

        Playlist result=null;
        fileTask = new PlaylistStorage();
        if (fileTask!=null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                long currentTime = System.currentTimeMillis();
                fileTask.load(this, fileName);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // A maximum age of zero or less turns the check off, and a negative age (a
                    // timestamp ahead of the clock) counts as stale. Example: with the default of
                    // one day, 86,400,000 ms, a file stamped 25 hours earlier is 90,000,000 ms old
                    // and becomes STALE.
                    long fileAge = currentTime - fileTask.timestamp;
                    if (maximumAgeMSec>0 && (fileAge<0 || fileAge > maximumAgeMSec))
                       setStatus(PlaylistStatus.STALE);
                    else {
                       // The playlist is built only once the age check passes, so a stale file
                       // yields null.
                       result = fileTask.getPlaylist(this);
                       setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileTask.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // NOT_FOUND lets callers tell a missing file from a read error. This catch must
                // stay ahead of the IOException one, because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last committed by setStatus, from any context, and returns UNKNOWN when
     * none was ever stored. The preference file name is specific to this class, so each manager
     * class keeps its own status.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.garnonix.qurankarim_warch.Audio70977.PlaylistManager", MODE_PRIVATE);
        if (prefs!=null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist=playlist;
    }
    /**
     * On success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the file name. A
     * null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new PlaylistStorage(playlist);
            if (fileTask==null) {
                return;
            }
            try {
                fileTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                // Returning here skips the error report below, which every failure path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    /**
     * The field is set before the preference is written, so a broadcastError called right after
     * carries the new value. commit writes synchronously, so readStatus sees the new status once
     * this returns.
     */
    private void setStatus(PlaylistStatus status){

        this.status=status;

        SharedPreferences prefs = getSharedPreferences(
                "com.garnonix.qurankarim_warch.Audio70977.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Each error broadcast carries the current status, which is why callers run setStatus first.
     * The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
        if (fileName!=null) {
            intent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers test the persisted status rather than a live instance, so they work without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.LOADING ||
                status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.SAVING ||
                status==PlaylistStatus.EXPANDING;
    }

    public Audio70977_PlaylistManager() {
        super("Audio70977_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // A save in progress is left to finish; only a load task is marked cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask!=null && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state=TaskState.CANCELLED;
            }
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                // When the intent carries no maximum age, the limit is one day.
                long maximumAge = intent.getLongExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY);
                    Playlist loadedPlaylist;
                    if (fileName !=null && !"".equals(fileName)) {
                        loadedPlaylist = loadPlaylist(fileName, maximumAge);
                        // Cancellation outranks a loaded result. The expander check also counts a
                        // cancel made during an earlier EXPAND on this instance, because expander
                        // is never cleared.
                        if (cancelled || (fileTask!=null && fileTask.isCancelled()) || (expander!=null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                        } else if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                               Intent broadcast = new Intent();
                               broadcast.setAction("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.broadcast.PLAYLIST_LOADED");
                               broadcast.addCategory("android.intent.category.DEFAULT");
                               // currentPlaylist is updated before the broadcast goes out, so
                               // receivers calling getCurrentPlaylist see the new playlist.
                               currentPlaylist = loadedPlaylist;
                               broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
                               sendBroadcast(broadcast);
                           }
                        } else {
                            // Reached when loadPlaylist returned null. The STATUS extra tells
                            // receivers why, for example STALE or NOT_FOUND.
                            Intent brdcst=new Intent();
                            brdcst.setAction("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            brdcst.addCategory("android.intent.category.DEFAULT");
                            brdcst.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
                            brdcst.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(brdcst);
                       }
                    } else {
                        // A missing or empty file name fails at once, without touching storage.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName, null);
                    }

            }
            else if ("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist the last LOAD or setCurrentPlaylist left
                // behind.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist!=null) {
                    // The id is captured up front so that error broadcasts still name the playlist
                    // when expansion fails.
                    String playlistId =unexpandedPlaylist.getId();
                    // Each of the four resource ids falls back to 0 when its extra is absent, so
                    // callers need to supply all four string-array ids.
                    int fileListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitleListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String cacheFileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                    // Only an empty FILENAME turns saving off here. A missing one leaves saveAfter
                    // true, and savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(cacheFileName) &&
                            intent.getBooleanExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

                    Playlist expandedPlaylist=null;
                    // A CANCEL that arrived before this intent was taken skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                    }
                    else {
                        if (unexpandedPlaylist!=null) {
                            Resources resources = this.getResources();
                            if (resources!=null) {
                                expander = new PlaylistExpander(unexpandedPlaylist.getId(),
                                        unexpandedPlaylist.getTitle());
                                if (expander!=null) {
                                    String[] fileNameList = resources.getStringArray(
                                            fileListResId);
                                    String[] trackTitleList = resources.getStringArray(
                                            trackTitleListResId);
                                    String[] trackDescriptionList = resources.getStringArray(
                                            trackDescriptionListResId);
                                    String[] trackTypeList = resources.getStringArray(
                                            trackTypeListResId);
                                    expandedPlaylist = expander.addTracks(
                                            fileNameList,
                                            trackTitleList,
                                            trackDescriptionList,
                                            trackTypeList).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // if a playlist came back.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Set before sending, for the same reason as in LOAD: receivers read
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion before they hear the save result.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, cacheFileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only reach
            // it after the intent now running had finished.
            if ("com.garnonix.qurankarim_warch.Audio70977.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled=true;

                if (fileTask!=null) {
                    fileTask.state=TaskState.CANCELLED;
                }

                if (expander!=null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
