/*
 * Tests of the audio cache service: downloads that store a track and fire its autoplay intent, a
 * cached track played at once, deletion, the cache file kept across a restart and merged into
 * another, a download begun before the file is chosen, refused responses, no network, and
 * cancellation. Each test calls the service's methods or onStartCommand directly and then runs
 * settle. Broadcast actions are recorded in the order they arrive, and worker services are routed
 * to Robolectric controllers, while any other started service is recorded as played. Services
 * created here are destroyed in tearDown.
 */
package com.gardedex.ncsmusic2018;

import static com.gardedex.ncsmusic2018.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives AudioCacheService through its own intents and methods. Robolectric runs no started
 * service by itself, so settle() plays the system: it runs the cache workers the service starts,
 * the AsyncTasks (queued here instead of a thread pool) and the main looper, until all is quiet.
 * Tracks come from an HTTP server on the loopback address and an ephemeral port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * start matches an intent to one of these by class name; any other started service is counted
     * as played.
     */
    private static final List<Class<? extends Service>> WORKERS =
            List.of(FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks handed to the overridden executor wait here until settle runs them in order.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * Tests compare whole lists, so both the order and the number of broadcasts matter.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /** Started services that are not cache workers, such as the autoplay intent's player. */
    private final List<Intent> played = new ArrayList<>();
    /**
     * One controller per worker class, built on first start and reused, so later starts reach the
     * same instance; createService clears it.
     */
    private final Map<Class<?>, ServiceController<?>> workers = new HashMap<>();
    /** Cache services of this test; destroyed at its end, as their receivers are process-wide. */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Raised for every start command, so each one gets its own id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks are queued instead of run, so nothing happens until settle.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Port 0 asks for an ephemeral port; base is built from the address actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body "audio of <path>" lets assertFile check a cached file against its URI. An
            // .html path gets an HTML content type and a /missing path gets 404, the two responses
            // the service must refuse.
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED,
                BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_SAVED}) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category lets such broadcasts match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Each cache service still listed is destroyed; tests that destroy one themselves remove
        // it from the list first.
        services.forEach(ServiceController::destroy);
    }

    /** Runs queued tasks, the main looper and the started cache workers until none has work. */
    private void settle() {
        // Each pass idles the main looper, runs all queued tasks and starts every pending service.
        // The loop repeats only if a task ran or a service started, because either can queue more
        // work; a pass with neither ends it.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = !tasks.isEmpty();
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(intent);
            }
        }
    }

    private void start(Intent intent) {
        for (Class<? extends Service> worker : WORKERS) {
            if (worker.getName().equals(intent.getComponent().getClassName())) {
                // withIntent sets the intent the worker sees, and startCommand delivers it with
                // flags 0 and a fresh start id.
                workers.computeIfAbsent(worker, c -> Robolectric.buildService(worker).create())
                        .withIntent(intent).startCommand(0, ++startId);
                return;
            }
        }
        played.add(intent);
    }

    private ServiceController<AudioCacheService> createService() {
        // A new service starts with fresh worker controllers, so workers from a destroyed service
        // are not reused.
        workers.clear();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    /**
     * The autoplay target names the player by class; when fired it comes back through
     * getNextStartedService and lands in played.
     */
    private PendingIntent player() {
        return PendingIntent.getService(app, 0, new Intent().setClassName(app, "com.gardedex.ncsmusic2018.AudioService"),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The request goes straight to onStartCommand, and settle then runs everything it set off.
     */
    private void request(AudioCacheService service, String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(action).putExtra(EXTRA_FROM_URI, uri);
        if (autoplay != null) {
            intent.putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
        }
        service.onStartCommand(intent, 0, ++startId);
        settle();
    }

    private void assertFile(String path, String uri) throws Exception {
        // Stripping base leaves the path the server echoed, e.g. "/tracks/song.mp3" must give
        // "audio of /tracks/song.mp3".
        assertEquals("audio of " + uri.substring(base.length()), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadStoresTrackThenPlaysIt() throws Exception {
        AudioCacheService service = createService().get();
        String uri = base + "/tracks/song.mp3";
        request(service, ACTION_DOWNLOAD, uri, player());

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertFile(service.getCachePath(uri), uri);
        // Exactly two broadcasts in this order; the autoplay intent reached the player and the
        // service has left the foreground.
        assertEquals(List.of(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED), broadcasts);
        assertEquals("com.gardedex.ncsmusic2018.AudioService", played.get(0).getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedTrackPlaysAtOnceAndHoldsNoForeground() {
        AudioCacheService service = createService().get();
        String uri = base + "/tracks/again.mp3";
        request(service, ACTION_DOWNLOAD, uri, null);
        played.clear();

        // For a cached URI startDownload returns true and plays at once: one played intent, and no
        // worker of another class than the first download's.
        assertTrue(service.startDownload(uri, false, true, player()));
        settle();
        assertEquals(1, played.size());
        assertEquals(1, workers.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedTrack() {
        AudioCacheService service = createService().get();
        String uri = base + "/tracks/gone.mp3";
        request(service, ACTION_DOWNLOAD, uri, null);
        String path = service.getCachePath(uri);
        assertTrue(new File(path).exists());

        request(service, ACTION_DELETE, uri, null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting removes the file and the cached state but keeps the URI tracked.
        assertTrue(service.isTracked(uri));
        assertEquals(BROADCAST_DELETED, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void cacheFileSurvivesRestartAndMerge() throws Exception {
        ServiceController<AudioCacheService> first = createService();
        // Setting the file and settling before the download lets the save that follows write
        // first.dat.
        first.get().setCurrentFile("first.dat");
        settle();
        String uri = base + "/tracks/kept.mp3";
        request(first.get(), ACTION_DOWNLOAD, uri, null);
        assertTrue(broadcasts.contains(BROADCAST_SAVED));
        assertTrue(app.getFileStreamPath("first.dat").exists());

        // Taken off the list so tearDown does not destroy it again.
        services.remove(first);
        first.destroy();
        // A new process: the registry is empty, the files stay. The first file is merged into the
        // second one and deleted; the second is saved when the service ends.
        AudioCacheService.putCache("first.dat", null);
        ServiceController<AudioCacheService> second = createService();
        second.get().setCurrentFile("second.dat");
        // The merge brings the first file's entries into second.dat, which makes the URI cached
        // here, and deletes first.dat.
        second.get().startMergeAndDelete("first.dat");
        settle();
        assertTrue(second.get().isCached(uri));
        assertFalse(app.getFileStreamPath("first.dat").exists());
        services.remove(second);
        // The settle after destroy runs the save of second.dat that ending the service starts.
        second.destroy();
        settle();

        AudioCacheService.putCache("second.dat", null);
        AudioCacheService third = createService().get();
        broadcasts.clear();
        third.setCurrentFile("second.dat");
        settle();
        // Loading second.dat gives a single LOADED broadcast, and the cached file still holds the
        // downloaded bytes.
        assertEquals(List.of(BROADCAST_LOADED), broadcasts);
        assertTrue(third.isCached(uri));
        assertFile(third.getCachePath(uri), uri);
    }

    @Test
    public void downloadStartedBeforeTheFileIsChosenIsKept() {
        AudioCacheService service = createService().get();
        String uri = base + "/tracks/early.mp3";
        // download returns true before any cache file is chosen, and the track is cached once the
        // file is set and work settles.
        assertTrue(service.download(uri));
        service.setCurrentFile("early.dat");
        settle();
        assertTrue(service.isCached(uri));
    }

    @Test
    public void refusedResponsesEndInError() {
        AudioCacheService service = createService().get();
        for (String uri : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            broadcasts.clear();
            request(service, ACTION_DOWNLOAD, uri, player());
            // Both a text/html response and a 404 give DOWNLOADING then ERROR, leave the item in
            // ERROR and the folder empty, and the autoplay intent never fires.
            assertEquals(List.of(BROADCAST_DOWNLOADING, BROADCAST_ERROR), broadcasts);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            assertEquals(0, new File(service.cache.getFolder()).list().length);
        }
        assertTrue(played.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noNetworkStartsNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the service must refuse before starting any work.
        shadowOf(manager).setActiveNetworkInfo(null);
        AudioCacheService service = createService().get();
        String uri = base + "/tracks/offline.mp3";

        // download returns false, the intent path broadcasts ERROR, and no worker, tracked entry
        // or foreground notification is left.
        assertFalse(service.download(uri));
        request(service, ACTION_DOWNLOAD, uri, null);
        assertTrue(broadcasts.contains(BROADCAST_ERROR));
        assertTrue(workers.isEmpty());
        assertFalse(service.isTracked(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        AudioCacheService service = createService().get();
        String uri = base + "/tracks/cancelled.mp3";
        service.download(uri);
        // Cancelling before settle means the worker's start is still pending when the cancel
        // lands, so no DOWNLOADED broadcast follows and no file remains.
        service.cancelDownload(uri);
        settle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.cache.getFolder()).list().length > 0);
        assertFalse(broadcasts.contains(BROADCAST_DOWNLOADED));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
