/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist and accepts it only if it is younger than a maximum age, EXPAND rebuilds the loaded
 * playlist with tracks from four string-array resources, and SAVE writes the loaded playlist to a
 * file. LOAD and EXPAND put their result into the static loadedPlaylist, which later EXPAND and
 * SAVE intents read, so a LOAD or setLoadedPlaylist must come first. Each step records a
 * PlaylistStatus in a field and in SharedPreferences for the static query helpers, and each
 * outcome is announced by a broadcast.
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

public class Audio71589_PlaylistManager extends IntentService 
{
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile; replaced by each load or save.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared afterwards; checked after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status passed to setStatus; broadcasts read it to report the outcome.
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
		// A storage task is not marked cancelled while status is SAVING, so destroying the service
		// leaves a save running; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && 
			storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = TaskState.CANCELLED;
			
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	public Audio71589_PlaylistManager()
	{
		super("Audio71589_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// CANCEL is handled here on the main thread because onHandleIntent takes intents one
			// at a time and would only see this one after the running job ended.
			// super.onStartCommand still queues it, and onHandleIntent then ignores it.
			if ("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (storage != null)
					storage.state = TaskState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping the service runs onDestroy, which checks the storage and expander tasks
				// again.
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

			if ("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted before any work so readStatus reports LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86,400,000 ms); zero or less turns off the age check in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				
				Playlist res = null;
				
				// A missing or empty name is rejected without touching storage; a null name is
				// left out of the error broadcast.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);					
				}
				else
				{				
					res = loadPlaylist(fileName, maxAge);
					
					// Cancellation wins over any result: the flag, the storage task or an expander
					// held from an earlier EXPAND all count, and CANCELLED_LOADING is reported.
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
							broadcast.setAction("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = res;
							broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
					else	// Playlist not loaded
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why no playlist came back.
						broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.action.EXPAND".equals(action))	// Expand playlist					
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist res = null;
				Resources r = null;
				// Snapshot of the shared playlist; without a prior LOAD or setLoadedPlaylist the
				// job ends with ERROR_EXPANDING and an error broadcast with neither name nor id.
				final Playlist playlist = loadedPlaylist;
				boolean saveAfterExpanding = false;
				
				if (playlist != null)
				{
					final String id = playlist.getId();
					// Each extra names a string-array resource; the four arrays go together to
					// addTracks as files, titles, descriptions and track types.
					final int filesResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String newFileName = intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME");				
					// Saving is only considered when the name is not the empty string; a null name
					// passes this check, and savePlaylist then reports ERROR_SAVING.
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
							// The expanded playlist keeps the loaded playlist's id and title; the
							// expander is held in a field so CANCEL and onDestroy can stop it.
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
					
					// Checked before res, so a playlist built after cancellation is dropped and
					// loadedPlaylist keeps its old value.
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
							broadcast.setAction("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = res;
							broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", res.getId());
							sendBroadcast(broadcast);
						}
						
						// The save runs in the same job, after the EXPANDED broadcast has gone
						// out.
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
			else if ("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever loadedPlaylist holds now; with nothing loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.action.CANCEL".equals(action))
			{
				// Already handled in onStartCommand
			}
		}
	}
	
	/**
	 * The field is static, so the value outlives this service instance for as long as the process
	 * lives.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
		
	/**
	 * Returns UNKNOWN until setStatus has stored something. valueOf throws
	 * IllegalArgumentException for text that is not an enum name, and setStatus only ever writes
	 * names.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{		
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = 
			ctx.getSharedPreferences("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager", 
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
	 * These helpers read the persisted status, so any context can query it without holding an
	 * instance of the service.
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
	 * Returns the stored playlist only when the load was neither cancelled nor failed and its
	 * timestamp is within maxAge; in every other case it returns null and leaves the reason in
	 * status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{		
		Playlist res = null;
		
        this.storage = new PlaylistStorage();

        if (storage != null)            
        {
        	try
        	{
        		// Taken before the load so the time spent reading does not add to the age.
        		final long now = System.currentTimeMillis();                     
        		storage.load(Audio71589_PlaylistManager.this, fileName);
        		
				if (!(storage.isCancelled() || storage.isFailed()))	// If not cancelled and no errors
				{
					final long age = now - storage.timestamp;
					// With the default maxAge of 86,400,000, a file stamped 172,800,000 ms before
					// now is STALE; a timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{						
						res = storage.getPlaylist(Audio71589_PlaylistManager.this);						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        	catch (FileNotFoundException e)
        	{
        		// FileNotFoundException is a subclass of IOException, and catching it first
        		// reports a missing file as NOT_FOUND.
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
	 * Needs a non-null playlist and a non-empty name, otherwise it reports ERROR_SAVING; on
	 * success the status becomes SAVED and PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);			
            storage = new PlaylistStorage(playlist);
                    
            if (storage != null)       // If we don't have a PlaylistStorage object, there is no point in continuing
            {
                try
                {				                    
                    storage.save(Audio71589_PlaylistManager.this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    
    				Intent broadcast = new Intent();
    				broadcast.setAction("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously, so readStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences preferences = 
				this.getSharedPreferences("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager", 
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
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
	 * optional; STATUS is always present.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.garnonix.qurankarim_warch.Audio71589.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcast.putExtra("com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}

    /**
     * Shared by every instance of the service and kept across onDestroy; set by LOAD, EXPAND and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
}
