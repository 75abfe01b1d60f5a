/*
 * Keeps one current audio cache map, tied to a cache filename, and drives separate loader, saver,
 * updater and file-downloader services by start intents, taking their results back as local
 * broadcasts. Status changes on the current map stamp lastChangeTime and are rebroadcast, and a
 * completed save moves lastSaveTime, so the cache counts as dirty while a change is newer than the
 * last save. Downloads are counted in activeDownloadCount and named in pendingDownloads: starting
 * one puts the service in the foreground, and when the count falls to zero the cache is saved and
 * the foreground state dropped. A static registry holds maps by filename across instances, and
 * savingFilename, loadingFilename and queuedFilename keep one save and one plain load of a name
 * from being started twice.
 */
package com.elrivia.remix.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder wrapping this instance and call its public methods directly;
 * started clients send LOAD_CACHE, SAVE_CACHE, DOWNLOAD or DELETE actions through onStartCommand.
 */
public class AudioCacheService extends Service implements ServiceHolder {

    /**
     * Static, so it outlives any one service instance. Null until putCacheMap first creates it,
     * which is why every reader checks for null before use.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Empty means no file chosen yet. It is the fallback name for LOAD and SAVE commands without a
     * filename, and download() stamps it on each request so that downloader results can be matched
     * back to this map.
     */
    private String currentFilename = "";
    /**
     * Names the save in flight; startSaver refuses a second save of the same name while it is set,
     * and any saver result for that name clears it to empty.
     */
    private String savingFilename;
    /**
     * Names the plain load in flight; loadFile skips a request for this name, and loader results
     * are matched against it.
     */
    private String loadingFilename;
    /**
     * A load that waits on the current save; each saver result for the saving name loads it and
     * then clears it.
     */
    private String queuedFilename = "";

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
     * message. It is attached to each map this service creates and to maps reused from the
     * registry.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * onCreate swaps in a new map if this is null or the shared EMPTY map, and onDestroy sets it
     * to null, so every public accessor checks for null first.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(cacheMapListener);

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set by status changes and by loads. Compared with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Only the saver's SAVED result for the saving name moves this, and it moves to
     * savingStartTime rather than to the time of the result.
     */
    private long lastSaveTime;
    /** When the save in flight started; its SAVED result makes this the lastSaveTime. */
    private long savingStartTime;
    /**
     * Raised once per download started by download() and lowered when a matching result arrives.
     * It is clamped at zero, and reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Null whenever it is empty, because each removal site sets it back to null after the last
     * entry goes. isPendingDownload therefore treats null as empty. download() returns early for a
     * listed URI so the same URI is not counted twice.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused, so progress updates keep changing the same notification instead of
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Assigned in onCreate. Every broadcast in and out goes through it, so nothing here works
     * before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * cacheItemListener is attached to the current map as its statusListener. It stamps
     * lastChangeTime, broadcasts STATUS_CHANGE and then forwards the change to listener when that
     * is set.
     */
    private ServiceHolder.Listener listener, cacheItemListener = new ServiceHolder.Listener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            // This stamp is what makes hasUnsavedChanges true after any status change, including
            // the QUEUED, DOWNLOADING and DOWNLOADED changes made for downloads.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant's name, so a receiver can restore the state with
            // CacheState.valueOf.
            broadcastIntent.putExtra("com.elrivia.remix.populer.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.elrivia.remix.populer.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Order matters: broadcastManager must exist before any receiver is registered, and the map
     * must exist before cacheItemListener is attached to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Points the shared cache folder at an audio subfolder of the app's private files
        // directory.
        StorageUtils.cacheFolder = new File(getFilesDir(), "audio");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration, so progress updates stay quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps out the shared EMPTY map so that the status listener is attached to a map owned by
        // this service.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
            currentCacheMap = new AudioCacheMap(cacheMapListener);
        }
        currentCacheMap.statusListener = cacheItemListener;

        IntentFilter intentFilter;

