/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each step as a PlaylistStatus in shared preferences so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A load reads a file
 * through PlaylistLoader, rejects stale files, passes the result to AudioService and announces it
 * with a local broadcast. An expand builds a full playlist from the current one plus four
 * string-array resources, then may save it. A cancel request is caught in onStartCommand on the
 * main thread, which sets a volatile flag and halts the active loader or expander. The current
 * playlist is held in a static field shared by all instances.
 */
package com.elrivia.remix.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551905_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.elrivia.remix.populer.Audio551905.PlaylistManager.action.LOAD";	
	private static final String ACTION_SAVE = "com.elrivia.remix.populer.Audio551905.PlaylistManager.action.SAVE";	
	private static final String ACTION_EXPAND = "com.elrivia.remix.populer.Audio551905.PlaylistManager.action.EXPAND";	
	private static final String ACTION_CANCEL = "com.elrivia.remix.populer.Audio551905.PlaylistManager.action.CANCEL";	

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys serve both incoming request intents and outgoing broadcasts; EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID appear in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.elrivia.remix.populer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_STATUS = "com.elrivia.remix.populer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Names the preferences file that holds KEY_STATUS, and with a trailing dot forms the prefix
	 * returned by getActionPrefix.
	 */
	private static final String PREFS = "com.elrivia.remix.populer.Audio551905.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; replaced after each successful load or
	 * expand, and read as the source for save and as the template for expand.
	 */
	private static Playlist theCurrentPlaylist = null;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Kept in fields so onStartCommand and onDestroy can halt the loader or expander of the
	 * request in progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the status last passed to setStatus; broadcastError and the not-loaded
	 * broadcast report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the open was cancelled or
	 * failed. A cancelled open leaves the status unchanged; a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// A fresh loader per call, stored in the field, so a cancel reaches the loader actually
		// doing the reading.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (playlistLoader != null) {
			PlaylistStatus error;
			try {
				// Taken before opening, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long fileAgeMillis = now - playlistLoader.timestamp;
					// A max age of zero or less turns the check off. A timestamp in the future
					// gives a negative age and also counts as stale. Example: with a one-day limit
					// of 86400000 ms, a file stamped 90000000 ms ago is STALE.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					loadedPlaylist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				// Checked separately because open can flag an error without throwing.
				if (playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(error);
		}
		return loadedPlaylist;
	}
	
	public Audio551905_PlaylistManager() {
		super("Audio551905_PlaylistManager");
	}

	/**
	 * Uses commit rather than apply, so the value is on disk before this returns; the enum name is
	 * stored so readStatus can rebuild it with valueOf.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(KEY_STATUS, playlistStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
    	return PREFS + '.';
    }
	
	/**
	 * Passes a max age of 0, which disables the staleness check in loadPlaylist; a load intent
	 * without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551905_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return theCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		theCurrentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored names come from setStatus, so
	 * valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {		
			if (sharedPreferences.contains(KEY_STATUS)) {
				String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(statusName);
			}
		}
		return retVal;
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an
		// error broadcast and nothing is written.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
			    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	intent.putExtra(EXTRA_FILENAME, fileName);
			    	broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast in this service goes
		// through it; the broadcasts stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is reading or saving is halted unless the status is SAVING, so a save
		// under way is left to finish; a started or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isSaving())) {
			playlistLoader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
		}
    	if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Note this will be pulled out of the main thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without a max-age extra gets one day (86400000 ms);
				// createLoadIntent overrides this with 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over a result, so a playlist already read
					// before the cancel arrived is discarded and CANCELLED_LOADING is reported.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// AudioService is notified before the static current playlist is replaced
						// and before receivers get the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	theCurrentPlaylist = playlist;
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(broadcastIntent);
				    }
				} else {
					// A missing or empty file name reports ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion needs an existing current playlist as template; without one the
				// request ends in ERROR_EXPANDING.
				Playlist playlistTemplate = theCurrentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (playlistTemplate != null) {
					playlistId = playlistTemplate.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					// A cancel that arrived before the build starts ends the request here without
					// creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.id);
						return;
					} else {
						if (playlistTemplate != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the template's id, name and metadata; the
								// tracks come from four parallel string arrays named by the
								// intent's resource ids.
								playlistExpander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.name);
								if (playlistExpander != null) {
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] = resources.getStringArray(descriptionsResId);
									String trackTypes[] = resources.getStringArray(trackTypesResId);
									playlistExpander.author = playlistTemplate.author;
									playlistExpander.info = playlistTemplate.info;
									playlistExpander.annotation = playlistTemplate.annotation;
									playlistExpander.image = playlistTemplate.image;
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
	    				}
    				}
    				// A cancel during the build is checked before the result, so a built playlist
    				// is dropped when the expander was cancelled.
    				if (playlistExpander != null && playlistExpander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else {
    					if (playlist != null) {
    						setStatus(PlaylistStatus.EXPANDED);
    						AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
						    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	theCurrentPlaylist = playlist;
						    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	broadcastManager.sendBroadcast(broadcastIntent);
    						}
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and finally SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist, so a bad-argument failure still passes
				// briefly through SAVING first.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(theCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, so a cancel acts at once
		// instead of queuing behind the work in progress; the intent is still passed to super and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
    		}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
