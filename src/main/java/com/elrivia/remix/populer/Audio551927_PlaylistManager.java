/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each step records its status in shared preferences through setStatus, so static helpers
 * such as getStatus and isLoadingOrExpanding can read progress from any context, and each outcome
 * is sent as a local broadcast. The playlist lives in a static field: a successful LOAD sets it,
 * EXPAND reads it, builds a larger playlist and replaces it, and SAVE writes it to a file. CANCEL
 * is caught in onStartCommand on the main thread, which sets flags that the worker checks after
 * each long step.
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

/** A helper service that loads, expands and saves playlists in a background thread.
 *  Saves its status and sends it using local broadcasts.
 */
public class Audio551927_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance between intents; it is set by a successful
     * LOAD or EXPAND and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent changes them on the worker thread; status mirrors the last value setStatus
     * persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL, and no shown code clears it, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate, before any intent is handled; every broadcast in this class goes
     * through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio551927_PlaylistManager() {
        super("Audio551927_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra would get the one-day default instead.
     */
    static Intent loadIntent(Context context, String filename) {
        final Intent i = new Intent("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.LOAD", null, context, Audio551927_PlaylistManager.class);
        i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return(i);
    }

    /** attempts to load the specified file
     *  @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field rather than a local so that CANCEL and onDestroy can halt it while it
        // reads.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return(null);
        Playlist pl = null;
        try {
            // The time is taken before open, so age is measured from when the request started. For
            // example, timestamp 1000 and now 5000 give an age of 4000.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A halt returns null without setting a status, so it stays LOADING. onHandleIntent then
            // reports it as CANCELLED_LOADING.
            if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasError()) return(null);
            final long age = now - loader.timestamp;
            // A max age of zero or less skips the check. With a max age of 86400000 and an age of
            // 90000000, the playlist is STALE. A negative age, meaning a timestamp in the future,
            // is also STALE.
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return(null);
            }
            pl = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException sorry) {
            sorry.printStackTrace();
            pl = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(pl);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences s = context.getSharedPreferences("com.elrivia.remix.populer.Audio551927.PlaylistManager", Context.MODE_PRIVATE);
        if ((s != null) && (s.contains("STATUS"))) {
            final String statusName = s.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return(status);
    }

    /** Return the action prefix */
    public static String getActionPrefix() {
        // Actions and broadcasts start with this prefix. Extras use
        // "com.elrivia.remix.populer.PlaylistManager.extra." instead, so they don't match it.
        return("com.elrivia.remix.populer.Audio551927.PlaylistManager.");
    }

    /** Set the loaded playlist, without updating the saved status or broadcasting */
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    /** Saves the given playlist to the given file, using this thread */
    private void savePlaylist(Playlist loadedPlaylist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING. A null filename is
        // left out of the error broadcast.
        if ((loadedPlaylist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING first tells onDestroy to let this save finish instead of halting the
        // loader.
        setStatus(PlaylistStatus.SAVING);
        // Reuses the shared loader field, so a CANCEL during the save can still set its halt mode.
        loader = new Playlist.PlaylistLoader(loadedPlaylist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent i = new Intent();
            i.setAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(i);
        } catch (IOException sorry) {
            sorry.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** updates the playlist manager status and saves the new status */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the write, so broadcastError, which reads the field, reports
        // the new value. commit writes synchronously, so getStatus sees the new status once this
        // returns.
        status = newStatus;
        final SharedPreferences s = getSharedPreferences("com.elrivia.remix.populer.Audio551927.PlaylistManager", Context.MODE_PRIVATE);
        if (s != null) {
            final SharedPreferences.Editor e = s.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /** Broadcast an error message; if non-null, include the filename and/or playlist ID to report the error */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so callers must call setStatus before
        // broadcastError for the error to carry the right reason.
        i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /** @return the currently-loaded playlist, or null */
    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished loader work (unless the status is SAVING) and any unfinished expansion
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isSaving())) {
            loader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default maximum age is one day in milliseconds.
                final long maxAgeMillis = intent.getLongExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns because a CANCEL can arrive on the main
                // thread while the file is read. An expander that was cancelled earlier in this
                // instance also makes the load count as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    // AudioService is told only after the check for cancellation.
                    AudioService.onPlaylistLoaded(pl);
                    final Intent i = new Intent();
                    i.setAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so receivers that call
                    // getLoadedPlaylist see the new playlist.
                    loadedPlaylist = pl;
                    i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                    broadcaster.sendBroadcast(i);
                    return;
                }
                // we couldn't load the playlist
                final Intent i = new Intent();
                i.setAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
                return;
            } else if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already held in the static field, for example from an
                // earlier LOAD or from setLoadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String plId = loadedPlaylist.id;
                // Each ID must name a string-array resource. The default of 0 names none, and
                // getStringArray then throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME");
                // A null filename still passes the empty-string test, because "".equals(null) is
                // false. In that case savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist pl = null;
                // This handles a CANCEL that arrived before the expansion started, so no expander
                // is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        // Stored in the field so that CANCEL and onDestroy can cancel it. The new
                        // playlist keeps the loaded playlist's id, folder, info and image, and
                        // gets tracks from the four arrays, which are matched by index.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            final String[] urls = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.folder = loadedPlaylist.folder;
                            expander.id = loadedPlaylist.id;
                            expander.info = loadedPlaylist.info;
                            expander.image = loadedPlaylist.image;
                            pl = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This catches a cancellation that arrived while addTracks or build was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                    return;
                }
                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        final Intent i = new Intent();
                        i.setAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced, so a later SAVE writes the expanded
                        // playlist rather than the loaded one.
                        Audio551927_PlaylistManager.loadedPlaylist = pl;
                        i.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // now, should we save it?
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, before the next
                        // intent is handled.
                        savePlaylist(pl, filename);
                    }
                } else { // we couldn't expand anything
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
                return;
            } else if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist overwrites this status with ERROR_SAVING when no playlist is loaded
                // or no filename is given.
                setStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.CANCEL".equals(action)) {
                // NOTE: onStartCommand catches this one
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, even while the worker is
        // busy with an earlier intent. The CANCEL intent is still passed to super, so it is also
        // queued and later reaches onHandleIntent, which does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.haltMode = Playlist.PlaylistLoader.HaltMode.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own halting of the loader and expander.
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }

}
