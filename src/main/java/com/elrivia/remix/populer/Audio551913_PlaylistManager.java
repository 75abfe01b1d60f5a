/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a
 * time. A CANCEL intent is acted on earlier, in onStartCommand on the main thread, where it sets
 * flags that the worker checks. The working playlist lives in a static field: a successful load or
 * expand replaces it, and expand and save read it, so a load has to come first. Progress is kept
 * as a PlaylistStatus in a volatile field and in private shared preferences, so the static
 * readStatus helpers can query it from other components.
 */
package com.elrivia.remix.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551913_PlaylistManager extends IntentService
{
	/**
	 * Request actions: onHandleIntent handles LOAD, EXPAND and SAVE, and CANCEL takes effect in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = "com.elrivia.remix.populer.Audio551913.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.elrivia.remix.populer.Audio551913.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.elrivia.remix.populer.Audio551913.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.elrivia.remix.populer.Audio551913.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts, each sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and
	 * NOT_LOADED carry the status name in EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.elrivia.remix.populer.Audio551913.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrivia.remix.populer.Audio551913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrivia.remix.populer.Audio551913.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.elrivia.remix.populer.Audio551913.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.elrivia.remix.populer.Audio551913.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio551913 segment, so they do not start with
	 * getActionPrefix().
	 */
	static final String EXTRA_FILENAME = "com.elrivia.remix.populer.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.elrivia.remix.populer.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file in which setStatus stores the status name under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.elrivia.remix.populer.Audio551913.PlaylistManager";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio551913_PlaylistManager()
	{
		super("Audio551913_PlaylistManager");
	}
	
	/**
	 * Shared start of the action and broadcast names, letting receivers match them by prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.elrivia.remix.populer.Audio551913.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the field, so any component can call it without a
	 * service instance; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context_wrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Puts a maximum age of 0 so any file age is accepted; without that extra, onHandleIntent
	 * would use a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551913_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = readStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = readStatus(context_wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context_wrapper)
	{
		return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the field first, because broadcastError reads it; commit() writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist or null, and on null the status gives the reason. Example: a file
	 * stamped 1000 ms ago with a maximum age of 500 gives file_age 1000 > 500, so STALE; a
	 * timestamp in the future gives a negative age, also STALE. A cancelled read without error
	 * returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			PlaylistStatus error_status = PlaylistStatus.ERROR_LOADING;
			try
			{		
				// Taken before open(), so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasError())
				{				
					// A non-positive maximum age accepts a file of any age
					long file_age = now - this.loader.timestamp;
					if (max_age_millisecs > 0 && (file_age < 0 || file_age > max_age_millisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
						
					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					return playlist;
				}
				// Reached when the loader was cancelled or failed; only a failure changes the
				// status, and cancellation is detected by the caller.
				if (this.loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				error_status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				error_status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			
			// Reached only after an exception; the normal paths return earlier.
			setStatus(error_status);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Otherwise the status moves SAVING, then SAVED plus a SAVED broadcast, or ERROR_SAVING plus
	 * an error broadcast if save() throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loading loader, so cancel and onDestroy act on the one that is saving.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is not halted while the status is SAVING, so a save that is under way runs to
		// the end.
		if (!(this.status == PlaylistStatus.SAVING) &&
			(this.loader != null && (this.loader.isReading() || this.loader.isSaving())))
			this.loader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
		
		if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24*60*60*1000 = 86,400,000 ms, one day, when the intent carries no
				// maximum age.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);

					// Checked before the result, so a cancel reports CANCELLED_LOADING even when a
					// playlist was read.
					if (this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// AudioService hears of the playlist before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null)
						{
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success; a failed or cancelled load keeps the
							// previous playlist.
							currentPlaylist = playlist;
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
					}
					else
					{
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				// Null here is passed to broadcastError, which then omits EXTRA_PLAYLIST_ID.
				String playlist_id = playlist != null ? playlist.id : null;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else
				{
					// getStringArray is called on all four ids, so callers must supply valid
					// string-array resources; the default of 0 names no resource.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded_playlist = null;
					Resources resources = getResources();
					// Set by an earlier CANCEL on this instance; the method returns before any
					// expander is created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null && resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null)
						{
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descriptions_res_id);
							final String[] track_types = resources.getStringArray(track_types_res_id);

							// The expander gets the source id, name, metadata, settings, options
							// and extras, so the result differs only in its added tracks.
							this.expander.metadata = playlist.metadata;
							this.expander.settings = playlist.settings;
							this.expander.options = playlist.options;
							this.expander.extras = playlist.extras;
							expanded_playlist = this.expander.addTracks(
								files, titles, descriptions, track_types)
								.build();
						}
					}
					
					// Cancellation takes priority over a built result, matching the load path.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded_playlist != null)
					{
						// Status is EXPANDED while AudioService is notified and the broadcast goes
						// out; a following save then moves it on to SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded_playlist);
						
						if (expanded_playlist != null)
						{
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded_playlist;
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
						
						if (save_after_expanding)
							savePlaylist(expanded_playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

}
