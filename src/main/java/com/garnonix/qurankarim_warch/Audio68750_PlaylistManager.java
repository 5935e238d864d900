/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome with a BROADCAST_* broadcast. Every step records a PlaylistStatus
 * in the volatile status field and in a private SharedPreferences file, which the static
 * isLoading, isExpanding and isSaving helpers read back through readStatus. ACTION_EXPAND and
 * ACTION_SAVE work on the static currentPlaylist, so a successful load or a setCurrentPlaylist
 * call must come first. ACTION_CANCEL is handled in onStartCommand on the main thread, which marks
 * the instance and its running storage or expander task; the worker checks those marks afterwards.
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

/**
 * IntentService passes each start request to onHandleIntent on a single worker thread, so a load,
 * expand and save never overlap within one instance.
 */
public class Audio68750_PlaylistManager extends IntentService
{

	/*============================================================================*
	 | SUPPORTED ACTIONS
	 *============================================================================*/
	public static final String ACTION_LOAD =
			"com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.action.LOAD";

	/**
	 * Needs the four *_RES_ID extras, each the id of a string-array resource. EXTRA_FILENAME and
	 * EXTRA_SAVE_AFTER_EXPANDING are optional and only matter when saving afterwards.
	 */
	public static final String ACTION_EXPAND =
			"com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.action.EXPAND";

	/**
	 * Acted on in onStartCommand so it takes effect while an earlier intent is still running; its
	 * queued copy does nothing in onHandleIntent.
	 */
	public static final String ACTION_CANCEL =
			"com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.action.CANCEL";

    /**
     * Saves whatever currentPlaylist holds when the request is handled to the file in
     * EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE =
            "com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.action.SAVE";

	/*============================================================================*
	 | BROADCAST TYPES
	 |
	 | (see extras information below)
	 *============================================================================*/
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME; the status tells a missing file, a stale one and a
	 * read error apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Carries only EXTRA_PLAYLIST_ID; receivers fetch the expanded playlist itself with
	 * getCurrentPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent after a successful write, with EXTRA_FILENAME; also follows BROADCAST_PLAYLIST_EXPANDED
     * when saving after expanding.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Always carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the caller
	 * had a non-null value.
	 */
	public static final String BROADCAST_ERROR =
            "com.garnonix.qurankarim_warch.Audio68750.PlaylistManager.broadcast.ERROR";

	/*============================================================================*
	 | INTENT EXTRAS && THEIR ASSOCIATED BROADCAST MESSAGES (if any)
	 *============================================================================*/
	public static final String EXTRA_FILENAME =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILENAME";

	/**
	 * A long. Zero or a negative value switches off the age check in loadPlaylist, and when the
	 * extra is absent the 24-hour default applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This and the next three extras are read with a default of 0 and passed straight to
	 * Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds PlaylistStatus.name(). Receivers can turn it back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS =
            "com.garnonix.qurankarim_warch.PlaylistManager.extra.STATUS";

	/*============================================================================*
	 | MISCELLANEOUS
	 *============================================================================*/

    /** default maximum playlist age */
	private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	/*============================================================================*
	 | MEMBER VARIABLES
	 *============================================================================*/
	private static Playlist currentPlaylist;

	/**
	 * broadcastError and the not-loaded broadcast send this field's value, so it has to be set
	 * before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark the
	 * worker's current task cancelled; volatile makes the new reference visible across those
	 * threads.
	 */
	private volatile PlaylistStorage  storage;
	/**
	 * Shared across threads for the same reason as storage; it keeps the last expander built by
	 * this instance until another expand replaces it.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so every later load or expand on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/*============================================================================*
	 | STATIC ACCESSOR METHODS
	 *============================================================================*/
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * Installs the playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	static boolean isLoading(ContextWrapper context)
	{
		// The status comes from preferences, so it shows the last value written by any instance,
		// not just a running one.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well as in isLoading, since an expand can end by calling
		// savePlaylist.
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}

