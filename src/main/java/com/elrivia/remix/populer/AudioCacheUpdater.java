/*
 * Handles one request at a time on IntentService's worker thread, after going foreground with the
 * saver's notification. For KEY it records three facts, that it is cached, its path and the
 * DOWNLOADED state, then saves the whole map. A registered map's statusListener sees the status
 * change.
 */
package com.elrivia.remix.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download (KEY = source URI, PATH = local file) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, in the foreground. Broadcasts SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrivia.remix.populer.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is updated in place; otherwise the file is read, or begun.
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first download creates the file;
                    // any other load failure ends as ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setCached(key, true);
            cacheMap.setFilePath(key, intent.getStringExtra("com.elrivia.remix.populer.extra.PATH"));
            // The status is set last, so a status listener already sees the cached flag and path
            // in place.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Saving writes every entry of the map, not only this key.
            cacheMap.save(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elrivia.remix.populer.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
