/*
 * Tests the playlist manager service by handing intents straight to onHandleIntent or
 * onStartCommand and reading back the local broadcasts it sends. setUp registers one receiver for
 * the five result broadcasts, then creates the service with its resources swapped for
 * ArrayResources, so expansion reads track arrays the test supplies. lastBroadcast drains the main
 * looper, where local broadcasts are queued, and reduces the newest one to "NAME extra". The tests
 * cover loading by file age, expanding then saving, and cancelling an expansion that reads from a
 * slow local HTTP server.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Audio551905's manager, through its intents; the other four managers are the same code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts share this prefix, which contains the owner's name, while extras use
	 * the shorter EXTRA prefix without it.
	 */
	private static final String PM = "com.elrivia.remix.populer.Audio551905.PlaylistManager.";
	private static final String EXTRA = "com.elrivia.remix.populer.PlaylistManager.extra.";
	private static final String FILE = "Audio551905_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order by the receiver; JUnit builds a new instance per test, so each test
	 * starts with an empty list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ArrayResources arrays;
	private Audio551905_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(PM + "broadcast." + name);
		// An IntentFilter rejects any intent carrying a category it does not list, so this lets
		// broadcasts that carry CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		arrays = new ArrayResources(app);
		// The anonymous subclass's getResources returns arrays, so resource ids 1 to 4 resolve to
		// whatever arrays.tracks(1, ...) registered; create() runs onCreate with no start intent.
		manager = ServiceController.of(new Audio551905_PlaylistManager() {
			@Override
			public Resources getResources() {
				return arrays;
			}
		}, null).create().get();
	}

	/** The last broadcast's name and its STATUS (or PLAYLIST_ID) extra. */
	private String lastBroadcast() {
		// LocalBroadcastManager delivers through a main-thread handler, so nothing reaches the
		// list until the looper runs; with no broadcast at all, the get below throws.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		// STATUS wins when present; with neither extra the value is null, which is why a save
		// reads "PLAYLIST_SAVED null".
		String extra = intent.hasExtra(EXTRA + "STATUS") ? EXTRA + "STATUS" : EXTRA + "PLAYLIST_ID";
		return intent.getAction().substring(PM.length() + "broadcast.".length()) + " " + intent.getStringExtra(extra);
	}

	private Intent intent(String action) {
		// Every action names the same FILE, so a LOAD reads exactly what an earlier save or
		// expansion wrote.
		return new Intent(PM + "action." + action, null, app, Audio551905_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent expandIntent() {
		// Ids 1 to 4 are the files, titles, descriptions and track-type arrays that the tests
		// register with tracks(1, ...).
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
	}

	/** An empty playlist of the screen's asset folder, as a screen builds it. */
	static Playlist template(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = screen + "/playlist";
		return builder.build();
	}

	@Test
	public void loadsFreshFileOnly() throws Exception {
		// No file exists yet, so LOAD reports NOT_FOUND instead of STALE.
		manager.onHandleIntent(intent("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

		new Playlist.PlaylistLoader(AudioServiceTest.playlist("Audio551905/playlist", "a", "b")).save(app, FILE);
		manager.onHandleIntent(intent("LOAD"));
		assertEquals("PLAYLIST_LOADED Audio551905/playlist", lastBroadcast());
		assertEquals(2, Audio551905_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(PlaylistStatus.FRESH, Audio551905_PlaylistManager.readStatus(app));

		// Backdates the file by 25 hours; setLastModified reports failure with false, hence the
		// assert. A just-saved file loads as FRESH, while this aged one is refused as STALE.
		assertTrue(new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		manager.onHandleIntent(intent("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
		assertEquals(PlaylistStatus.STALE, Audio551905_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandsAndSaves() throws Exception {
		// One entry of type PLAYLIST with an empty title and description, so every shown value
		// must come from the expanded list.
		arrays.tracks(1, new String[] {"remixes.m3u"}, new String[] {""}, new String[] {""}, new String[] {"PLAYLIST"});
		Audio551905_PlaylistManager.setCurrentPlaylist(template("Audio551905"));
		manager.onHandleIntent(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("PLAYLIST_SAVED null", lastBroadcast());
		// EXPANDED is the first broadcast and SAVED the last, which fixes their order.
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio551905_PlaylistManager.readStatus(app));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, FILE);
		assertEquals("Remote Remix", loader.createPlaylist(app).getItem(0).title);
	}

	@Test
	public void cancelStopsRunningExpansion() throws Exception {
		// A long playlist that comes a line every 50 ms
		CountDownLatch requested = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// A length of 0 makes the response chunked, so each line reaches the client as soon as
			// it is flushed.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(("t" + i + ".mp3\n").getBytes("UTF-8"));
					out.flush();
					// Counting down after the first flushed line proves the expansion is already
					// reading before CANCEL is sent.
					requested.countDown();
					// 200 lines at 50 ms each take about 10 s, which leaves the cancel plenty of
					// time to land mid-stream.
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			arrays.tracks(1, new String[] {url}, new String[] {""}, new String[] {""}, new String[] {"PLAYLIST"});
			Audio551905_PlaylistManager.setCurrentPlaylist(template("Audio551905"));
			// onHandleIntent blocks while it reads, so it runs on its own thread; the test relies
			// on onStartCommand acting on CANCEL while that thread is still inside it.
			Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
			worker.start();
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			manager.onStartCommand(intent("CANCEL"), 0, 2);
			// After 10 s the join returns even if the worker is still running, and then the
			// assertions below fail instead of hanging.
			worker.join(10000);
			assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio551905_PlaylistManager.readStatus(app));
		} finally {
			// Stopping at once breaks the connection if the handler is still writing, which it
			// ends in its catch.
			server.stop(0);
		}
	}
}
