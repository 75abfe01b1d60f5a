/*
 * Robolectric tests drive AudioCacheService through its binder and start commands, then run by
 * hand the helper services it starts (loader, saver, downloader, updater) and check the local
 * broadcasts, the cache entries and the files on disk. A local HTTP server serves a short fake
 * track, an HTML page and a slow response held open by a latch, so a download can be observed
 * mid-transfer. One receiver collects broadcasts into a list that await consumes. tearDown
 * releases the latch, stops the server, destroys every service controller and clears the static
 * cache maps, so no test sees another's state.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action and extra name these tests build.
     */
    private static final String X = "com.elrivia.remix.populer.";
    /**
     * Body that every server path sends; downloaded files are compared against it byte for byte.
     */
    private static final byte[] TRACK = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only when the main looper is idled; await removes what it takes, so a second await
     * for the same action needs a second broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every service built here, so tearDown can destroy them all; bind drops the one it replaces.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * The currently bound cache service; bind destroys it before building another.
     */
    private ServiceController<AudioCacheService> cacheService;
    /**
     * Holds the /slow.mp3 response open after its first bytes until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Accept header of the latest request, written from a server thread and read by the test after
     * the download is reported.
     */
    private String accept;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Each AudioCache broadcast action is registered under the prefix, plus the loader's
        // FILE_NOT_FOUND; the default category lets broadcasts that carry it match too.
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 has the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than one thread, so a handler blocked on /slow.mp3 cannot hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // /page.mp3 is named like a track but answers as HTML, so the test can show that the
            // content type, not the name, leads to ERROR.
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /slow.mp3 announces 100000 bytes but sends only TRACK before waiting, which keeps
            // the downloader inside the transfer until release is counted down.
            exchange.sendResponseHeaders(200, path.equals("/slow.mp3") ? 100000 : TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can see it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Counting down before stopping lets a handler still blocked on /slow.mp3 return.
        release.countDown();
        server.stop(0);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The maps are static and outlive service instances, so each file name these tests touch
        // is set back to null.
        for (String name : new String[] {"audio_cache.dat", "Audio551905_cache.dat", "other_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Binds a new AudioCacheService as a screen does, after destroying the previous one. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        if (cacheService != null) {
            cacheService.destroy();
            controllers.remove(cacheService);
        }
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(cacheService);
        // onBind returns a LocalBinder whose serviceRef yields the service itself; the generic
        // cast is unchecked.
        return ((LocalBinder<AudioCacheService>) cacheService.get().onBind(new Intent())).serviceRef.get();
    }

    /** Runs the next started service of the given class with its intent. */
    private <T extends Service> T run(Class<T> type) {
        Intent intent;
        // Skips started intents aimed at other classes and fails if the queue runs out before one
        // for the wanted class turns up.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // The intent is delivered with flags 0 and startId 1, as Android would for a first start.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, idling the main looper each round so queued local
        // broadcasts and main-thread callbacks run while background threads work.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the next local broadcast of the action (short name) and takes it. */
    private Intent await(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Stops at the first match and removes only that one, leaving later broadcasts of the
            // same action for the next await.
            for (Iterator<Intent> it = broadcasts.iterator(); it.hasNext() && found[0] == null; ) {
                Intent intent = it.next();
                if (intent.getAction().equals(X + action)) {
                    found[0] = intent;
                    it.remove();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void writeCacheFile(String name, String uri, String path) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            // One JSON entry marked cached and READY with the given path, in the shape the loader
            // reads back as a file path.
            out.write(("{\"" + uri + "\":{\"cached\":true,\"state\":\"READY\",\"fileName\":\"" + path + "\"}}").getBytes());
        }
    }

    /**
     * A cache file on disk is loaded by selectFile and merged with an entry set before any
     * selection; a save after a change writes both, and a fresh service reading the file
     * afterwards sees old and new entries.
     */
    @Test
    public void selectFileLoadsTheCacheAndSaveCacheWritesIt() throws Exception {
        writeCacheFile("audio_cache.dat", "http://h/a.mp3", "/music/a.mp3");
        AudioCacheService service = bind();
        // An entry made before any file is selected is kept in the selected file
        service.setCached("http://h/c.mp3", true);
        service.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals("audio_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals("/music/a.mp3", service.getFilePath("http://h/a.mp3"));
        assertTrue(service.isInCache("http://h/c.mp3"));

        service.setStatus("http://h/b.mp3", CacheItem.CacheState.DOWNLOADED);
        // ONLY_IF_CHANGED is set, so the status change above is what gives the saver something to
        // write.
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
        run(AudioCacheSaver.class);
        await("AudioCache.broadcast.SAVED");

        // Clearing the static map forces the next service to read the file instead of reusing the
        // map in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService next = bind();
        next.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");
        assertTrue(next.isInCache("http://h/a.mp3"));
        assertEquals("/music/a.mp3", next.getFilePath("http://h/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getCacheItem("http://h/b.mp3").state);
    }

    @Test
    public void downloadStoresTheTrackOnceAndRefusesHtml() throws Exception {
        AudioCacheService service = bind();
        String uri = url("/a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        run(FileDownloader.class);
        File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals("audio/*", accept);
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // Local broadcasts do not pass through the application context, so the first broadcast
        // recorded there is the autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        service.queueDownload(uri);
        assertEquals(uri, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        // No downloader is run here; the service only reports the hit and leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = url("/page.mp3");
        service.queueDownload(page);
        run(FileDownloader.class);
        await("AudioCache.broadcast.ERROR");
        assertFalse(service.isInCache(page));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        // A path is still derived for the failed URI, but no file remains there.
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    /**
     * A cancel issued while /slow.mp3 is mid-transfer stops the download and leaves the entry
     * CANCELLED and not cached.
     */
    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        String uri = url("/slow.mp3");
        service.queueDownload(uri);
        FileDownloader downloader = run(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADING");
        service.cancelDownload(uri);
        // The cancel arrives as a started service intent; it goes to the downloader already
        // running, with startId 2, so it reaches the download in progress.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isInCache(uri));
    }

    /**
     * DELETE removes the file, reports its path and clears the cached flag, even when the service
     * is destroyed right after the request.
     */
    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        AudioCacheService service = bind();
        File file = new File(StorageUtils.cacheFolder, "a.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        // The path is set on the map directly so the file sits outside the download folder.
        service.currentCacheMap.setFilePath("http://h/a.mp3", file.getPath());
        service.setCached("http://h/a.mp3", true);
        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", "http://h/a.mp3"), 0, 1);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isInCache("http://h/a.mp3"));

        // A deletion still running when the service is destroyed finishes and reports
        Files.write(file.toPath(), TRACK);
        service.setCached("http://h/a.mp3", true);
        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", "http://h/a.mp3"), 0, 2);
        // Rebinding destroys the service while its deletion may still be running.
        bind();
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
    }

    /**
     * Folding in a legacy file loads it once, merges its entries into the selected map and deletes
     * it; a missing file reports FILE_NOT_FOUND, and neither name is loaded again.
     */
    @Test
    public void mergeAndDeleteFoldsALegacyFileInOnce() throws Exception {
        writeCacheFile("Audio551905_cache.dat", "http://h/old.mp3", "/music/old.mp3");
        AudioCacheService service = bind();
        service.selectFile("audio_cache.dat");
        service.setCached("http://h/new.mp3", true);
        service.mergeAndDelete("Audio551905_cache.dat");
        // One loader was started by selectFile and one by mergeAndDelete; both must run before the
        // merged entries appear.
        run(AudioCacheLoader.class);
        run(AudioCacheLoader.class);
        assertEquals("Audio551905_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(service.isInCache("http://h/old.mp3"));
        assertTrue(service.isInCache("http://h/new.mp3"));
        // The legacy file is deleted off the main thread, so the test waits for it.
        waitUntil(() -> !app.getFileStreamPath("Audio551905_cache.dat").exists());

        // Cleared so the FILE_NOT_FOUND await below cannot match anything left from the merge.
        broadcasts.clear();
        service.mergeAndDelete("Audio551908_cache.dat");
        run(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.mergeAndDelete("Audio551908_cache.dat");
        service.mergeAndDelete("Audio551905_cache.dat");
        // Repeating either merge starts no further loader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A finished download naming another cache file is written by AudioCacheUpdater into that
     * file, not into the service's own map.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = bind();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(X + "FileDownloader.broadcast.DOWNLOADED")
                .putExtra(X + "extra.FROM_URI", "http://h/a.mp3").putExtra(X + "extra.TO_PATH", "/music/a.mp3")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        // Delivers the local broadcast, so the service can start the updater before run looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        run(AudioCacheUpdater.class);
        await("AudioCache.broadcast.DOWNLOADED");
        // Read from disk, which shows that the updater wrote the file itself.
        AudioCacheMap other = AudioCacheMap.load(app, "other_cache.dat");
        assertTrue(other.isInCache("http://h/a.mp3"));
        assertEquals("/music/a.mp3", other.getFilePath("http://h/a.mp3"));
        assertFalse(service.isInCache("http://h/a.mp3"));
    }
}
