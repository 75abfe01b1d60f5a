/*
 * Runs playlist loading, expanding and saving as requests queued on the IntentService worker
 * thread, chosen by each intent's action string. LOAD reads a stored playlist through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from the last one plus four
 * string-array resources through a PlaylistExpander, and SAVE writes the last playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static query methods can read progress from any Context, and each outcome is reported through
 * local broadcasts. The static lastPlaylist links the actions: a successful LOAD or EXPAND sets it
 * and EXPAND and SAVE read it, so one of those, or setLastPlaylist, must come first.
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

public class Audio551908_PlaylistManager extends IntentService
{
  /**
   * IntentService needs a no-argument constructor; the name passed on is used for its worker
   * thread.
   */
  public Audio551908_PlaylistManager()
  {
    super("Audio551908_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD request aimed at this service; the caller still has to start it.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.LOAD", null, context, Audio551908_PlaylistManager.class);
    intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 replaces the 24-hour default read in onHandleIntent, so a load started from
    // this intent accepts the stored file however old its timestamp is.
    intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or has errors. On cancel
   * no status is set, so the status stays LOADING; hasError sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
      try
      {
        // The time is taken before open, so the age measured below does not include the time spent
        // reading the file.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, filename);
        if (this.playlistLoader.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasError()))
          return playlist;
        // Example: a timestamp 1000 ms before now with a max age of 86400000 gives age 1000, which
        // is in range, so FRESH; a timestamp later than now gives a negative age and STALE unless
        // the max age is 0 or less.
        long age = now - this.playlistLoader.timestamp;
        // A non-positive max age means the stored playlist never goes stale.
        if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs)))
        {
          playlist = this.playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the NOT_LOADED
        // broadcast then carries that status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any ContextWrapper without a
   * reference to the running service; with no stored value it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.elrivia.remix.populer.Audio551908.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.elrivia.remix.populer.Audio551908.PlaylistManager.";
  }

  /**
   * Because lastPlaylist is static, a playlist set here is what a later EXPAND or SAVE request
   * works on.
   */
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null or empty filename is rejected before any loader is created; with a null filename the
    // error broadcast simply has no FILENAME extra.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field so onDestroy and a CANCEL in onStartCommand can reach the loader while
    // save runs.
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null)
      return;
    try
    {
      this.playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field copy feeds the STATUS extra of broadcasts, while the preference copy is what
   * getStatus and the static is... methods read.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.elrivia.remix.populer.Audio551908.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the new status is visible to getStatus as soon as this
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Uses the status field for the STATUS extra, so every caller sets the failure status first and
   * only then calls this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
   * expand.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this local manager, so only receivers registered in this app's
    // process get them.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is marked CANCELLED only while it reads or saves and the status is not SAVING, so a
    // save under way is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isReading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isStarted()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent does nothing and leaves the stored status as it was.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME");
      // Without the extra the max age defaults to 86400000 ms, which is 24 hours.
      long maxAgeMillisecs = intent.getLongExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked first because loadPlaylist returns null on cancel without
        // setting a status, so otherwise the request would fall into the NOT_LOADED branch still
        // marked LOADING.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (loadedPlaylist != null)
        {
          // AudioService is told of the playlist before lastPlaylist is replaced and
          // PLAYLIST_LOADED is sent.
          AudioService.onPlaylistLoaded(loadedPlaylist);
          if (loadedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            lastPlaylist = loadedPlaylist;
            localIntent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
            localIntent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
        }
        else
        {
          Intent intent2 = new Intent();
          intent2.setAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intent2.addCategory("android.intent.category.DEFAULT");
          // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          intent2.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.STATUS", this.status.name());
          intent2.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(intent2);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    }
    else if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on the playlist most recently loaded, expanded or set through setLastPlaylist;
      // without one the request fails at once with ERROR_EXPANDING.
      Playlist playlist = lastPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String playlistId = playlist.id;
        // Each resource id defaults to 0 when its extra is absent, so callers supply all four
        // string-array ids.
        int filesResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME");
        // A null FILENAME passes the empty-string test, so saving then depends only on the boolean
        // extra, and savePlaylist turns the null name into ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        // A CANCEL received before expansion starts stops the request here, before any resources
        // are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before use so a CANCEL or onDestroy on the main thread can call
            // cancel on it while it runs.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              // The source playlist's metadata is copied onto the expander before build; its id
              // and name went in through the constructor.
              expander.annotation = playlist.annotation;
              expander.author = playlist.author;
              expander.image = playlist.image;
              expander.info = playlist.info;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked before the result, so an expander cancelled mid-run reports CANCELLED_EXPANDING
        // whatever build returned.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            lastPlaylist = expandedPlaylist;
            localIntent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          // Saving runs after the EXPANDED broadcast on the same worker thread, so the status
          // moves on to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }
    else if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again, or ERROR_SAVING if there is no last playlist or the
      // filename is null or empty.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(lastPlaylist, intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME"));
    }
    // CANCEL is handled in onStartCommand.
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an earlier
   * request is still being handled on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action;
    if (intent != null)
    {
      action = intent.getAction();
      if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.playlistLoader != null)
          this.playlistLoader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
        if (this.playlistExpander != null)
          this.playlistExpander.cancel();
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and when it reaches onHandleIntent no
    // action branch matches it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Shared by every instance of the service in the process; written by the worker thread and by
   * setLastPlaylist.
   */
  private static Playlist lastPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread replaces the loader and expander while onDestroy and
   * onStartCommand read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
}
