/*
 * Plays a Playlist one track at a time through a single MediaPlayer and keeps its own state, the
 * playlist's playerState and a foreground notification in step. Start commands carry the actions.
 * play picks the track, playTrack replaces the player and prepares it asynchronously, and the
 * prepared, completion and error callbacks then start it, advance the playlist or stop the
 * service. A PLAY for a playlist the service doesn't hold only records the wanted track and fires
 * the load intent; onPlaylistLoaded later passes the loaded list to takeUp on the main thread.
 * Every change goes out as a local broadcast named PREFIX + "broadcast." + name.
 */
package com.elrivia.remix.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen sets on it, one track at a time, with a MediaPlayer. Screens
 * bind it (action START) and start it with its actions; it tells them what happens through local
 * broadcasts, and shows a notification that opens the playing screen while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from playTrack until onPrepared; hasTrack counts only Playing and Paused, so
	 * position and duration read -1 while a track prepares.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.elrivia.remix.populer.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	/**
	 * Extras a PLAY intent may carry; PLAYER_TYPE may come with any action and is echoed in every
	 * STATE_CHANGED broadcast.
	 */
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL = "audio_playback";
	/**
	 * One id, so each startForeground replaces the shown notification rather than adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	/** The cache file that every screen selects in AudioCacheService. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Lets managers call the static hooks from a worker thread while takeUp still runs on the
	 * thread that owns the player and fields.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The running service, for the managers' hooks. */
	private static AudioService instance;

	/** Where the next prepared track starts, in ms; used once. */
	public int seekOnPrepare;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Set by setDataSource: true only when the item fell back to its web address.
	 */
	private boolean streaming;
	/**
	 * The last PLAYER_TYPE received; commands without the extra keep it.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	/** A track asked for with a playlist this service didn't hold: played once the manager loads it, if autoStart still holds. */
	private boolean autoStart;
	/**
	 * The track a PLAY waits for while its playlist loads; pendingPlaylistId is cleared when the
	 * playlist arrives or the load intent turns out cancelled.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	/** The playlist manager prefix that came with a playlist id, telling its screen. */
	private String managerPrefix;
	/**
	 * The playlist id that managerPrefix came with; notification uses the prefix only while the
	 * held playlist has this id.
	 */
	private String managerPlaylistId;

	/** Takes up a playlist that a manager loaded on its worker thread (see takeUp). */
	static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// instance is null once the service is destroyed, so a playlist that arrives late
				// is dropped.
				if (instance != null)
					instance.takeUp(loaded);
			}
		});
	}

	/**
	 * An expanded playlist is taken up exactly like a loaded one.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onDestroy clears this only if no newer instance has replaced it.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// true also removes the notification.
		stopForeground(true);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder for each bind, holding this service only weakly.
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Defaults to the previous value, so an action sent without the extra keeps the type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action))
				play(intent);
			else if (ACTION_PAUSE.equals(action))
				pause();
			else if (ACTION_STOP.equals(action))
				stop();
			else if (ACTION_NEXT.equals(action) && playlist != null) {
				// When no next track exists (end of the list without ALL_TRACKS), a manual next
				// stops the service rather than replaying the current track.
				if (playlist.advance(Playlist.AdvanceReason.MANUAL))
					playTrack(playlist.getCurrentIndex());
				else
					stop();
			} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
				// On an empty playlist the index stays -1, so playTrack finds no item and only
				// sets Stopped.
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		}
		// The system doesn't recreate a killed service just to deliver a null intent.
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** A track is prepared, playing or paused. */
	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** The track plays from its web address, not from an asset or the cache. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	/** The loaded track, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** In ms; -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 without a prepared track. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** The track's title, else its address; empty without a track. */
	public String getNowPlayingText() {
		if (currentItem == null)
			return "";
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public void seekTo(int millis) {
		if (hasTrack()) {
			player.seekTo(millis);
			send(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Plays TRACK_INDEX (the current track when absent), resuming it when it is the paused one. A
	 * PLAYLIST_ID other than the held playlist's sends PLAYLIST_LOAD_INTENT to its manager, and
	 * the track plays when the manager has loaded it.
	 */
	private void play(Intent intent) {
		// -1 stands for no index given.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// The manager prefix is remembered even when the playlist is already held, for the
		// notification.
		if (id != null && intent.hasExtra(EXTRA_PLAYLIST_MANAGER_PREFIX)) {
			managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			managerPlaylistId = id;
		}
		// Nothing plays now for a different or missing playlist; without a load intent the request
		// is dropped.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = id;
				pendingIndex = index;
				pendingTitle = intent.getStringExtra(EXTRA_TITLE);
				// takeUp plays the track only if this still holds when the playlist arrives;
				// setAutoStart(false) in the meantime cancels the playback.
				autoStart = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled intent will never deliver the playlist, so nothing stays
					// pending.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null)
			return;
		// With no index and no current track, playback starts at 0: a fresh playlist at index -1
		// plays item 0.
		if (index == -1)
			index = Math.max(playlist.getCurrentIndex(), 0);
		// Resumes only when the paused item is the one asked for; another index, or a Stopped or
		// Preparing state, starts over with a new player.
		if (state == PlayerState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlayerState.Playing);
			// Needed again because pause left foreground while keeping the notification.
			startForeground(NOTIFICATION_ID, notification());
		} else {
			playTrack(index);
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
			// false keeps the notification showing while paused, though the service is no longer
			// in the foreground.
			stopForeground(false);
		}
	}

	private void stop() {
		// The playlist and its index are kept, so a later PLAY without an index restarts the same
		// track while the service lives.
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
		stopForeground(true);
		// While a screen is still bound, stopSelf doesn't destroy the service.
		stopSelf();
	}

	/**
	 * A playlist that is the held one (the same id) replaces it, keeping the current track (at
	 * its index if it is still there, else found again by item or address) and the modes. The
	 * playlist that a PLAY waits for is taken up and its track played.
	 */
	private void takeUp(Playlist fresh) {
		// The held object itself brings nothing new.
		if (fresh == null || fresh == playlist)
			return;
		// The awaited playlist replaces whatever was held, whatever that one's id.
		if (fresh.id != null && fresh.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = fresh;
			int index = pendingIndex;
			AudioItem item = fresh.getItem(index);
			// When the index no longer points at the track, it is looked up by its title.
			if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
				// The first track with that title wins; with pendingIndex 4 and title "B" now at
				// 2, index 2 plays. If no title matches, the old index stays and isValidIndex
				// decides.
				for (int i = 0; i < fresh.size(); i++) {
					if (pendingTitle.equals(fresh.getItem(i).title)) {
						index = i;
						break;
					}
				}
			}
			// A track that can't be found plays nothing, but the new playlist is still held.
			if (autoStart && fresh.isValidIndex(index))
				playTrack(index);
			return;
		}
		// Any other playlist is ignored, so loads for screens that aren't playing change nothing
		// here.
		if (playlist == null || !playlist.isSameAs(fresh))
			return;
		int index = playlist.getCurrentIndex();
		// Found by item first, then by address; if both fail the index is -1.
		if (currentItem != null && !AudioItem.areSame(fresh.getItem(index), currentItem)) {
			index = fresh.indexOf(currentItem);
			if (index == -1)
				index = fresh.indexOfUri(currentItem.uri);
		}
		// An index of -1 leaves the fresh list with no current track.
		fresh.setCurrentIndex(index);
		fresh.repeatMode = playlist.repeatMode;
		fresh.shuffleMode = playlist.shuffleMode;
		// A new shuffled order is made with the current track first.
		if (fresh.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			fresh.shuffle();
		// The fresh list gets the state that setState keeps mirrored into the held playlist.
		fresh.playerState = state;
		playlist = fresh;
	}

	private void playTrack(int index) {
		// Every track gets a new MediaPlayer; the old one is released first so two never play at
		// once.
		releasePlayer();
		// An out-of-range index leaves -1 here, getItem returns null and the state goes to
		// Stopped.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		if (currentItem == null) {
			setState(PlayerState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The player holds a partial wake lock while it plays, so playback goes on with the screen
		// off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing and the track broadcasts go out before the source is opened, so a failure
		// below still follows them.
		setState(PlayerState.Preparing);
		send(broadcast("TRACK_CHANGED"));
		send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			setDataSource(currentItem);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Open failures and illegal-state errors take the same path as playback errors: stop,
			// then an ERROR broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** An asset from the playlist's folder; a cached track from its file; any other from its address. */
	private void setDataSource(AudioItem item) throws IOException {
		// Reset first, because only the web-address branch sets it.
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			// Folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no folder, the uri
			// is the asset path.
			AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			try {
				// Offset and length select the track, because the descriptor may cover a larger
				// file.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				// Closing is allowed here because setDataSource has already returned.
				fd.close();
			}
		} else {
			AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
			// An empty path means not cached.
			String path = cache != null && cache.isInCache(item.uri) ? cache.getFilePath(item.uri) : "";
			// A cache entry whose file is gone falls back to streaming.
			if (path.length() > 0 && new File(path).exists()) {
				player.setDataSource(path);
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Applies once, to whichever track prepares next, then is cleared.
		if (seekOnPrepare > 0) {
			mp.seekTo(seekOnPrepare);
			seekOnPrepare = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
		// The service enters the foreground only once playing, with a notification built for the
		// new track.
		startForeground(NOTIFICATION_ID, notification());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Under ONE_TRACK advance keeps the index, so the same track is prepared again from a new
		// player.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Read before stop, because stop clears currentItem and the text would come out empty.
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		stop();
		send(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		// Returning true marks the error handled, so the player doesn't also call onCompletion.
		return true;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		// Mirrored into the playlist, so takeUp and screens reading the playlist see the same
		// state.
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		send(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private static Intent broadcast(String name) {
		// Receivers match these by action; every one carries the default category.
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Opens the screen of the playing playlist: its owner, else the screen of the manager whose
	 * prefix came with it ("….Audio551905.PlaylistManager." for Audio551905), else the screen that
	 * the id's "folder/" names.
	 */
	private Notification notification() {
		// Channels exist only from Android O on; creating an existing channel again changes
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		String screen = playlist.ownerName;
		if (screen == null && managerPrefix != null && playlist.id != null && playlist.id.equals(managerPlaylistId))
			screen = managerPrefix.replace(".PlaylistManager.", "");
		if (screen == null && playlist.folder != null)
			screen = getPackageName() + "." + playlist.folder;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (screen != null) {
			// fromNotification tells the opened screen where it was started from.
			Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true);
			// Request code 0 with UPDATE_CURRENT: every notification reuses one PendingIntent and
			// refreshes its extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
