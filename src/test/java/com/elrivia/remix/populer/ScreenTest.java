/*
 * Base class of the screen tests; a subclass passes the activity class it drives. startWorld runs
 * before each test and must come before open or launch, because it sets up the server, the proxy
 * properties, the inline AsyncTask executor, media durations and the service bindings. A test then
 * opens a screen and drives it through click, choose and the other helpers, each of which settles
 * afterwards so that posted work and started services have run before anything is checked.
 * stopWorld releases held answers, closes the screen, destroys every service controller and clears
 * the proxy.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs a playlist screen as Android would: the screen is built from its launcher entry, the
 * services it binds or starts run here (bound AudioService and AudioCacheService, started ones
 * when settle() comes to them), background tasks run when started, every track plays for
 * TRACK_MS, and web addresses reach a server on 127.0.0.1 through the JVM's HTTP proxy setting,
 * which answers from web (URL to body) and 404 otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.ManagedDialogs.class)
public abstract class ScreenTest<T extends Activity> {

	/**
	 * Android's own managed dialogs: Robolectric's prepare a dialog only when it is created and
	 * keep none across a restart.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {

		/**
		 * Calls through this reflector reach Activity's own methods, bypassing the ShadowActivity
		 * overrides of the same names.
		 */
		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Runs the framework's managed-dialog path on realActivity, so a shown dialog is kept
			// and prepared again on each show.
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Real.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * Reported as every source's duration, so idle(TRACK_MS) lets a playing track reach its end.
	 */
	protected static final int TRACK_MS = 60000;

	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Requests arrive through the proxy, whose request line carries the absolute URL, so keys are
	 * whole URLs with scheme and host.
	 */
	protected final Map<String, byte[]> web = new ConcurrentHashMap<>();
	/** The URLs the server was asked for. */
	protected final List<String> requests = new CopyOnWriteArrayList<>();
	/** URLs whose answers wait until released counts down. */
	protected final List<String> held = new CopyOnWriteArrayList<>();
	/**
	 * One-shot: counting down frees every held URL at once, and anything added to held afterwards
	 * is no longer delayed.
	 */
	protected final CountDownLatch released = new CountDownLatch(1);
	protected ServiceController<AudioService> audio;
	protected ServiceController<AudioCacheService> cache;
	protected ActivityController<T> screen;
	private final Class<T> screenClass;
	/**
	 * One controller per service class, reused so that repeated starts reach the same instance;
	 * stopWorld destroys them all.
	 */
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private HttpServer server;
	/**
	 * Increments before each start, so the first started command gets id 1.
	 */
	private int startId;

	protected ScreenTest(Class<T> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void startWorld() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String url = exchange.getRequestURI().toString();
			requests.add(url);
			try {
				if (held.contains(url))
					released.await();
			} catch (InterruptedException e) {
				// An interrupted wait ends the exchange without sending any answer.
				return;
			}
			byte[] body = web.get(url);
			// A length of -1 means no body, whereas 0 would start a chunked one.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		// Only plain http connections use these properties; https uses its own https.proxyHost
		// setting, so https URLs never reach this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// AsyncTask work runs inline on the thread that executes it, so its result is ready before
		// execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every data source gets a duration of TRACK_MS and a 10 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
		// Every asset opened by descriptor is the data source "asset"
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioService.class, audio);
		services.put(AudioCacheService.class, cache);
		// Binding to AudioService hands the screen this test's own instance, the same one audio
		// controls.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(null));
		// The cache is matched by an intent with no action, the same shape start() skips as a
		// bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** Ends the screen and the services, whose receivers would otherwise hear the next test. */
	@After
	public void stopWorld() {
		// Released first, so server threads waiting on held URLs finish before the server stops.
		released.countDown();
		if (screen != null)
			screen.close();
		for (ServiceController<?> service : services.values())
			service.destroy();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Builds the screen from its launcher entry, with the given extras, up to resumed. */
	protected T open(Intent extras) {
		// Only activities declared with MAIN and LAUNCHER in the manifest match, so a screen
		// without a launcher entry fails the assert below.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent intent = null;
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(screenClass.getName()))
				intent = new Intent(main).setClassName(app, entry.activityInfo.name);
		}
		assertNotNull(screenClass.getName() + " has no launcher entry", intent);
		if (extras != null)
			intent.putExtras(extras);
		// setup() takes the activity through create, start, post-create and resume, and makes it
		// visible.
		screen = Robolectric.buildActivity(screenClass, intent).setup();
		return screen.get();
	}

	/** open(), then settle(). */
	protected T launch(Intent extras) {
		open(extras);
		settle();
		return screen.get();
	}

	/** Runs the work that is due on the main thread and the services started, until none is left. */
	protected void settle() {
		// Loops because started services can post more main-thread work and start further
		// services; it returns only when no started service is left after idling.
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null)
				return;
			start(next);
		}
	}

	/** Lets time pass on the main thread, settling before and after. */
	protected void idle(int millis) {
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Settles until the condition holds, for work that other threads do; fails after 5 s. */
	protected void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Settles before each check and after each 10 ms sleep; the 5 s limit counts from the
		// first call.
		for (settle(); !condition.call(); settle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			// Needs an explicit component; an intent without one throws here.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Robolectric lists binds among the started services; the cache is bound with no action
			if (type == AudioCacheService.class && intent.getAction() == null)
				return;
			if (IntentService.class.isAssignableFrom(type)) {
				// Each intent gets a fresh IntentService that handles it synchronously and is
				// destroyed straight after.
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				ServiceController<?> service = services.get(type);
				if (service == null)
					services.put(type, service = Robolectric.buildService((Class<Service>) type).create());
				service.withIntent(intent).startCommand(0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected RecyclerView list() {
		return (RecyclerView) screen.get().findViewById(R.id.recycler);
	}

	/** The titles the list's rows show, one a track. */
	protected List<String> rows() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++)
			titles.add(text(row(i), R.id.row_title));
		return titles;
	}

	/** The row of a track, laid out anew (scrolled to when needed), as the next frame would. */
	protected View row(int index) {
		RecyclerView list = list();
		// The scroll only takes effect at the next layout, so measure and layout are forced here
		// at the list's current size; without them findViewHolderForAdapterPosition could return
		// null.
		list.scrollToPosition(index);
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected String text(int id) {
		return text(screen.get().getWindow().getDecorView(), id);
	}

	protected void click(int id) {
		screen.get().findViewById(id).performClick();
		settle();
	}

	/** An item of the toolbar's menu, or of one of its sub-menus. */
	protected MenuItem menuItem(int id) {
		return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Picks an item of the toolbar's menu, or of one of its sub-menus. */
	protected void choose(int id) {
		((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		settle();
	}

	/** Long-presses a row: the entries of the context menu it opens. */
	private ListView openContextMenu(int row) {
		row(row).performLongClick();
		// The context menu is shown as a framework AlertDialog, not the support one, and its list
		// items are MenuItems.
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView entries) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	/** The titles of a row's context menu, which is closed again. */
	protected List<String> contextMenu(int row) {
		List<String> titles = titles(openContextMenu(row));
		// Cancelling closes the menu without picking any entry.
		ShadowDialog.getLatestDialog().cancel();
		settle();
		return titles;
	}

	/** Long-presses a row and picks the context menu entry with the given title. */
	protected void choose(int row, int titleRes) {
		ListView entries = openContextMenu(row);
		// Matches the shown title against the string resource; the first entry with that title is
		// used.
		int position = titles(entries).indexOf(app.getString(titleRes));
		assertTrue(app.getString(titleRes) + " is no entry", position >= 0);
		// The view is passed as null, and the position doubles as the row id.
		entries.performItemClick(null, position, position);
		settle();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The resource an image button's icon was made from. */
	protected int icon(int id) {
		return shadowOf(((ImageButton) screen.get().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Gives a source the tags MediaMetadataRetriever reads for it. */
	protected static void tag(String source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** The open track info dialog's shown texts, joined by "|"; then OK closes it. */
	protected String trackInfo() {
		AlertDialog dialog = (AlertDialog) dialog();
		StringBuilder texts = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			View text = dialog.findViewById(id);
			// A hidden field adds an empty part, so the result always has six parts and five "|"
			// separators, e.g. "Intro|||||" for a title alone.
			texts.append(id == R.id.title_text ? "" : "|").append(text.getVisibility() == View.VISIBLE ? ((TextView) text).getText() : "");
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		return texts.toString();
	}

	/** The text the screen last sent to share, as plain text. */
	protected String shared() {
		// getNextStartedActivity takes the intent off the queue, so each call checks the next
		// share, and one with nothing sent throws here.
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The size of the sound a setting names. */
	protected long sound(String setting) throws Exception {
		Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			long size = 0;
			// Counts the stream's bytes one read at a time until it returns -1.
			while (in.read() >= 0)
				size++;
			return size;
		}
	}

	/** The size of the sound a setting names, which the media store holds in a shared folder. */
	protected long sound(String folder, String setting) throws Exception {
		Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
		// Reads the item's RELATIVE_PATH column and checks that the sound sits in the expected
		// folder before measuring it.
		try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(folder, row.getString(0));
		}
		return sound(setting);
	}

	/** Stops the screen, renames a track in the saved file and ages it, then restarts the screen. */
	protected void restart(File saved, String title, String newTitle, long age) throws Exception {
		// Pauses and stops without destroying, then settles so that stop-time work, such as a
		// save, is done before the file is edited.
		screen.pause().stop();
		settle();
		String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		// Replaces every quoted occurrence of the title, so the old title must appear only where
		// the track's title does.
		Files.write(saved.toPath(), json.replace("\"" + title + "\"", "\"" + newTitle + "\"").getBytes("UTF-8"));
		saved.setLastModified(System.currentTimeMillis() - age);
		// restart() runs onRestart and onStart on the same instance, which then reads the edited,
		// aged file when it resumes.
		screen.restart().resume();
		settle();
	}
}
