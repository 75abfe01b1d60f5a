/*
 * Runs on IntentService's single worker thread, so requests are handled one at a time in arrival
 * order. Listeners tell the outcome apart by the action's suffix and match it to their request
 * through the copied extras.
 */
package com.elrivia.remix.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by FILENAME into a new map and registers it with AudioCacheService,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrivia.remix.populer.extra.FILENAME");
        String result = "LOADED";
        try {
            // A failed load registers nothing, so AudioCacheService keeps whatever it already had
            // under that name.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // Any other failure, such as malformed JSON or an unknown state name, ends as ERROR.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elrivia.remix.populer.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
