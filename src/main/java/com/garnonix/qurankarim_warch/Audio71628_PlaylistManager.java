/*
 * Processes queued LOAD, EXPAND and SAVE intents one after another on the IntentService worker
 * thread. LOAD reads a playlist file and keeps it only if its stored timestamp is within a maximum
 * age, EXPAND builds a new playlist with tracks from four string-array resources, and SAVE writes
 * the loaded playlist out. Results pass between jobs through the static loadedPlaylist, so EXPAND
 * and SAVE depend on an earlier LOAD or setLoadedPlaylist. Every step stores a PlaylistStatus in
 * SharedPreferences for the static query helpers and ends with a broadcast.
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

public class Audio71628_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; each load or save creates a new one.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;
	/**
	 * Raised by a CANCEL intent and never reset in this instance; consulted after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written; broadcasts include its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the storage task is not cancelled, so a save is allowed to
		// finish; a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && 
			storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = TaskState.CANCELLED;
			
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	public Audio71628_PlaylistManager()
	{
		super("Audio71628_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Acted on here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would only reach this intent after the current job; the queued copy
			// is ignored there.
			if ("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (storage != null)
					storage.state = TaskState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping the service leads to onDestroy, which checks the storage and expander
				// tasks once more.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if ("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.action.LOAD".equals(action))
			{
				// Stored first so isLoadingOrExpanding returns true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
				// One day (86,400,000 ms) unless given; zero or a negative value skips the age
				// check.
				final long maxAge = intent.getLongExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				
				Playlist res = null;
				
				// A missing or empty name fails at once; since broadcastError omits a null name,
				// the receiver may get only the status.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);					
				}
				else
				{				
					res = loadPlaylist(fileName, maxAge);
					
					// Any sign of cancellation, whether the flag, the storage task or an expander
					// left from an earlier EXPAND, turns the outcome into CANCELLED_LOADING, even
					// if a playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) || 
				        (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}					
					else if (res != null)
					{
						if (res != null)	// Playlist loaded
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver calling getLoadedPlaylist gets this
							// playlist.
							loadedPlaylist = res;
							broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
					else	// Playlist not loaded
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells the receiver why nothing was loaded.
						broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.action.EXPAND".equals(action))	// Expand playlist					
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist res = null;
				Resources r = null;
				// Read once from the shared field; if no playlist was loaded, the job reports
				// ERROR_EXPANDING with no name or id.
				final Playlist playlist = loadedPlaylist;
				boolean saveAfterExpanding = false;
				
				if (playlist != null)
				{
					final String id = playlist.getId();
					// Each value is a string-array resource id; the arrays are read together and
					// passed to addTracks in the order files, titles, descriptions, types.
					final int filesResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String newFileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");				
					// Only an empty string stops the save flag being read; a null name gets
					// through, and savePlaylist then fails with ERROR_SAVING.
					if (!"".equals(newFileName))
						saveAfterExpanding = 
							intent.getBooleanExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)		// Cancel requested before expansion started
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					}
					else if (playlist != null)
					{
						r = this.getResources();
						
						if (r != null)
						{
							// Builds on the loaded playlist's id and title; kept in a field so a
							// CANCEL intent or onDestroy can call cancel on it.
							expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
							if (expander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] types = r.getStringArray(trackTypesResId);
								
								res = expander.addTracks(files, titles, descriptions, types)
											  .build();
							}						
						}
					}
					
					// Tested before res, so a result built after cancellation is discarded and
					// loadedPlaylist is left as it was.
					if (expander != null && expander.isCancelled())	// Expansion cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (res != null)	// Playlist expanded
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (res != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the shared one, so a later SAVE writes the
							// expanded tracks.
							loadedPlaylist = res;
							broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", res.getId());
							sendBroadcast(broadcast);
						}
						
						// Runs in this same job, after PLAYLIST_EXPANDED has been sent.
						if (saveAfterExpanding)
							savePlaylist(res, newFileName);
					}
					else if (!cancelled)	// Expansion error
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else	// Loaded playlist is null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.action.CANCEL".equals(action))
			{
				// Already handled in onStartCommand
			}
		}
	}
	
	/**
	 * Static access, so the value persists across service instances while the process runs.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
		
	/**
	 * Returns UNKNOWN if setStatus has never run. valueOf would throw IllegalArgumentException on
	 * text that is not an enum name; setStatus stores only names.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{		
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = 
			ctx.getSharedPreferences("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager", 
									 Context.MODE_PRIVATE);
	
		if (preferences != null && preferences.contains("STATUS"))
			res = PlaylistStatus.valueOf(preferences.getString("STATUS", 
															   PlaylistStatus.UNKNOWN.name()));
		
		return res;		
	}
		
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Read from SharedPreferences rather than an instance, so any context can call these without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{		
		final PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the age is within
	 * maxAge; otherwise it returns null and status records why.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{		
		Playlist res = null;
		
        this.storage = new PlaylistStorage();

        if (storage != null)            
        {
        	try
        	{
        		// Read before the load so reading time is not counted in the age.
        		final long now = System.currentTimeMillis();                     
        		storage.load(Audio71628_PlaylistManager.this, fileName);
        		
				if (!(storage.isCancelled() || storage.isFailed()))	// If not cancelled and no errors
				{
					final long age = now - storage.timestamp;
					// Example with maxAge 86,400,000: a timestamp 90,000,000 ms old exceeds it and
					// is STALE, one 3,600,000 ms old is FRESH, and a future timestamp gives a
					// negative age and is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{						
						res = storage.getPlaylist(Audio71628_PlaylistManager.this);						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        	catch (FileNotFoundException e)
        	{
        		// FileNotFoundException extends IOException; catching it first separates a missing
        		// file (NOT_FOUND) from read errors.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e)
        	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
        	}	        	
		}
        
        return res;    
	}
		
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise it sets SAVED
	 * and sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);			
            // While status is SAVING, onDestroy does not cancel this storage task.
            storage = new PlaylistStorage(playlist);
                    
            if (storage != null)       // If we don't have a PlaylistStorage object, there is no point in continuing
            {
                try
                {				                    
                    storage.save(Audio71628_PlaylistManager.this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    
    				Intent broadcast = new Intent();
    				broadcast.setAction("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
    				sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                } 
            }
        }
        else
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
        }
	}
	
	/**
	 * commit writes synchronously, so the stored status is up to date before the caller's next
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences preferences = 
				this.getSharedPreferences("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager", 
										  Context.MODE_PRIVATE);

		if (preferences != null)		
		{
			final SharedPreferences.Editor e = preferences.edit();
			if (e != null)
				{
					e.putString("STATUS", newStatus.name());
					e.commit();
				}
		}	
	}
	
	/**
	 * STATUS is always included; FILENAME and PLAYLIST_ID only when non-null, so receivers must
	 * handle them being absent.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.garnonix.qurankarim_warch.Audio71628.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}

    /**
     * Static, so every instance shares it and it outlives onDestroy; written by LOAD, EXPAND and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
}
