/*
 * Handles each request on the IntentService worker thread. It reads the AudioItem, an optional
 * asset folder and the type from extras, then opens a source stream. It creates a media store
 * entry flagged for that one type, copies the bytes into it, and points the system default for the
 * type at the new entry. Any IOException or RuntimeException, including one from a missing item,
 * leaves the answer as ERROR. Each intent therefore ends in exactly one broadcast.
 */
package com.elrivia.remix.populer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (a RingtoneManager type): copies it (from the assets,
 * the screens' audio cache or the web) to shared storage, adds it to the media store and sets it,
 * then answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * All three extras and both answer actions share this prefix.
	 */
	private static final String PREFIX = "com.elrivia.remix.populer.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String assetFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no extra the type is ringtone; any type other than alarm or notification is also
		// filed under the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String answer = "ERROR";
		try {
			// For a URI ending in /songs/a.mp3 this gives a.mp3, which is used as the display name
			// and for the MIME guess.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
			// Sources are tried in this order: the bundled asset (under assetFolder when one is
			// given), then the cached copy, then the network.
			InputStream in = item.isAsset() ? getAssets().open(assetFolder != null && assetFolder.length() > 0 ?
					assetFolder + "/" + item.uri : item.uri)
					: cache != null && cache.isInCache(item.uri) ? new FileInputStream(cache.getFilePath(item.uri))
					: new URL(item.uri).openStream();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			// Falls back to audio/mpeg when the file extension gives no known type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			OutputStream out;
			// Before Q, the file is written directly into the public folder and DATA records its
			// path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the shared folder
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folder);
				// The result of mkdirs is ignored; if the folder can't be made, FileOutputStream
				// throws and the answer stays ERROR.
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			// Both streams are closed even when the copy throws; read returns -1 at end of stream,
			// which ends the loop.
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} finally {
				in.close();
				out.close();
			}
			// Runs only after the copy finishes without an exception.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			answer = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + answer).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
