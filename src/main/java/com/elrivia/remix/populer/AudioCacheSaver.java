/*
 * Runs each save on IntentService's worker thread after onStartCommand has put the service in the
 * foreground, so a long write can continue while the app is in the background. Only a map already
 * registered with AudioCacheService is written; nothing is read from disk.
 */
package com.elrivia.remix.populer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that cache file, in the foreground, then broadcasts
 * SAVED, CANCELLED (no such map) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every request, before the intent is queued; the same notification id is reused
        // each time, so repeated requests replace the one notification.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        // Stays CANCELLED when no map is registered under the filename, and no file is touched.
        String result = "CANCELLED";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elrivia.remix.populer.AudioCacheSaver.broadcast." + result)
                .putExtra("com.elrivia.remix.populer.extra.FILENAME", filename));
    }
}
