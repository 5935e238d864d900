/*
 * Handles playlist requests sent as intents, processing them serially on a worker thread and
 * announcing each result with a broadcast. Loading reads a saved playlist and accepts it only when
 * it is fresh enough, storing it as the process-wide current playlist. Expanding builds a longer
 * playlist from that current one plus tracks listed in string-array resources, and can save the
 * result. Saving writes the current playlist to a named file. Every status change is kept in a
 * volatile field and in private preferences, so static queries report progress, while cancellation
 * is handled in onStartCommand on the main thread.
 */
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

public class Audio71481_PlaylistManager extends IntentService 
{
    /**
     * Static, so it survives the service instance and serves as the input of EXPAND and SAVE in
     * later runs.
     */
    private static Playlist currentPlaylist = null;
       
    /**
     * Replaced by every load or save. The volatile keyword makes the worker thread's write visible
     * to onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStorage playlistFile;
    /**
     * Left in place after an EXPAND, so its cancelled state also affects a later LOAD check on
     * this instance.
     */
    private volatile PlaylistExpander expander;
    
    /**
     * Never reset once a CANCEL sets it; later LOAD and EXPAND requests on this instance end as
     * cancelled, while SAVE ignores it.
     */
    private volatile boolean cancelled;

    /**
     * Null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    /**
     * Mirrors the last persisted status; broadcasts copy its name, and onDestroy checks it for
     * SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio71481_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio71481_PlaylistManager");
    }

    /**
     * Works from any context, even with no running service, by reading the preferences setStatus
     * writes. It yields UNKNOWN when the key is absent, and valueOf succeeds because only enum
     * names are stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences storage = contextWrapper.getSharedPreferences("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager", Context.MODE_PRIVATE);
        
        if (storage != null && storage.contains("STATUS"))
            status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading, so waiters for a load keep waiting while tracks are
        // appended.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) 
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving as well, since an expand may finish with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }

    @Override
    public void onDestroy() 
    {
        // Pending or running loads are cancelled on shutdown, but a storage task is spared while
        // status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && 
            (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = TaskState.CANCELLED;
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * IntentService calls this on its single worker thread, in order, so requests never run
     * concurrently on one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        String filename;
        
        if (intent != null) 
        {
            String action = intent.getAction();
            
            if ("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.action.LOAD".equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                
                // Defaults to AlarmManager.INTERVAL_DAY milliseconds when the caller gives no
                // maximum age.
                long maxAge = intent.getLongExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    AlarmManager.INTERVAL_DAY);
                
                // Both null and empty names end the request here; broadcastError omits the
                // filename only when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else 
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Checked before the result is used, so a load finished during a CANCEL is
                    // discarded and the shared playlist is unchanged.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) 
                    {
                        if (playlist != null) 
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Status remains FRESH as set in loadPlaylist.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else 
                    {
                        // Receivers learn the reason from the STATUS extra, which holds what
                        // loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                        broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
                        
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.action.EXPAND".equals(action)) 
            {
                // Requires a shared playlist from an earlier LOAD or setCurrentPlaylist; without
                // one the request fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = currentPlaylist;
                
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else 
                {
                    // Captured early so error broadcasts name the requested playlist even after
                    // the local reference changes.
                    String id = playlist.getId();    
                    
                    // Each extra must be the id of a string-array resource; 0, the default, names
                    // none.
                    int resId_Files        = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resId_Titles       = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resId_Descriptions = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resId_TrackTypes   = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename               = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false; 
                    // An empty name disables saving; a null name still reads the flag, and
                    // savePlaylist later answers it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // After this branch the null playlist rules out success, and the !cancelled
                    // test below rules out a second error report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null) 
                        {
                            // Stored in the field before building, so a CANCEL or onDestroy can
                            // stop it while build runs.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null)
                            {
                                String[] files        = resources.getStringArray(resId_Files);
                                String[] titles       = resources.getStringArray(resId_Titles);
                                String[] descriptions = resources.getStringArray(resId_Descriptions);
                                String[] trackTypes   = resources.getStringArray(resId_TrackTypes);
                    
                                // Starts from the current tracks, then adds the four resource
                                // arrays; the built playlist replaces the local one.
                                playlist = expander
                                    .withTracks(playlist.getTracks())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    
                    // A CANCEL during build takes precedence over any result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) 
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) 
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // From here SAVE and other callers see the expanded playlist.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Runs after the EXPANDED broadcast; status then moves to SAVING and to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if ("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Uses whatever playlist is current when this intent is reached, after any earlier
                // queued LOAD or EXPAND.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the queue, which lets CANCEL interrupt work
     * already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null && "com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            
            // Setting the task state directly lets the worker see the cancellation on its next
            // check.
            if (playlistFile != null)
                playlistFile.state = TaskState.CANCELLED;
            
            if (expander != null)
                expander.cancel();
                
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the load completes and the data is fresh. The status explains the
     * outcome, except that a cancelled load keeps LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) 
    {
        Playlist playlist = null;

        playlistFile = new PlaylistStorage();
        if (playlistFile != null)
        {
            try 
            {
                // Taken before the read, so a slow load does not make the data look older.
                long currentTimeMillis = System.currentTimeMillis();
                
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) 
                {
                    // Example: now is 100000 and timestamp is 40000, so the age is 60000. With
                    // maxAge set to 50000 this is STALE and no playlist is returned. A negative
                    // age means the file is dated in the future, and that is also treated as
                    // stale.
                    long ageInMillis = currentTimeMillis - playlistFile.timestamp;
                    // A maxAge of zero or less disables the age test entirely.
                    if (maxAgeInMillis > 0 && (ageInMillis < 0L || ageInMillis > maxAgeInMillis))
                        setStatus(PlaylistStatus.STALE);
                    else 
                    {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) 
            {
                // The catch for FileNotFoundException must precede the one for IOException, or
                // NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns right after the PLAYLIST_SAVED broadcast on success; invalid input or an IOException
     * leads to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename)) 
        {
            setStatus(PlaylistStatus.SAVING);
            
            // onDestroy sees this task and, while status is SAVING, lets it finish.
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile != null)
            {
                try 
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                  
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    
                    return;
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The synchronous commit means a getStatus call made after this returns already sees the
     * update.
     */
    private void setStatus(PlaylistStatus status) 
    {
        this.status = status;
        
        SharedPreferences storage = getSharedPreferences("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager", Context.MODE_PRIVATE);
        if (storage != null) 
        {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) 
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every failure uses this single ERROR action with the current status name; the filename and
     * id extras appear only when given.
     */
    private void broadcastError(String filename, String id) 
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction("com.garnonix.qurankarim_warch.Audio71481.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename);
        
        if (id != null)
            broadcastIntent.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", id);
        
        sendBroadcast(broadcastIntent);
    }
    
}