        // Each of the four receivers is registered only while its field is null, and onDestroy
        // unregisters it and sets the field back to null. A receiver is therefore never registered
        // twice. The action list must match the branches in FileDownloaderReceiver.onReceive.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.elrivia.remix.populer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elrivia.remix.populer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elrivia.remix.populer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elrivia.remix.populer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elrivia.remix.populer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.elrivia.remix.populer.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elrivia.remix.populer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elrivia.remix.populer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaver call is never blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.elrivia.remix.populer.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elrivia.remix.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elrivia.remix.populer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elrivia.remix.populer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first loadFile call is never blocked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.elrivia.remix.populer.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elrivia.remix.populer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elrivia.remix.populer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so the results of the final save started below never
     * reach this instance. The listeners are cleared after that save, because the map can stay
     * alive in the static registry and would otherwise call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentCacheMap is still set, because startSaver needs the map and
        // registers it under the current name.
        saveCurrentCache();

        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder for each bind, wrapping this service so that clients can call its
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elrivia.remix.populer.AudioCache.action.LOAD_CACHE")) {
            String filePath = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
            // Picks the extra if it is non-empty, otherwise currentFilename if that is non-empty,
            // otherwise the original null or empty extra, which loadFile then ignores. Example:
            // with an extra of "" and a current file of "main", the load is for "main".
            filePath = filePath != null && filePath.length() != 0 ? filePath : currentFilename != null && currentFilename.length() > 0 ? currentFilename : filePath;
            loadFile(filePath);
        } else if (action.equals("com.elrivia.remix.populer.AudioCache.action.SAVE_CACHE")) {
            String filePath;
            filePath = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
            filePath = filePath != null && filePath.length() != 0 ? filePath : currentFilename != null && currentFilename.length() > 0 ? currentFilename : filePath;
            // The filename is resolved first, but with ONLY_IF_CHANGED set and no change newer
            // than the last save, nothing is saved at all.
            if ((intent.getBooleanExtra("com.elrivia.remix.populer.extra.ONLY_IF_CHANGED", false)) && (!hasUnsavedChanges())) {
                return START_NOT_STICKY;
            }
            saveFile(filePath);
        } else if (action.equals("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.elrivia.remix.populer.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elrivia.remix.populer.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elrivia.remix.populer.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.elrivia.remix.populer.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.elrivia.remix.populer.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * A null map removes the entry and a null or empty filename is ignored. The registry is
     * created on first use as a ConcurrentHashMap.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cachesByName == null) {
                AudioCacheService.cachesByName = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cachesByName != null) {
                if (cacheMap != null) {
                    AudioCacheService.cachesByName.put(filename, cacheMap);
                } else {
                    AudioCacheService.cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name is not
     * registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && AudioCacheService.cachesByName != null) {
            cacheMap = cachesByName.get(filename);
        }
        return cacheMap;
    }

    /**
     * Saves only when a change is newer than the last completed save. startSaver also does nothing
     * when currentFilename is empty or a save of that name is already in flight.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCacheMap);
        }
    }

    // Remembers that a cache file was not found so it is not merged again
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The preferences file is named after this class and each entry key is "notfound_"
            // plus the filename; mergeAndDelete reads the same key. apply() writes in the
            // background.
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map, and refuses the name already being saved. The intent
     * carries only the name, and the map is left in the static registry under that name.
     * savingStartTime is taken just before the start so that the SAVED handler can tell which
     * changes the save could include.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.elrivia.remix.populer.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * With no registered map for the name, the current map (with useExistingMap) or a fresh one is
     * registered and loaded from disk, which merges it in. Otherwise the registered map is reused.
     * currentFilename changes last in both cases.
     */
    private void setCurrentFile(String filename, boolean useExistingMap) {
        // The registered map wins over the current one, so a map that an earlier load or save
        // filled under this name is reused rather than replaced.
        AudioCacheMap cacheMap = findCacheMap(filename);
        if (cacheMap == null) {
            if (!useExistingMap)
                currentCacheMap = new AudioCacheMap(cacheMapListener);
            currentCacheMap.statusListener = cacheItemListener;
            putCacheMap(filename, currentCacheMap);
            // Registers the map before loading, so the later LOADED result finds it through
            // findCacheMap.
            loadFile(filename);
        } else {
            cacheMap.deleteListener = cacheMapListener;
            cacheMap.statusListener = cacheItemListener;
            // With useExistingMap, the entries of the current map are merged into the registered
            // map before it takes over, so nothing held only in memory is lost when switching.
            if ((useExistingMap) && (currentCacheMap != null) && (cacheMap != currentCacheMap)) {
                cacheMap.merge(currentCacheMap);
            }
            currentCacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    // True when the cache changed after the last completed save
    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 and a save that started at 900 and then completed leave
        // lastSaveTime at 900, so 1000 > 900 and the cache is still dirty.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate. The notification is
            // ongoing, alerts only once and shows no time.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    private void saveFile(String filename) {
        // Always writes the current map, whatever name is passed, so saving under another name
        // stores the current contents under that name.
        startSaver(filename, currentCacheMap);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for a URI keep a
            // single entry.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles results from the loader for both plain loads and merge-and-delete loads. The
     * MERGE_AND_DELETE extra on each result tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrivia.remix.populer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete loads come from mergeAndDelete. They never set or clear
                    // loadingFilename, so they neither block plain loads nor are blocked by them.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elrivia.remix.populer.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The result is broadcast and marked as a change only when
                        // mergeLoadedCache found a registered map for a file other than the
                        // current one.
                        if (AudioCacheService.this.mergeLoadedCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The name is still in loadingFilename at this point, so if setCurrentFile
                        // falls into its branch for an unregistered name, its loadFile call is
                        // skipped and no second load starts.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        // Cleared only after the map has been swapped in and LOADED has been
                        // broadcast.
                        loadingFilename = "";
                    }
                }
            } else if ("com.elrivia.remix.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elrivia.remix.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrivia.remix.populer.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Records the missing file so that mergeAndDelete does not ask for it again.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.elrivia.remix.populer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrivia.remix.populer.extra.MERGE_AND_DELETE", false);
                // Errors on merge-and-delete loads are dropped without a broadcast, and errors for
                // names other than the load in flight are dropped as well.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each of the three results is honoured only for the name in savingFilename. Each one clears
     * that name and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrivia.remix.populer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the cache clean as of the save's start. Changes stamped after it, also
                    // those made while the save ran, keep it dirty.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elrivia.remix.populer.extra.FILENAME", filename);
                    // Rebroadcast under this service's own SAVED action, with the filename, for
                    // listeners of the cache.
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elrivia.remix.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged here and in the ERROR branch, so the cache
                    // stays dirty and a later saveCurrentCache tries again.
                    sendCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elrivia.remix.populer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from the updater, which records downloads finished for a cache file other
     * than the current one. The URI comes back in the KEY extra and the file path in the PATH
     * extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrivia.remix.populer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.elrivia.remix.populer.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elrivia.remix.populer.extra.AUTOPLAY", false);
                    // The autoplay extras arrive because FileDownloaderReceiver copies every
                    // downloader extra into the updater intent. A PendingIntent that has been
                    // cancelled is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI still listed as pending is counted down. Example: a download
                    // finished for another file, whose URI the current map does not contain, stays
                    // pending until this SAVED arrives and lowers the count by one. If the current
                    // map does contain the URI, FileDownloaderReceiver has already removed and
                    // counted it, so this branch only broadcasts.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        // Clamped at zero, so extra results cannot drive the count negative. At
                        // zero the cache is saved and the foreground notification removed.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.elrivia.remix.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.KEY");
                // Cancelled and failed updates count down only pending URIs and broadcast nothing.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.elrivia.remix.populer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Matches downloader results to this cache by the AUDIO_CACHE_FILENAME stamp that download()
     * sets. A result also applies when the current map contains the URI, even if it was stamped
     * for another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrent = false;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.elrivia.remix.populer.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFilename)) {
                isCurrent = true;
            }
            if ("com.elrivia.remix.populer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.elrivia.remix.populer.extra.TO_PATH");
                    // Setting the status goes through cacheItemListener, which marks the cache
                    // dirty and broadcasts STATUS_CHANGE ahead of the DOWNLOADING broadcast below.
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Records the URI as pending so that its later result is matched by
                    // isPendingDownload.
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.elrivia.remix.populer.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.elrivia.remix.populer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elrivia.remix.populer.extra.TO_PATH");
                        // The item is flagged as cached before its status changes, so listeners
                        // reacting to DOWNLOADED already see it as cached.
                        currentCacheMap.setCached(fromUri, true);
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elrivia.remix.populer.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the removal below, because removing the URI would make
                        // isPendingDownload false.
                        boolean decrement = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.elrivia.remix.populer.extra.TO_PATH");
                        // The updater is started only when the cache filename, the URI and the
                        // target path are all non-empty.
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.elrivia.remix.populer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, then adds the KEY and PATH names that
                                // AudioCacheUpdaterReceiver reads back.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elrivia.remix.populer.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.elrivia.remix.populer.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elrivia.remix.populer.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.elrivia.remix.populer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.elrivia.remix.populer.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elrivia.remix.populer.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.elrivia.remix.populer.extra.TO_PATH");
                    // Shows only the last path segment, cut at the last '/' or, if there is none,
                    // at the last '\'. Example: "/files/audio/a1.mp3" gives "a1.mp3", and a path
                    // with no separator is shown whole.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int i = filename.lastIndexOf('/');
                        if (i < 0) {
                            i = filename.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = filename.substring(i + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download(), so progress replaces the
                    // content of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.elrivia.remix.populer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCacheMap.contains(fromUri))) {
                    // Sets CANCELLED on the item for any matching URI, but lowers the count only
                    // for the current file or for a URI still pending.
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elrivia.remix.populer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrivia.remix.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCacheMap.contains(fromUri))) {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.elrivia.remix.populer.extra.ERROR_MESSAGE");
                    // A message from the downloader is rebroadcast together with the URI; without
                    // one, the generic error with an empty FILE extra is sent.
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The same extras as sendErrorFor.
                        broadcastIntent.putExtra("com.elrivia.remix.populer.extra.ERROR_MESSAGE", errMsg);
                        broadcastIntent.putExtra("com.elrivia.remix.populer.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        sendError();
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final void sendLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrivia.remix.populer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrivia.remix.populer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike sendErrorFor, this carries an empty FILE extra and no message, so receivers cannot
     * tell which item failed.
     */
    final void sendError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrivia.remix.populer.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void loadFile(String filename) {
        // Ignores a null or empty name and the name already loading. loadingFilename is set before
        // the start so that a repeated request in the meantime is dropped.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.elrivia.remix.populer.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // Starting the queued name directly also clears it from the queue, so the saver
            // receiver does not load it again.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * filename must be non-null. Selecting the current file does nothing. With no map yet, the
     * file is taken without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCacheMap == null) {

            } else if (!filename.equals(currentFilename)) {
                // Before switching, the outgoing map is registered and saved under its own name.
                // setCurrentFile then reuses a registered map for the new name or starts with a
                // fresh map and loads the file, without merging. Example: switching from "a" to
                // "b" saves "a" and then makes "b" current.
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, currentCacheMap);
                    saveFile(currentFilename);
                } else {
                    // With no current file yet, the current map is carried over to the new name
                    // and merged into any map already registered for it.
                    setCurrentFile(filename, true);
                    return;
                }
            } else {
                return;
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Returns true only when a registered map exists for a name other than the current file. That
     * map absorbs the current map's entries, becomes current and is registered under the current
     * name. The source file is deleted from the files directory in the background, the name is
     * marked not found and its registry entry is removed, so the merge happens once.
     */
    final boolean mergeLoadedCache(String filename) {
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cacheMap = findCacheMap(filename);
            if (cacheMap != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                cacheMap.deleteListener = cacheMapListener;
                cacheMap.statusListener = cacheItemListener;
                if ((cacheMap != currentCacheMap) && (currentCacheMap != null)) {
                    cacheMap.merge(currentCacheMap);
                }
                currentCacheMap = cacheMap;
                putCacheMap(currentFilename, currentCacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where this step looks for the cache file to delete.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    }).execute(path);
                }
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && AudioCacheService.cachesByName != null) {
                    AudioCacheService.cachesByName.remove(filename);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public final void mergeAndDelete(String filename) {
        // The filename must be non-null. Loading is skipped for a name already marked not found
        // and for the current file.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.elrivia.remix.populer.extra.FILENAME", filename);
                // This flag sends the loader's result to the merge branches of
                // AudioCacheLoaderReceiver instead of the plain-load branches.
                loadIntent.putExtra("com.elrivia.remix.populer.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    public final void setCached(String url, boolean isCached) {
        if (currentCacheMap != null) {
            currentCacheMap.setCached(url, isCached);
        }
    }

    final boolean isPendingDownload(String fromUri) {
        // Safe for a null URI and for a null set, and returns false in both cases.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.elrivia.remix.populer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.elrivia.remix.populer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void sendErrorFor(String fromUri, String errMsg) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.elrivia.remix.populer.extra.ERROR_MESSAGE", errMsg);
        errorIntent.putExtra("com.elrivia.remix.populer.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    public final boolean queueDownload(String fromUri) {
        // Never overwrites a cached copy and never autoplays.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file already exists (after
     * broadcasting ALREADY_IN_CACHE), or when a download was started. It returns false for a null
     * map, a null or empty URI, or unavailable storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        boolean downloadEnabled = false;
        // Built before the checks and reused by startForeground. Clearing the content text keeps a
        // previous file name from showing while the new download starts.
        Notification downloadAlertNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry marked as cached whose file is missing falls through and is downloaded
            // again.
            if (!overwrite && currentCacheMap.isInCache(fromUri)) {
                String toPath = currentCacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.elrivia.remix.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", fromUri);
                    intent.putExtra("com.elrivia.remix.populer.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When storage is unavailable, nothing is started, and false is returned.
            downloadEnabled = StorageUtils.isAvailable();
            if (downloadEnabled) {
                // Raised before the foreground start. Every path in the receivers that lowers it
                // is paired with this raise through pendingDownloads or the current-file stamp.
                activeDownloadCount++;
                startForeground(R.id.audio_download_notification, downloadAlertNotification);
                currentCacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheFolder = new File(currentCacheMap.getCacheFolder());
                cacheFolder.mkdirs();
                // The generated path is stored in the map first and then read back into the
                // intent, so the map and the downloader agree on where the file goes.
                String toPath = currentCacheMap.generateFilePath(fromUri);
                currentCacheMap.setFilePath(fromUri, toPath);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.elrivia.remix.populer.extra.TO_PATH", currentCacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.elrivia.remix.populer.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", autoplay);
                // This stamp lets FileDownloaderReceiver set isCurrent for the result, and route
                // the result to the updater if the current file has changed by then.
                downloadIntent.putExtra("com.elrivia.remix.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.elrivia.remix.populer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides above whether an existing cached copy ends
                // the call early; the downloader itself is always sent false.
                downloadIntent.putExtra("com.elrivia.remix.populer.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.elrivia.remix.populer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Listed as pending only after the service start, so a second call for the same
                // URI returns at the top instead of starting another download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return downloadEnabled;
    }

    public final void cancelDownload(String fromUri) {
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCacheMap.getStatus(fromUri);
            // Only items in QUEUED or DOWNLOADING are cancelled; any other state is left alone.
            // The request carries the current cache filename, in the same way as download().
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.elrivia.remix.populer.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.elrivia.remix.populer.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.elrivia.remix.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCached(final String fromUri) {
        // Returns false for a null map, a null or empty URI, unavailable storage or an item not in
        // the cache. Otherwise it returns true, even when the stored path is empty.
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isAvailable() && currentCacheMap.isInCache(fromUri)) {
            final String toPath = currentCacheMap.getFilePath(fromUri);
            // Kept for the result, which may come after onDestroy has nulled currentCacheMap.
            final AudioCacheMap cacheMap = currentCacheMap;
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // Deletes in the background and reports the outcome later through DELETED or
                    // an ERROR broadcast with a message. Only a successful delete clears the
                    // cached flag.
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                sendDeleted(fromUri, toPath);
                            } else {
                                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                    return true;
                } else {
                    // With no file on disk, the item is reset right away and no broadcast is sent.
                    currentCacheMap.setCached(fromUri, false);
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (currentCacheMap == null) {
            // With no map, an empty item is returned instead of null, so callers need no null
            // check.
            return CacheItem.empty();
        }
        return currentCacheMap.getItem(fromUri);
    }
    public final boolean isLoaded(String fromUri) {
        if (currentCacheMap == null) {
            return false;
        }
        // Checks whether the current map has an entry for the URI; with no map it reports false.
        return currentCacheMap.contains(fromUri);
    }

    public final void setProgress2(String fromUri, int position) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(fromUri, position);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(fromUri, state);
        }
    }

    public final boolean isInCache(String fromUri) {
        if (currentCacheMap == null) {
            return false;
        }
        return currentCacheMap.isInCache(fromUri);
    }
    /**
     * With no map, an empty string stands for no known path.
     */
    public final String getFilePath(String fromUri) {
        if (currentCacheMap == null) {
            return "";
        }
        return currentCacheMap.getFilePath(fromUri);
    }
}
