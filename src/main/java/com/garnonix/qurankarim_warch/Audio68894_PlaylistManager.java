/*
 * Runs playlist LOAD, EXPAND and SAVE jobs as an IntentService. onHandleIntent handles one intent
 * at a time on the worker thread, branches on the action, and reports each outcome as a broadcast
 * whose action begins with com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.broadcast. The
 * working playlist lives in the static currentPlaylist: LOAD and EXPAND replace it on success, and
 * EXPAND and SAVE read it, so a LOAD or a setCurrentPlaylist call must come first. The actions
 * record progress through updateStatus, which writes both the status field and shared preferences,
 * where the static readStatus, isLoading, isSaving and isExpanding read it back. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the storage and expander held in volatile
 * fields for the worker to see.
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

/**
 * IntentService stops itself once its queue is empty, so the instance fields (cancelled, storage,
 * expander, status) start over in a later instance, while the static currentPlaylist keeps its
 * value for the process.
 */
public class Audio68894_PlaylistManager extends IntentService
{
	//==================================================================================
	//   Globals
	// =================================================================================
		
		// =============================================================================
		//   ** Static fields **
		// -----------------------------------------------------------------------------

		private static      Playlist          currentPlaylist;

		// =============================================================================
		//   ** Instance fields **
		// -----------------------------------------------------------------------------
		
		private volatile    boolean			 cancelled
			       = false;
		/**
		 * Set on the worker thread during EXPAND and read on the main thread in onStartCommand and
		 * onDestroy, hence volatile. It keeps the last expander after that expander's run ends.
		 */
		private	volatile	PlaylistExpander				expander	= null;
		/**
		 * Replaced by each load or save session. The main thread cancels it by setting its state
		 * to TaskState.CANCELLED, and onHandleIntent checks isCancelled after loadPlaylist
		 * returns.
		 */
		private	volatile	PlaylistStorage					storage		= null;
		/**
		 * Holds the last value passed to updateStatus. The STATUS extra in broadcastError and in
		 * PLAYLIST_NOT_LOADED comes from here, and onDestroy reads it to leave a save alone.
		 */
		private	volatile	PlaylistStatus					status	
			       = PlaylistStatus.UNKNOWN;
	
	//==================================================================================
	//   Constructors		                                                        
	// =================================================================================

		public Audio68894_PlaylistManager() 
			{ super("Audio68894_PlaylistManager"); }

	//==================================================================================
	//   Static functions                                                               
	// =================================================================================
	
		/**
		 * 		Returns the currently loaded playlist  
		 */
		static Playlist
		getCurrentPlaylist()
			{ return currentPlaylist; }
		
		/**
		 * 	Loads the playlist from a file.
		 * 
		 * 	@param	filename			Name of the playlist file.
		 * 	@param	max_age_millisecs	Maximum file age in milliseconds.  Zero or negative age 
		 * 													indicates no maximum age.
		 * 	@return		The loaded playlist, or null.
		 */
		private Playlist
		loadPlaylist( final String filename,  final long max_age_millisecs )
		{
			  // Stays null unless the read succeeds and passes the age check, so null covers
			  // cancellation, failure, staleness and a missing file; the status written alongside
			  // tells these apart.
			  Playlist						playlist	= null;
				
				// Allocate new storage session for loading the playlist.
				storage = new PlaylistStorage();
		    if (  storage  !=  null  )
		    {
		    	// The clock is read before load, so the time spent reading the file does not count
		    	// toward its age. Errors arrive two ways: as exceptions in the catch blocks, or as
		    	// a cancelled or failed storage state checked after load returns.
		    	try
		      { long  curr_time	= System.currentTimeMillis();
		    		
		          storage.load( this, filename );

		          //  If there was an error reading the file, or the file loading was 
		          //+ cancelled, return null.
		          if (  (storage.isCancelled())  ||  (storage.isFailed())  )
		              {  if (  storage.isFailed()  )  updateStatus( PlaylistStatus.ERROR_LOADING );  }
		          
		          //  No errors during load.
		          else
		          { long  tdiff	= curr_time - storage.timestamp;
		          
		              // Example: with the default one-day limit of 86,400,000 ms, a timestamp
		              // 90,000,000 ms old gives STALE and a null result. A timestamp later than
		              // curr_time makes tdiff negative and is also STALE.
		              if (  (max_age_millisecs  >  0L)  &&  
		                    ( (tdiff  <  0L)  ||  (tdiff  >  max_age_millisecs)  )  )
		            	    updateStatus( PlaylistStatus.STALE );
		            
		              else  
		              {	playlist = storage.getPlaylist( this ); 
		                // FRESH is written even when getPlaylist returns null; onHandleIntent then
		                // sends PLAYLIST_NOT_LOADED with a STATUS of FRESH.
		                updateStatus( PlaylistStatus.FRESH );
		              }
		          }
		      }
		    	
		      catch (  FileNotFoundException  fnfe  )
		        { updateStatus( PlaylistStatus.NOT_FOUND ); }
		       
		      catch (  IOException  ioe  )
		        { ioe.printStackTrace();
		          // FileNotFoundException extends IOException, so its catch has to come first. A
		          // missing file gives NOT_FOUND; any other I/O error gives ERROR_LOADING.
		          updateStatus( PlaylistStatus.ERROR_LOADING );
		        }
		    }
		    // When storage was cancelled, the status is still LOADING at this point; the caller
		    // turns it into CANCELLED_LOADING.
		    return  playlist;
		}
		
