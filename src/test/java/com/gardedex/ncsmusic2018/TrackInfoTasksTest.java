/*
 * Tests the background tasks that fetch track info: the live stream's status page, a bundled
 * track's tags and a remote track's tags, along with PlaylistTools.readStatusPage. setUp swaps the
 * AsyncTask executor for a paused one, so run first executes the queued background work and then
 * drains the main looper to deliver the result. Every callback appends to calls: PlaylistData, an
 * int code or the string "error". A single list comparison therefore checks both which callbacks
 * ran and their order. Tag values are registered on the shadow retriever per data source before a
 * task reads them.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mediaserver.MediaServer;

/** The track-info tasks: a live stream's status page, a bundled track's tags, and their failures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds submitted background work until runAll, so each test decides when the lookup runs.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    /** What reached the callbacks, in order. */
    final List<Object> calls = new ArrayList<>();

    /**
     * Records the whole data object, but only the code from onHtmlLoaded, discarding the page
     * text.
     */
    final PlaylistTools.PlaylistListener playlistListener = new PlaylistTools.PlaylistListener() {
        @Override
        public void onDataLoaded(PlaylistData data) {
            calls.add(data);
        }

        @Override
        public void onHtmlLoaded(String html, int code) {
            calls.add(code);
        }
    };

    @Before
    public void setUp() {
        // Without this, tasks would run on the default executor, outside the test's control.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Runs the task's lookup, then its result on the main thread. */
    <P> void run(AsyncTask<P, ?, ?> task, P param) {
        task.execute(param);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFromItsServersStatusPage() throws Exception {
        // The server is stopped in finally, so a failing task still frees the port; the assertions
        // run after it is down.
        HttpServer server = MediaServer.start(MediaServer.PORT, new File("stubs/media"));
        try {
            run(new ShoutcastInfoTask(playlistListener, () -> calls.add("error")), context.getString(R.string.live_stream_url));
        } finally {
            server.stop(0);
        }
        // Exactly one entry means the data callback ran and neither the error runnable nor
        // onHtmlLoaded did.
        assertEquals(1, calls.size());
        PlaylistData data = (PlaylistData) calls.get(0);
        // These numbers and the title must match the status page served from stubs/media.
        assertEquals(1, data.streamStatus);
        assertEquals(2, data.currentListeners);
        assertEquals(3, data.uniqueListeners);
        assertEquals(5, data.peakListeners);
        assertEquals(32, data.maxListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Remote track", data.getSongTitle());
    }

    @Test
    public void pageWithoutStatusGoesToOnHtmlLoadedWithItsCode() {
        PlaylistTools.readStatusPage("<html><body><h1>It works</h1></body></html>", playlistListener);
        PlaylistTools.readStatusPage("<html><body>1,on,3,4,5,6,title</body></html>", playlistListener);
        // The page with no list gives -1 and the list with a non-numeric second field gives -3, in
        // call order.
        assertEquals(List.of(-1, -3), calls);
    }

    @Test
    public void unreachableServerRunsTheErrorRunnable() throws Exception {
        int port;
        // Port 0 picks a free port, and closing the socket leaves it unused, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        run(new ShoutcastInfoTask(playlistListener, () -> calls.add("error")), "http://localhost:" + port + "/stream");
        assertEquals(List.of("error"), calls);
    }

    @Test
    public void taskCancelledAfterItsLookupCallsNothing() {
        ShoutcastInfoTask task = new ShoutcastInfoTask(playlistListener, () -> calls.add("error"));
        task.execute(context.getString(R.string.live_stream_url));
        executor.runAll();
        // Cancelling after the lookup but before the main looper runs makes AsyncTask deliver
        // onCancelled instead of onPostExecute.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);
    }

    @Test
    public void bundledTrackTagsComeFromTheRetriever() throws Exception {
        AssetFileDescriptor tagged = context.getAssets().openFd("Audio372911/track1.wav");
        // The source must use the same descriptor, offset and length the task passes to the
        // retriever, or the registered tags are not found.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        List<TrackInfo> infos = new ArrayList<>();
        run(new AssetTrackInfoTask(infos::add, () -> calls.add("error")), tagged);
        run(new AssetTrackInfoTask(infos::add, () -> calls.add("error")), context.getAssets().openFd("Audio372911/track2.wav"));
        assertEquals(2, infos.size());
        assertEquals("Artist One", infos.get(0).artist);
        // A tag with no registered value is expected as an empty string, not null.
        assertEquals("", infos.get(0).album);
        assertEquals("2018", infos.get(0).year);
        // track2.wav has no tags registered, so its task delivers null rather than calling the
        // error runnable.
        assertNull(infos.get(1));
        assertEquals(List.of(), calls);
    }

    @Test
    public void remoteTrackTheRetrieverCannotReadRunsTheErrorRunnable() {
        String url = context.getString(R.string.remote_track_url);
        // Registers an IllegalArgumentException for the URL with empty headers, so the retriever
        // fails when the task sets that source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()), new IllegalArgumentException());
        run(new RemoteTrackInfoTask(info -> calls.add(info), () -> calls.add("error")), url);
        assertEquals(List.of("error"), calls);
    }
}
