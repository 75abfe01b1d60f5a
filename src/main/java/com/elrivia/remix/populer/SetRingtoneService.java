package com.elrivia.remix.populer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (a RingtoneManager type): copies it (from the assets
 * or the web) to shared storage, adds it to the media store and sets it, then answers with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.elrivia.remix.populer.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String answer = "ERROR";
		try {
			String name = Uri.parse(item.uri).getLastPathSegment();
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ?
					Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ?
					Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			File file = new File(dir, name != null ? name : "track.mp3");
			dir.mkdirs();
			InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ?
					folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} finally {
				in.close();
				out.close();
			}
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			answer = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + answer).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