		/**
		 * 		Returns the playlist status saved in shared preferences 
		 */
		static  PlaylistStatus
		readStatus( final ContextWrapper context_wrapper )
		{
		  // UNKNOWN is returned while nothing has been stored under STATUS yet.
		  PlaylistStatus	ps = PlaylistStatus.UNKNOWN;
			  // Uses the same preferences name and STATUS key that updateStatus writes; these must
			  // change together, or the helpers read nothing and return UNKNOWN.
			  SharedPreferences	prefs 	= context_wrapper.getSharedPreferences
				                                                             ( "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager", 
				                                                             	Context.MODE_PRIVATE
				                                                             );
			  // If the stored string is not the name of a PlaylistStatus constant, valueOf throws
			  // IllegalArgumentException.
			  if ( prefs != null )
			  { if ( prefs.contains("STATUS")  )  
			  	ps = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) ); 
			  }
			  return  ps;
		}
		
		/**
		 * 		Sets the current playlist
		 */
		static void
		setCurrentPlaylist(  final Playlist playlist  )
		{ currentPlaylist = playlist; }

		/**
		 * 	Saves the playlist to a file.
		 * 	@param	playlist		---> The playlist to be saved
		 * 	@param	filename		---> Storage file name.
		 */
		private void
		savePlaylist(  final Playlist	playlist    ,
		               final String		filename    )
		{
		    // A missing current playlist, or a null or empty filename, skips straight to
		    // ERROR_SAVING and the ERROR broadcast below.
		    if (  (playlist != null)  &&  (filename != null)  &&  
		          !(filename.equals(""))  )
		    {
		          // SAVING is written again here because EXPAND reaches this method while the
		          // status is EXPANDED.
		          updateStatus( PlaylistStatus.SAVING );
		
		          //+  Allocate new storage session for saving the playlist.
		
		          storage = new PlaylistStorage( playlist );
		          if ( storage == null )
		              return;
		          
		          try
		          {
		          	storage.save( this, filename );
		                    
		              // SAVED is written before the broadcast, so a receiver that calls readStatus
		              // sees the finished state.
		              updateStatus( PlaylistStatus.SAVED );
		              
		              // Broadcast the result.
		            			
		                  Intent playlist_saved_bc_intent = new Intent
		                 	  ( "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		                 playlist_saved_bc_intent.addCategory ( Intent.CATEGORY_DEFAULT );
		                 // Extra keys use the shorter
		                 // com.garnonix.qurankarim_warch.PlaylistManager prefix, not the
		                 // Audio68894 one used by actions, and receivers must read them by that
		                 // exact key.
		                 playlist_saved_bc_intent.putExtra( "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename );  
		                 sendBroadcast( playlist_saved_bc_intent );
		                 // This early return keeps a successful save from falling through to the
		                 // ERROR_SAVING lines after the if block.
		                 return;
		          }
		          
		          catch (  IOException  ioe  )
		          { ioe.printStackTrace(); }
		    }
		    // Reached when the input check fails or save threw IOException. The filename, which
		    // may be null, goes into the ERROR broadcast.
		    updateStatus( PlaylistStatus.ERROR_SAVING );
		    broadcastError( filename, null );
		}
		
		/**
		 * 		Writes the status to preferences 
		 */
		private void
		updateStatus( final PlaylistStatus ps )
		    {
		    // The field is set first because broadcastError, called right after updateStatus on
		    // the error paths, reads its STATUS extra from it.
		    status   = ps; 
		SharedPreferences prefs    = getSharedPreferences
		        ( "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager", 
		          Context.MODE_PRIVATE
		        );
		          
		          if ( prefs != null )
		          {
		            SharedPreferences.Editor  editor = prefs.edit();
		              if ( editor != null )
		              {   
		                editor.putString  ("STATUS", ps.name());
		                // commit writes synchronously, so the new value is stored before a
		                // following broadcast lets another component call readStatus.
		                editor.commit();
		              }
		          }
		}
		
		/**
		 * Sends the generic ERROR broadcast, so updateStatus must be called before it. FILENAME
		 * and PLAYLIST_ID are added only when non-null, so receivers must allow for either to be
		 * missing.
		 */
		private void
		broadcastError( final String	filename        ,
		                final String	playlist_id     )
		    {
		    Intent error_bc_intent = new
		            Intent(  "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.broadcast.ERROR"  );
		    
		    error_bc_intent.addCategory(  android.content.Intent.CATEGORY_DEFAULT  );
		    error_bc_intent.putExtra(  "com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name()  );  
		    
		    if (  filename  !=  null  )
		        error_bc_intent.putExtra(  "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename  );
		    
		    if (  playlist_id  !=  null  )
		        error_bc_intent.putExtra(  "com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", playlist_id  );

		    sendBroadcast( error_bc_intent );                
		}
		
		/**
		 * 		Convenience function: checks status in preferences
		 */
		static boolean			 
		isExpanding( final ContextWrapper context_wrapper )
			{ return (  readStatus(  context_wrapper  )  ==  PlaylistStatus.EXPANDING  );  }
	
		/**
		 * 		Convenience function: checks status in preferences.  If status is LOADING, 
		 * 		or EXPANDING then returns true.
		 */
		static boolean			 
		isLoading( final ContextWrapper context_wrapper )
		  {
			// EXPANDING counts as loading as well: expansion works on the loaded playlist and
			// replaces currentPlaylist when it succeeds.
			PlaylistStatus	status = readStatus( context_wrapper );
			
			return	( status == PlaylistStatus.LOADING    )  ||	
							( status == PlaylistStatus.EXPANDING  );  
		}
		
		/**
		 * 		Convenience function: checks status in preferences.  If status is SAVING, 
		 * 		or EXPANDING then returns true.
		 */
		static boolean			 
		isSaving( final ContextWrapper context_wrapper )
		{
			PlaylistStatus	status = readStatus( context_wrapper );
			
			// EXPANDING counts here too, because an EXPAND intent with SAVE_AFTER_EXPANDING goes
			// on to save the expanded playlist.
			return	( status == PlaylistStatus.SAVING     )  ||							
							( status == PlaylistStatus.EXPANDING  );  
		}
		
	//==================================================================================
	//   Instance functions                                                               
	// =================================================================================
		
		// =============================================================================
		//   ** Android Overrides **
		// -----------------------------------------------------------------------------
		
		/**
		 * 	Override Service.onCreate() function
		 */
		@Override  public void
		onCreate() { super.onCreate(); }

		/**
		 * Runs on the main thread. It cannot stop the worker directly; it only flags storage and
		 * the expander as cancelled. A save in progress keeps its storage unflagged, so the file
		 * write is not cut short.
		 */
		@Override public void
		onDestroy()
		{ 
			//  Signal storage to cancel if the status isn't SAVING.
			if (  (status != PlaylistStatus.SAVING)  &&  
			      (storage != null)  &&  (  storage.isPending()  ||  storage.isRunning()  ) 
			   )  storage.state = TaskState.CANCELLED;

			//  Signal playlist expander to cancel.
			if (  (expander != null)  &&  ( expander.isPending() ||
			                                   expander.isRunning() 			 ) 
			   )	  expander.cancel();
			super.onDestroy();
		}
		
		/**
		 * Runs on the worker thread, one intent at a time in arrival order. A null intent, or an
		 * action that matches no branch, does nothing.
		 */
		@Override protected void
		onHandleIntent( final Intent intent )
		{
		  if (  intent != null  )
		  { final String					action = intent.getAction();
		    
		    // ---------------------------------------------------------------------------
		    // Load playlist from file.
		    // ---------------------------------------------------------------------------

		      if (  "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.action.LOAD".equals(action)  )
		      {
		      	//  Update preferences with loading status.
		      	updateStatus( PlaylistStatus.LOADING );
		      	
		          // A missing FILENAME extra is null and takes the ERROR_LOADING branch below.
		          final String	filename
		            =  intent.getStringExtra
		                        ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME" );
		          
		          // Defaults to AlarmManager.INTERVAL_DAY, which is one day in milliseconds. Pass
		          // 0 or a negative value to accept a file of any age.
		          final long		max_age_millisecs
		            =  intent.getLongExtra
		            	            ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS",
		                            AlarmManager.INTERVAL_DAY
		                        );
		          if (  (filename == null)  ||  filename.equals("")  )
		          {	updateStatus( PlaylistStatus.ERROR_LOADING );
		            // The status is already ERROR_LOADING when the broadcast reads it. An empty
		            // name still goes out as the FILENAME extra; a null name is left out.
		            broadcastError( filename, null );
		          }
		          else
		          {
		          	// Cancellation is tested after the load returns, because the main thread may
		          	// set the flags during the load. A cancel overrides a non-null result.
		          	Playlist	playlist
		          	    =  loadPlaylist( filename, max_age_millisecs );
		              
		              //  If playlist loading cancelled, send error broadcast.
		              if  ( cancelled                                          ||  
		                    ( (storage != null)  &&  storage.isCancelled() )  ||   
		                    ( (expander != null)  &&  expander.isCancelled() )  
		                  )
		              {
		                  updateStatus( PlaylistStatus.CANCELLED_LOADING );
		                  broadcastError( filename, null );
		              }
		              else if (  playlist  != null  )
		            {
		                // Broadcast the result.
		                if (  playlist  !=  null  )
		                {
		                	Intent playlist_loaded_bc_intent = new Intent
		                		  ( "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		                	
		                	playlist_loaded_bc_intent.addCategory ( Intent.CATEGORY_DEFAULT );
		                	// currentPlaylist is replaced before sending, so a receiver that calls
		                	// getCurrentPlaylist sees the new playlist. The broadcast itself
		                	// carries only the filename.
		                	currentPlaylist = playlist;  
		                	playlist_loaded_bc_intent.putExtra
		                	  ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename );  
		                	sendBroadcast( playlist_loaded_bc_intent );
		                }
		            }
		              else
		              { Intent	error_bc_intent = new Intent
		                	                   ( "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" 
		                		     );
		                		error_bc_intent.addCategory
		                		   ( Intent.CATEGORY_DEFAULT );
		                // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
		                // or FRESH if getPlaylist gave null.
		                error_bc_intent.putExtra
		                			( "com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS", status.name() );  
		                		error_bc_intent.putExtra
		                			( "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME", filename );  
		                sendBroadcast( error_bc_intent );
		              }
		          }
		      }
		      
		    // ---------------------------------------------------------------------------
		    // Expand playlist using metadata from resources.
		    // ---------------------------------------------------------------------------
		      
		      else  if (  "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.action.EXPAND".equals(action)  )
		    {
		    	updateStatus( PlaylistStatus.EXPANDING );
		
		    	Playlist	playlist        = null;
		    	// Without a current playlist, the outer else sends ERROR_EXPANDING with neither id
		    	// nor filename.
		    	Playlist	loaded_playlist = currentPlaylist; 
		        if (  loaded_playlist != null  )
		        {
		        	final String playlist_id = loaded_playlist.getId(); 
		              	
		        	// All four resource ids must be sent. An absent one reads as 0, and
		        	// Resources.getStringArray throws Resources.NotFoundException for that id.
		        	final int			files_res_id
		              =  intent.getIntExtra
		                	       (  "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID", 
		                	          0
		                	       );
		        	final int			titles_res_id
		        	    =  intent.getIntExtra
                            ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID", 
                               0
                            );
		        	final int			descriptions_res_id
              	 	    =  intent.getIntExtra
                            ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                               0
                            );
		        	final int			track_types_res_id
              	        =  intent.getIntExtra
                            ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                               0
                            );
		        	final String	filename
		        	    =  intent.getStringExtra( "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME" );
		        	
		        	// A missing FILENAME extra is null, which still passes the empty-string test;
		        	// savePlaylist then refuses the null name with ERROR_SAVING.
		        	final boolean			 save_after_expanding
		              =  ( (    !"".equals(filename)  )  &&  
                           intent.getBooleanExtra
                		        ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                		          false 
                		        )
                		 );
		
		        	//  If playlist expansion cancelled, skip over expansion step.
		        	if (  cancelled  )
		          {
		                // On this path playlist stays null, and the final !cancelled test below
		                // keeps a second ERROR_EXPANDING from following this broadcast.
		                updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
		                broadcastError(  null, loaded_playlist.getId()  );  
		          }
		          else if (  loaded_playlist != null  )
		            {
		                // The four string arrays are passed to addTracks in a fixed order: files,
		                // titles, descriptions, track types.
		                Resources res = getResources();
		        
		                if (  res != null  )
		                {
		                    // Stored in the field before building, so the main thread can cancel
		                    // it through onStartCommand or onDestroy while build runs.
		                    expander = new PlaylistExpander( loaded_playlist.getId(), loaded_playlist.getTitle() );
		        
		                    if (  expander != null  )
		                    {
		                        final String[] files
		                            =  res.getStringArray(  files_res_id  );
		      
		                        final String[] titles
		                            =  res.getStringArray(  titles_res_id  );
		                        
		                        final String[] descriptions
		                            =  res.getStringArray(  descriptions_res_id  );
		                        
		                        final String[] track_types
		                            =  res.getStringArray(  track_types_res_id  );
		                            
		                        // The builder is seeded with the loaded playlist's id, title and
		                        // tracks, then given the four arrays. Whatever build returns
		                        // becomes the candidate new playlist.
		                        playlist = expander.withTracks( loaded_playlist.getTracks() )
		                                           .addTracks( files, titles, descriptions, track_types )
		                                           .build();
		                    }
		                }
		            }
		        	//  If playlist expansion was cancelled, send error broadcast.
		          if (  (expander != null)  &&  expander.isCancelled()  )
		          {
		              // Tested before the result, so a cancelled expander reports
		              // CANCELLED_EXPANDING even if build returned a playlist.
		              updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
		              broadcastError (  null, playlist_id  );
		          }
		              //  If playlist expansion succeeded, use the expanded playlist.  
		        	//+ If playlist successfully expanded, and save_after_expanding is true, 
		          //+ then save the playlist to file.
		        	else if (  playlist != null  )
		        	{
		        		// If a save follows, savePlaylist overwrites this with SAVING and then
		        		// SAVED or ERROR_SAVING, so the stored status ends as the save result.
		        		updateStatus( PlaylistStatus.EXPANDED );
		
		    			// Broadcast the result.
		        			
		      			if (  playlist  !=  null  )
		      			{
												Intent playlist_expanded_bc_intent = new Intent
													  ( "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED" 
												    );
		                playlist_expanded_bc_intent.addCategory
		                  ( android.content.Intent.CATEGORY_DEFAULT );
		                // Replaced before sending so receivers read the expanded playlist. The
		                // broadcast carries its id rather than a filename.
		                currentPlaylist = playlist;  
		                playlist_expanded_bc_intent.putExtra
		                  ( "com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID", playlist.getId() );
		                sendBroadcast( playlist_expanded_bc_intent );
		      			}  
		
		              if (  save_after_expanding  )
		              	  savePlaylist( playlist, filename );
		        }
		        else if (  !cancelled  )
		        {
							// Reached when no playlist was built and no cancel was requested.
							updateStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlist_id );
		        }
		      }
		      else	
		      {
						updateStatus( PlaylistStatus.ERROR_EXPANDING );
		    			broadcastError( null, null );
		      }
		    }
		    
		    // ---------------------------------------------------------------------------
		    // Save playlist to file.
		    // ---------------------------------------------------------------------------
		    
		    else  if (  "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.action.SAVE".equals(action)  )
		    {
		    	// savePlaylist reads the static currentPlaylist; with none loaded it reports
		    	// ERROR_SAVING.
		    	updateStatus( PlaylistStatus.SAVING );
		    	savePlaylist
		    	  (  currentPlaylist, 
		    	     intent.getStringExtra(  "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME" ) 
		    	  );    	    
		    }
		    
		    // ---------------------------------------------------------------------------
		    // Cancel is handled in onStartCommand().
		    // ---------------------------------------------------------------------------
		    
		    else  if (  "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.action.CANCEL".equals(action)  )
		          {  }
		  }
		}
		
		/**
		 * 	Override Service.onStartCommand(...) function
		 */
		@Override  public int
		onStartCommand( final Intent intent, final int flags, final int start_id )
		{
			//  If a cancel action arrives, cancel the current operation
		  //+ (if loading or expanding the playlist), and stop the service.
			if  (  ( intent != null )  &&  
			       "com.garnonix.qurankarim_warch.Audio68894.PlaylistManager.action.CANCEL".equals
			       											( intent.getAction() 
			       											)
			    )
			{
				// Set on the main thread, possibly while the worker is handling an earlier intent.
				// This class never clears it, so every later LOAD or EXPAND in this instance
				// reports as cancelled.
				cancelled = true;
				// Unlike onDestroy, this marks storage cancelled even while a save is running.
				if  ( storage != null )  storage.state = TaskState.CANCELLED;
				if  ( expander != null )  expander.cancel();
				// super.onStartCommand is still called afterwards, so the CANCEL intent is queued
				// as well, and its branch in onHandleIntent does nothing.
				this.stopSelf();
			}
	    return  super.onStartCommand(  intent, flags, start_id  );
		}
		
}