	/*============================================================================*
	 | STATIC HELPER METHODS
	 *============================================================================*/
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Must match the file name and key that setStatus writes.
		final String prefs_key = "com.garnonix.qurankarim_warch.Audio68750.PlaylistManager";
		final String prefs_status_key = "STATUS";
		// Returned when no status has ever been written.
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				context.getSharedPreferences(prefs_key, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(prefs_status_key))
			{
				String name_ = prefs.getString(prefs_status_key, PlaylistStatus.UNKNOWN.name());
				// setStatus stores name(); Enum.valueOf throws IllegalArgumentException for a
				// string that names no constant.
				status_ = PlaylistStatus.valueOf(name_);
			}
		}
		return status_;
	}

	/** consumes FileNotFoundException silently: if no playlist is available,
	    "null" is returned. */
	private Playlist loadPlaylist(String filename, final long maxAge_millisecs)
	{
		Playlist playlist = null;
		// Published before loading so a cancel from the main thread can reach this task.
		storage = new PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Taken before the read, so age is measured from when the request started, not
				// from when the read finished.
				final long time_now = System.currentTimeMillis();
				storage.load(this, filename);

				// only use the loaded data if the storage task was neither cancelled
				// nor failed
				if (!storage.isCancelled() && !storage.isFailed())
				{
					final long age = time_now - storage.timestamp;
					// Example: max age 86,400,000 and a timestamp 25 hours old gives age
					// 90,000,000, so the status becomes STALE and null is returned. A timestamp in
					// the future gives a negative age, which is also treated as stale.
					if (maxAge_millisecs > 0 && (age < 0 || age > maxAge_millisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only fresh data is turned into a Playlist. Cancelled or failed loads
						// return null; a failed one sets ERROR_LOADING.
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e1)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one; a missing file is reported as NOT_FOUND without a stack
				// trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale, missing, failed or cancelled data. A cancelled but not failed load leaves
		// status at LOADING for onHandleIntent to replace.
		return playlist;
	}

	/**
	 * Writes through a new PlaylistStorage and broadcasts BROADCAST_PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException instead gives ERROR_SAVING and
	 * BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// With a null filename, broadcastError leaves out EXTRA_FILENAME.
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Status is already SAVING when this task is published, so onDestroy does not cancel
			// it.
			storage = new PlaylistStorage(playlist);
			if (storage == null) return;

			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/*============================================================================*
	 | GENERIC HELPER METHODS
	 *============================================================================*/
	private void setStatus(PlaylistStatus status_)
	{
		final String prefs_key = "com.garnonix.qurankarim_warch.Audio68750.PlaylistManager";
		final String prefs_status_key = "STATUS";
		// The field is updated first so broadcasts sent right after see the new value even if the
		// preference write fails.
		status = status_;

		final SharedPreferences prefs =
			getSharedPreferences(prefs_key, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefs_status_key, status.name());
				// commit writes synchronously before returning, so a readStatus from another
				// component sees this status afterwards; the boolean it returns is not checked.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, such as CANCELLED_LOADING, ERROR_EXPANDING
		// or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		sendBroadcast(intent);
	}

	/*****************************************************************************
	 * Android Service Lifecycle Callbacks
	 ******************************************************************************/
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * IntentService stops itself once its queue is empty, so this runs after normal completion as
	 * well as after stopSelf from a cancel.
	 */
	@Override
	public void onDestroy()
	{
		// If the storage task is still pending or running (and not saving), mark it
		// as cancelled; likewise cancel an active expander.
		if (status != PlaylistStatus.SAVING && storage != null)
			if (storage.isPending() || storage.isRunning()) storage.state = TaskState.CANCELLED;

		if (expander != null) if (expander.isPending() || expander.isRunning()) expander.cancel();

		super.onDestroy();
	}

	/*****************************************************************************
	 * Android IntentService (overrides for base class)
	 ******************************************************************************/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored and no broadcast is sent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			// ACTION_LOAD:
			{
				// Set before the filename is checked, so even a request with no filename passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge_millisecs =
				    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename))
				{
					// loadPlaylist sets the storage field and a status of FRESH, STALE, NOT_FOUND
					// or ERROR_LOADING, or leaves LOADING when cancelled.
					final Playlist playlist = loadPlaylist(filename, maxAge_millisecs);
					// Checked first, so a cancel wins even when data was read. The expander here
					// is whatever an earlier expand on this instance left.
					if (cancelled || (storage != null && storage.isCancelled()) ||
					    (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
						broadcast_intent.putExtra(EXTRA_STATUS, status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast_intent);
					}
					else if (playlist != null)
					{
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned only on this path, so a cancelled or empty load keeps the
						// previous playlist; status stays FRESH from loadPlaylist.
						currentPlaylist = playlist;
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast_intent);
					}
				}
				else
				{
					// Reached for a null or empty filename; loadPlaylist is never called.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			// ACTION_EXPAND:
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once so the whole branch uses one reference even if setCurrentPlaylist is
				// called from another thread meanwhile.
				Playlist orig_playlist = currentPlaylist; // local copy of the shared playlist
				String orig_playlist_id =
				    orig_playlist != null ? orig_playlist.getId() : null;

				if (orig_playlist != null)
				{
					final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_id =
					    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: "".equals(null) is false, so with the flag
					// set savePlaylist is called and replies with ERROR_SAVING.
					final boolean save_after_expanding =
							(!"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion skips building entirely, so playlist
					// stays null.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig_playlist.getId());
					}
					else if (orig_playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Published before the build so onStartCommand can cancel it while
							// tracks are being added.
							expander = new PlaylistExpander(
								orig_playlist.getId(), orig_playlist.getTitle());
							if (expander != null)
							{
								final String[] files = resources.getStringArray(files_id);
								final String[] titles = resources.getStringArray(titles_id);
								final String[] descriptions =
										resources.getStringArray(descriptions_id);
								final String[] track_types =
										resources.getStringArray(types_id);

								// Keeps the tracks the playlist already has and appends the new ones.
								playlist = expander
										.withTracks(orig_playlist.getTracks())
										.addTracks(files, titles, descriptions, track_types)
										.build();
							}
						}
					}

					// A cancel during the build takes priority even if build returned a playlist,
					// and currentPlaylist is then not replaced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig_playlist_id);
					}
					else if (playlist == null && !cancelled)
					{
						// expansion did not produce a playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// The !cancelled test above keeps this from overwriting
						// CANCELLED_EXPANDING after the early cancel branch.
						broadcastError(null, orig_playlist_id);
					}
					else if (playlist != null)
					{
						// this is where we end up if the new, expanded playlist has been
						// created successfully
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sendBroadcast so a receiver calling
							// getCurrentPlaylist gets the expanded list.
							currentPlaylist = playlist; // update local reference
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast_intent);
						}
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, and sends its own broadcast after the expanded one.
						if (save_after_expanding)
							savePlaylist(playlist, filename);
					}
				}
				else
				{
					// No current playlist exists, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // attempted to expand a null playlist
				}
			}
			else if (ACTION_SAVE.equals(action))
			// ACTION_SAVE:
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist; // local copy of currentPlaylist
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			// ACTION_CANCEL:
			{
				// handled before reaching onHandleIntent. See: onStartCommand()
			}
		}
	} // END onHandleIntent()

	/**
	 * Runs on the main thread for every start request before it is queued, which lets a cancel
	 * reach the fields while onHandleIntent is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			// ACTION_CANCEL
			{
				cancelled = true;
				// The state is set directly, and regardless of status, so even a save in progress
				// is marked cancelled.
				if (storage != null) storage.state = TaskState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued here; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	} // END onStartCommand()

	public Audio68750_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio68750_PlaylistManager");
	}

} // END public class Audio68750_PlaylistManager extends IntentService
