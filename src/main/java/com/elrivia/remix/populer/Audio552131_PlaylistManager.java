/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so static helpers can read progress
 * from any Context without a service instance. The active playlist lives in a static field shared
 * by all instances. A successful load or expand replaces that playlist, tells AudioService, and
 * then sends a local broadcast whose action starts with the prefix from getActionPrefix. Failures
 * send an error or not-loaded broadcast carrying the status name.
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

/**
 * A background {@link IntentService} to load, expand, or save playlists.
 *
 * All operations on playlists operate on the same, single, Playlist object.
 * If a newly loaded playlist is to become the active playlist, the old one is
 * discarded.
 *
 * LOAD will fetch a playlist from a file.
 * EXPAND will expand a playlist with entries listed in string-array resources.
 * SAVE will write out the current playlist to a file.
 */
public class Audio552131_PlaylistManager extends IntentService {
  /**
   * Set in onCreate, which the IntentService lifecycle runs before any onHandleIntent, so every
   * broadcast here has it; LocalBroadcastManager delivers only to receivers in this process.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives any one service instance; EXPAND and SAVE read it and end with an error
   * status when it is null, and setCurrentPlaylist lets other code seed it first.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because the worker thread writes it while onStartCommand and onDestroy set its halt
   * mode from the main thread; it holds the loader of the latest load or save.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once a CANCEL sets it, it stays set for this instance, so a LOAD or EXPAND handled afterwards
   * by the same instance ends at its cancel check.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError reads this copy, so each failure path calls setStatus before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio552131_PlaylistManager() {
    super("Audio552131_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio552131_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Attempts to load a playlist from the given filename, and returns it.  If it
   * couldn't be loaded then null is returned (but callers should also check
   * playlistFile.isCancelled() and playlistFile.hasError()).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist newPlaylist = null;

    // Kept in the field rather than a local so a CANCEL can set its halt mode while open() runs.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // Taken before open(), so time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        playlistFile.open(Audio552131_PlaylistManager.this, filename);
        // A cancelled open with no error returns without a new status, leaving LOADING for
        // onHandleIntent's cancel check to replace with CANCELLED_LOADING.
        if (playlistFile.isCancelled() || playlistFile.hasError()) {
          // Bail if the playlist file was cancelled or couldn't be read
          if (playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
          return newPlaylist;
        }
        // Example: max age 86400000 and a timestamp 3600000 ms before now gives 3600000, which
        // passes; a timestamp later than now gives a negative age and is STALE; a max age of 0 or
        // less skips the test.
        long actualMillisAgo = now - playlistFile.timestamp;
        if (maxAgeMillisecs > 0L &&
            (actualMillisAgo < 0L || actualMillisAgo > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        newPlaylist = playlistFile.createPlaylist(Audio552131_PlaylistManager.this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch(FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return newPlaylist;
  }

  /**
   * A missing key gives UNKNOWN. setStatus stores name(), which valueOf maps back; a stored string
   * that is no constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus musicStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = null;

    settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREF_STATUS)) {
        musicStatus = PlaylistStatus.valueOf(
          settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return musicStatus;
  }

  /**
   * The trailing dot lets receivers build actions, e.g. getActionPrefix() + "broadcast.ERROR"
   * equals what broadcastError sends.
   */
  public static String getActionPrefix()      {
    return ACTION_PREFIX + ".";
  }

  static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
    currentPlaylist = newCurrentPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
    // and no file is written.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(Audio552131_PlaylistManager.this, filename);
      setStatus(PlaylistStatus.SAVED);

