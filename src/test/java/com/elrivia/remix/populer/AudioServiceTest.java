/*
 * Robolectric tests send AudioService play, pause, next, previous and stop intents through one
 * controller and check the states it broadcasts, its current item, position and foreground
 * notification. ShadowMediaPlayer supplies fake media info, so tracks prepare, play and end on the
 * main looper's simulated clock as the tests idle it. Playlists are built with PlaylistExpander;
 * the later tests pass playlists through the screens' PlaylistManager services and check that the
 * service takes up the manager's own playlist object.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.elrivia.remix.populer.";
	/**
	 * Duration every fake track reports; idling just past it makes a track end.
	 */
	private static final int TRACK_MS = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Player broadcasts sit directly under the package prefix, unlike the cache broadcasts.
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// One service per test, destroyed in tearDown.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** A playlist of web tracks named after their titles, each TRACK_MS long. */
	static Playlist playlist(String id, String... titles) {
		// Each title becomes a web URL with TRACK_MS duration and a 10 ms preparation delay in the
		// shadow player; titles double as descriptions.
		String[] files = new String[titles.length], types = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			files[i] = "http://example.com/" + titles[i] + ".mp3";
			types[i] = "FILE";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
		}
		return new Playlist.PlaylistExpander(id, "List").addTracks(files, titles, titles, types).build();
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void send(String action, int index) {
		// An explicit intent to AudioService; TRACK_INDEX is added only for index 0 or more, so -1
		// sends the action alone.
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		// The same controller, so every command reaches the same service instance.
		controller.withIntent(intent).startCommand(0, 1);
		// 20 ms covers the 10 ms preparation delay, so a play command has reached Playing when
		// send returns.
		idle(20);
	}

	/** The states broadcast since the last call. */
	private List<String> states() {
		// States in broadcast order; clearing every broadcast, not only state ones, means extra
		// afterwards sees only newer ones.
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED"))
				states.add(intent.getStringExtra(P + "extra.STATE"));
		}
		broadcasts.clear();
		return states;
	}

	/**
	 * The first matching broadcast's extra, turned into a string, so an int such as SEEK_POSITION
	 * compares as "30000".
	 */
	private String extra(String action, String extra) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "broadcast." + action))
				return String.valueOf(intent.getExtras().get(P + "extra." + extra));
		}
		return null;
	}

	/**
	 * Playing index 1 picks an asset name rather than a URL: it goes Preparing then Playing, is
	 * not streaming, advances with the clock and shows a notification that opens the owner class;
	 * a cached web track then plays from its file.
	 */
	@Test
	public void playsTrackGivenByIndex() throws Exception {
		File file = new File(app.getCacheDir(), "a.mp3");
		assertTrue(file.createNewFile());
		// An asset of the screen's folder, read through its file descriptor
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
		Playlist playlist = new Playlist.PlaylistExpander("Audio551905/list", "List").addTracks(
				new String[] {"http://example.com/a.mp3", "morning.mp3"}, new String[] {"a", "Morning"},
				new String[] {"", ""}, new String[] {"FILE", "FILE"}).build();
		// The class the notification's content intent is expected to open.
		playlist.ownerName = P + "Audio551905";
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);

		assertEquals("Morning", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Morning", service.getCurrentItem().title);
		assertFalse(service.isStreaming());
		assertEquals(TRACK_MS, service.getDuration());
		idle(1000);
		assertTrue(service.getCurrentPosition() >= 1000);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio551905", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// A cached track, from its file
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setCached("http://example.com/a.mp3", true);
		cache.setFilePath("http://example.com/a.mp3", file.getPath());
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		send(service.getPlayAction(), 0);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		assertEquals("a", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}

	/**
	 * Pause then play resumes from the paused position without preparing again; seek broadcasts
	 * its position; next and previous prepare a new track; stop leaves the foreground, and next
	 * from the last track stops playback.
	 */
	@Test
	public void controlsFollowActions() {
		service.setPlaylist(playlist("Test/list", "a", "b"));
		send(service.getPlayAction(), 0);
		idle(5000);
		// Drops the states from the first play so the pause is checked on its own.
		states();
		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), states());
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Playing"), states());
		assertTrue(service.getCurrentPosition() >= 5000);

		service.seekTo(30000);
		// Lets the position broadcast be delivered before it is read.
		idle(1);
		assertEquals("30000", extra("POSITION_CHANGED", "SEEK_POSITION"));
		assertTrue(service.getCurrentPosition() >= 30000);

		send(service.getNextAction(), -1);
		assertEquals("b", service.getCurrentItem().title);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		send(service.getPreviousAction(), -1);
		assertEquals("a", service.getCurrentItem().title);
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
		assertTrue(shadowOf(service).isForegroundStopped());

		send(service.getPlayAction(), 1);
		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
		assertTrue(service.isStopped());
	}

	/**
	 * When a track ends, ONE_TRACK prepares index 1 again, and ALL_TRACKS wraps from the last
	 * track back to the first.
	 */
	@Test
	public void nextTrackFollowsRepeatModeWhenTrackEnds() {
		service.setPlaylist(playlist("Test/list", "a", "b"));
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// After the 20 ms in send, 60020 ms more passes the 60000 ms end and the 10 ms preparation
		// of the repeat.
		idle(TRACK_MS + 20);
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(TRACK_MS + 20);
		assertEquals("a", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	/**
	 * While b plays at index 1, the manager loads a saved playlist with the same id and a track
	 * prepended; the service adopts that playlist and keeps playing b, now at index 2.
	 */
	@Test
	public void takesUpPlaylistThatManagerLoads() throws Exception {
		service.setPlaylist(playlist("Audio551905/list", "a", "b"));
		send(service.getPlayAction(), 1);
		new Playlist.PlaylistLoader(playlist("Audio551905/list", "new", "a", "b")).save(app, "Audio551905_playlist.json");

		Audio551905_PlaylistManager manager = Robolectric.buildService(Audio551905_PlaylistManager.class).create().get();
		// Called directly, so loading finishes on the test thread before the looper is idled.
		manager.onHandleIntent(Audio551905_PlaylistManager.createLoadIntent(app, "Audio551905_playlist.json"));
		idle(1);

		assertSame(Audio551905_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("b", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	/** Has the screen's manager expand its current playlist from the screen's arrays while the service holds that playlist. */
	private Playlist expand(Class<? extends IntentService> manager, Playlist template) {
		// For example, Audio551905_PlaylistManager gives Audio551905.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		service.setPlaylist(template);
		Intent intent = new Intent(P + screen + ".PlaylistManager.action.EXPAND", null, app, manager).putExtra(P + "PlaylistManager.extra.FILENAME", "");
		for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
			intent.putExtra(P + "PlaylistManager.extra." + array[0] + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + array[1], "array", app.getPackageName()));
		// handleIntent runs the work on the test thread, so the new playlist exists before idle(1)
		// delivers it.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		idle(1);
		assertNotSame(template, service.getPlaylist());
		return service.getPlaylist();
	}

	/**
	 * Each manager keeps its playlist under its own static accessor (current, last or loaded);
	 * after expansion the service must hold exactly that object.
	 */
	@Test
	public void takesUpPlaylistsThatManagersExpand() {
		Audio551905_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.template("Audio551905"));
		assertSame(expand(Audio551905_PlaylistManager.class, Audio551905_PlaylistManager.getCurrentPlaylist()), Audio551905_PlaylistManager.getCurrentPlaylist());
		Audio551908_PlaylistManager.setLastPlaylist(PlaylistManagerTest.template("Audio551908"));
		assertSame(expand(Audio551908_PlaylistManager.class, Audio551908_PlaylistManager.getLastPlaylist()), Audio551908_PlaylistManager.getLastPlaylist());
		Audio551913_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.template("Audio551913"));
		assertSame(expand(Audio551913_PlaylistManager.class, Audio551913_PlaylistManager.getCurrentPlaylist()), Audio551913_PlaylistManager.getCurrentPlaylist());
		Audio551927_PlaylistManager.setLoadedPlaylist(PlaylistManagerTest.template("Audio551927"));
		assertSame(expand(Audio551927_PlaylistManager.class, Audio551927_PlaylistManager.getLoadedPlaylist()), Audio551927_PlaylistManager.getLoadedPlaylist());
		Audio552131_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.template("Audio552131"));
		assertSame(expand(Audio552131_PlaylistManager.class, Audio552131_PlaylistManager.getCurrentPlaylist()), Audio552131_PlaylistManager.getCurrentPlaylist());
	}
}
