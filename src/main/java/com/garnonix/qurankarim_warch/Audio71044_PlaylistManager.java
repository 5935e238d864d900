/*
 * Performs playlist work on a single worker thread. LOAD reads a stored playlist file and rejects
 * it when it is too old, EXPAND builds a fuller playlist from four string-array resources, and
 * SAVE writes the current playlist out. The static currentPlaylist carries results between
 * actions: LOAD and EXPAND set it, while EXPAND and SAVE read it, so one of LOAD or
 * setCurrentPlaylist must run first. Every step stores a PlaylistStatus in a field and in this
 * class's own shared preferences, and reports its result as a broadcast. CANCEL is handled in
 * onStartCommand on the main thread, so it reaches running tasks while onHandleIntent is still
 * working.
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
 * onHandleIntent processes queued intents one by one on a worker thread. onStartCommand and
 * onDestroy run on the main thread, hence the volatile fields shared between them.
 */
public class Audio71044_PlaylistManager extends IntentService {

    /**
     * Static, so it survives this instance and is shared with every caller of getCurrentPlaylist
     * and setCurrentPlaylist. It remains null until a LOAD succeeds or setCurrentPlaylist runs.
     */
    private static Playlist currentPlaylist=null;

    /**
     * Mirrors the last status written. broadcastError reads this field; code outside the service
     * uses the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised only by a CANCEL intent and never reset, so every later intent on this instance sees
     * it.
     */
    private volatile boolean cancelled=false;
    /**
     * The storage task most recently created, held so CANCEL and onDestroy can flag it as
     * cancelled.
     */
    private volatile PlaylistStorage fileTask=null;
    private volatile PlaylistExpander expander=null;


    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is young enough. On null, the status is STALE,
     * NOT_FOUND or ERROR_LOADING. If the task was cancelled, the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName,long maximumAgeMSec){

        Playlist result=null;
        fileTask = new PlaylistStorage();
        if (fileTask!=null) {
            try {
                // The time is taken before the load starts, so a slow load does not shorten the
                // measured age.
                long currentTime = System.currentTimeMillis();
                fileTask.load(this, fileName);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // A maximum age of zero or less disables the check, and a timestamp in the
                    // future makes the age negative, which also counts as stale. Example: with the
                    // one-day default of 86,400,000 ms, a file saved 30 hours earlier is
                    // 108,000,000 ms old and becomes STALE.
                    long fileAge = currentTime - fileTask.timestamp;
                    if (maximumAgeMSec>0 && (fileAge<0 || fileAge > maximumAgeMSec))
                       setStatus(PlaylistStatus.STALE);
                    else {
                       // The playlist is built only after the age check passes; a stale file
                       // returns null.
                       result = fileTask.getPlaylist(this);
                       setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileTask.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
                // must precede the IOException one, since FileNotFoundException extends it.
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
     * Returns the status last committed by setStatus, or UNKNOWN if none was ever stored. Its
     * preference file name is specific to this class, so this status is separate from other
     * manager classes.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.garnonix.qurankarim_warch.Audio71044.PlaylistManager", MODE_PRIVATE);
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
     * Lets other code provide the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist=playlist;
    }
    /**
     * A successful write leads to SAVED and a PLAYLIST_SAVED broadcast with the file name. A null
     * playlist, a null or empty name, or an IOException instead ends in ERROR_SAVING and an ERROR
     * broadcast.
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
                intent.setAction("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                // This early return is what keeps success from reaching the error report at the
                // end.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    /**
     * The field is assigned first, so a broadcastError right after includes the new status. commit
     * is synchronous, so readStatus returns the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status){

        this.status=status;

        SharedPreferences prefs = getSharedPreferences(
                "com.garnonix.qurankarim_warch.Audio71044.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from the field, so callers set the status before calling this. The
     * file name and playlist id are attached only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.broadcast.ERROR");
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
     * These read the persisted status, so any component can query progress without holding the
     * service instance.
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

    public Audio71044_PlaylistManager() {
        super("Audio71044_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // While saving, the storage task is allowed to complete; only a non-save task is flagged
        // cancelled here.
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
            if ("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.action.LOAD".equals(action)) {

                // Storing LOADING first keeps isLoadingOrExpanding true for as long as the load
                // runs.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra, files older than one day are rejected.
                long maximumAge = intent.getLongExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY);
                    Playlist loadedPlaylist;
                    if (fileName !=null && !"".equals(fileName)) {
                        loadedPlaylist = loadPlaylist(fileName, maximumAge);
                        // A cancel takes precedence over any loaded result. The expander test also
                        // catches a cancel issued during an earlier EXPAND on this instance, since
                        // expander keeps its last value.
                        if (cancelled || (fileTask!=null && fileTask.isCancelled()) || (expander!=null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                        } else if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                               Intent broadcast = new Intent();
                               broadcast.setAction("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_LOADED");
                               broadcast.addCategory("android.intent.category.DEFAULT");
                               // Assigned before sending, so a receiver calling getCurrentPlaylist
                               // gets the freshly loaded playlist.
                               currentPlaylist = loadedPlaylist;
                               broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
                               sendBroadcast(broadcast);
                           }
                        } else {
                            // loadPlaylist returned null here. The status it left, for example
                            // STALE or NOT_FOUND, goes out in the STATUS extra.
                            Intent brdcst=new Intent();
                            brdcst.setAction("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            brdcst.addCategory("android.intent.category.DEFAULT");
                            brdcst.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
                            brdcst.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(brdcst);
                       }
                    } else {
                        // With no usable file name, the load fails without touching storage.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName, null);
                    }

            }
            else if ("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND takes whatever playlist the previous LOAD or setCurrentPlaylist stored.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist!=null) {
                    // Captured before expansion so that error broadcasts can still identify the
                    // playlist.
                    String playlistId =unexpandedPlaylist.getId();
                    // Absent extras give resource id 0, so the caller must pass all four
                    // string-array ids.
                    int fileListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitleListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeListResId =
                            intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String cacheFileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                    // Saving is skipped only for an empty name. A missing FILENAME still allows
                    // saveAfter, and savePlaylist then fails on the null name with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(cacheFileName) &&
                            intent.getBooleanExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

                    Playlist expandedPlaylist=null;
                    // A CANCEL received before this intent started means expansion is not
                    // attempted.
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
                    // A cancel seen after addTracks and build wins, even if a playlist was
                    // produced.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Updated before the broadcast so receivers read the expanded
                            // playlist, just as after a LOAD.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The optional save follows the EXPANDED broadcast, so the expansion is
                        // announced before the save outcome.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, cacheFileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // currentPlaylist was null, so expansion has no input.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread, because the worker would reach this intent only
            // after the current one finished.
            if ("com.garnonix.qurankarim_warch.Audio71044.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled=true;

                if (fileTask!=null) {
                    fileTask.state=TaskState.CANCELLED;
                }

                if (expander!=null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The superclass still enqueues this CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