      // Broadcast save was successful
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
    }
    catch(IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so a readStatus on another thread sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences settings = null;
    SharedPreferences.Editor editor = null;

    settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Either id is left out when null, while EXTRA_STATUS is always filled from the status field.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent bcIntent = new Intent();
    bcIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      bcIntent.putExtra(Audio552131_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      bcIntent.putExtra(Audio552131_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(bcIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, so they work without a running service instance.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus playlistStatus = readStatus(ctx);
    return (playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus playlistStatus = readStatus(ctx);
    return (playlistStatus == PlaylistStatus.SAVING ||
      playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // It is not okay to cancel save play list
    if (status != PlaylistStatus.SAVING) {
      // Only a loader still reading or saving is marked CANCELLED; a save in progress is left to
      // finish, while the expander below is cancelled whatever the status.
      if (playlistFile != null && (playlistFile.isReading() || playlistFile.isSaving())) {
        playlistFile.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
      }
    }

    if (expander != null && (expander.isRunning() || expander.isStarted())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // Load playlist from file
      if (ACTION_LOAD.equals(action)) {
        // Recorded first so isLoadingOrExpanding reports busy for the whole read.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no max-age extra the 24-hour default applies; createLoadIntent sends 0 instead.
        long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            EXTRA_MAX_AGE_MILLISECS_DEFAULT);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilli);

        // Checked after loadPlaylist returns, so even a fully read playlist is discarded if a
        // CANCEL arrived meanwhile, and nothing is handed to AudioService.
        if (cancelled ||
           (playlistFile != null && playlistFile.isCancelled()) ||
           (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (loadedPlaylist != null) {
          // The listener hears of it only after the check for cancellation.
          AudioService.onPlaylistLoaded(loadedPlaylist);
          // Broadcast load was successful
          if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX +
              ".broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sendBroadcast, so a receiver calling getCurrentPlaylist gets the loaded
            // playlist.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
              loadedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // Unable to load playlist from file
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PREFIX +
            ".broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }

      // Expand playlist (with list of files read from resources)
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist = null;
        // The id is copied now so error broadcasts below still name the playlist being expanded.
        Playlist expandingPlaylist = currentPlaylist;
        String expandingToId = null;
        boolean saveAfterExpanding = false;
        if (expandingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        expandingToId = expandingPlaylist.id;
        // Each resource id defaults to 0; all four must name existing string arrays, since
        // getStringArray throws Resources.NotFoundException for an id it cannot find and nothing
        // here catches it.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
          0);
        int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename stops the flag being read; a missing (null) filename still reads
        // it, and savePlaylist then ends with ERROR_SAVING and an error broadcast.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandingPlaylist.id);
          return;
        }
        else if (expandingPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander takes the id and name, and the lines below copy author, dates and
            // version, so the built playlist keeps the metadata of the one it replaces.
            expander = new Playlist.PlaylistExpander(expandingPlaylist.id,
              expandingPlaylist.name);
            if (expander != null) {
              String[] srcFiles = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionResId);
              String[] trackTypes = res.getStringArray(trackTypeResId);
              expander.author = expandingPlaylist.author;
              expander.created = expandingPlaylist.created;
              expander.modified = expandingPlaylist.modified;
              expander.version = expandingPlaylist.version;
              newPlaylist = expander.addTracks(srcFiles, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A CANCEL during addTracks is caught here after build, so the cancelled result never
        // replaces currentPlaylist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandingToId);
          return;
        }

        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          if (newPlaylist != null) {
            // The service takes up the expanded playlist when it holds the same one.
            AudioService.onPlaylistExpanded(newPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX +
              ".broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // Runs after the expanded broadcast, so the status moves EXPANDED, SAVING, then SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, expandingToId);
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static holds now, from an earlier load, expand or setCurrentPlaylist.
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      }

      // Cancelling is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread as each intent arrives, so CANCEL reaches the
      // loader and expander of the intent being worked on now. super.onStartCommand still queues
      // the CANCEL intent, which onHandleIntent then ignores.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (this.playlistFile != null) {
          playlistFile.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
        }

        if (this.expander != null) {
          expander.cancel();
        }
        // stopSelf asks the service to stop, which leads to onDestroy and its own halt of any
        // running loader or expander.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 86400000;      // 24 hours
  /**
   * Actions and the prefs file use this prefix; the extra keys below use a different one, so match
   * extras by their constants.
   */
  private static final String ACTION_PREFIX =
    "com.elrivia.remix.populer.Audio552131.PlaylistManager";
  private static final String ACTION_LOAD =
    ACTION_PREFIX + ".action.LOAD";
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + ".action.EXPAND";
  private static final String ACTION_SAVE =
    ACTION_PREFIX + ".action.SAVE";
  private static final String ACTION_CANCEL =
    ACTION_PREFIX + ".action.CANCEL";
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID =
    "com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
    "com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME =
    "com.elrivia.remix.populer.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS =
    "com.elrivia.remix.populer.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
    "com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREFS_NAME =
    "com.elrivia.remix.populer.Audio552131.PlaylistManager";
  /**
   * Key inside the PREFS_NAME file; setStatus writes it and readStatus reads it.
   */
  private static final String PREF_STATUS = "STATUS";
}
