/*
 * Runs the same checks against four playlist manager IntentServices, each described by a Manager
 * record: its class, screen prefix, accessors for its current playlist and status, and four array
 * resource ids. setUp starts a local HTTP media server over stubs/media and registers one receiver
 * for five broadcasts of every manager; tearDown stops the server. handle() builds a service,
 * invokes onHandleIntent reflectively on the test thread, and idles the looper so broadcasts
 * arrive. The tests expand, save and reload a template playlist; check missing, stale, corrupt and
 * unreachable cases; and check cancellation. Each loop sets the current playlist before acting.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import mediaserver.MediaServer;

/** The four playlist managers, each driven by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys share one prefix for all managers, while actions carry the screen name.
     */
    static final String EXTRA = "com.gardedex.ncsmusic2018.PlaylistManager.extra.";

    /** One manager with its own statics. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        /**
         * setCurrent and getCurrent are method references to the manager's setCurrentPlaylist and
         * getCurrentPlaylist, letting one loop drive all four classes.
         */
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;
        /**
         * Reads the manager's status through a ContextWrapper; the first manager exposes this as
         * readStatus, the others as getStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Order matters: files, titles, descriptions, types, matching the keys in expandIntent.
         */
        final int[] arrays;

        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> setCurrent,
                Supplier<Playlist> getCurrent, Function<ContextWrapper, PlaylistStatus> status, int... arrays) {
            this.type = type;
            this.screen = screen;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
            this.status = status;
            this.arrays = arrays;
        }

        String action(String name) {
            // E.g. screen "Audio372902" and name "action.LOAD" give
            // "com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.action.LOAD".
            return "com.gardedex.ncsmusic2018." + screen + ".PlaylistManager." + name;
        }
    }

    static final Manager[] MANAGERS = {
            new Manager(Audio372902_PlaylistManager.class, "Audio372902", Audio372902_PlaylistManager::setCurrentPlaylist,
                    Audio372902_PlaylistManager::getCurrentPlaylist, Audio372902_PlaylistManager::readStatus,
                    R.array.Audio372902_track_files, R.array.Audio372902_track_titles,
                    R.array.Audio372902_track_descriptions, R.array.Audio372902_track_types),
            new Manager(Audio372906_PlaylistManager.class, "Audio372906", Audio372906_PlaylistManager::setCurrentPlaylist,
                    Audio372906_PlaylistManager::getCurrentPlaylist, Audio372906_PlaylistManager::getStatus,
                    R.array.Audio372906_track_files, R.array.Audio372906_track_titles,
                    R.array.Audio372906_track_descriptions, R.array.Audio372906_track_types),
            new Manager(Audio372909_PlaylistManager.class, "Audio372909", Audio372909_PlaylistManager::setCurrentPlaylist,
                    Audio372909_PlaylistManager::getCurrentPlaylist, Audio372909_PlaylistManager::getStatus,
                    R.array.Audio372909_track_files, R.array.Audio372909_track_titles,
                    R.array.Audio372909_track_descriptions, R.array.Audio372909_track_types),
            new Manager(Audio372911_PlaylistManager.class, "Audio372911", Audio372911_PlaylistManager::setCurrentPlaylist,
                    Audio372911_PlaylistManager::getCurrentPlaylist, Audio372911_PlaylistManager::getStatus,
                    R.array.Audio372911_track_files, R.array.Audio372911_track_titles,
                    R.array.Audio372911_track_descriptions, R.array.Audio372911_track_types),
    };

    /**
     * Reassigned when a test stops and restarts the server, so tearDown stops whichever instance
     * is current.
     */
    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start(MediaServer.PORT, new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        // Needed so broadcasts carrying the default category match; a filter must hold every
        // category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers all five broadcasts of all four managers, twenty actions, so
        // broadcasts from every manager land in one list.
        for (Manager manager : MANAGERS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.action("broadcast." + name));
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private IntentService handle(Manager manager, Intent intent) throws Exception {
        // setupService runs onCreate; the work then runs synchronously on the test thread through
        // reflection.
        IntentService service = Robolectric.setupService(manager.type);
        manager.type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        // Local broadcasts arrive through the main handler, so the looper is idled before callers
        // read them.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent expandIntent(Manager manager, String file) {
        Intent intent = new Intent(manager.action("action.EXPAND"));
        String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < keys.length; i++) {
            // keys[i] takes manager.arrays[i], so the array order must match the key order.
            intent.putExtra(EXTRA + keys[i], manager.arrays[i]);
        }
        // SAVE_AFTER_EXPANDING makes a successful expand also save the file and broadcast
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return intent.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(Manager manager, String file, long maxAge) {
        return new Intent(manager.action("action.LOAD")).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent last() {
        // Throws if no broadcast has arrived.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist template(Manager manager) {
        // An unexpanded playlist with id "<screen>/playlist", built fresh on each call so no
        // manager shares an instance.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager.screen + "/playlist", "Tracks");
        return expander.build();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            String file = manager.screen + "_playlist.json";
            // The expand request works on the current playlist, so it is set first.
            manager.setCurrent.accept(template(manager));
            handle(manager, expandIntent(manager, file));

            Playlist expanded = manager.getCurrent.get();
            // two assets, the remote track, the stream, and the feed's two episodes in place of the feed
            assertEquals(6, expanded.size());
            // Index 5 is the last row, the feed's second episode served by the local media server.
            assertEquals("Episode 2", expanded.getItem(5).title);
            assertEquals("http://localhost:8765/episode2.wav", expanded.getUrl(5));
            assertEquals(manager.screen, expanded.folder);
            // PLAYLIST_EXPANDED must come second to last and PLAYLIST_SAVED last.
            assertEquals(manager.action("broadcast.PLAYLIST_EXPANDED"), broadcasts.get(broadcasts.size() - 2).getAction());
            assertEquals(manager.action("broadcast.PLAYLIST_SAVED"), last().getAction());
            ContextWrapper wrapper = new ContextWrapper(context);
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(wrapper));

            // Clearing the current playlist makes the loaded list come only from the saved file.
            manager.setCurrent.accept(null);
            // A max age of one day (86400000 ms) accepts the file just written, so the status
            // reads FRESH.
            handle(manager, loadIntent(manager, file, 86400000L));
            assertEquals(manager.action("broadcast.PLAYLIST_LOADED"), last().getAction());
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(wrapper));
            Playlist loaded = manager.getCurrent.get();
            assertTrue(loaded.hasSameTracks(expanded));
        }
    }

    @Test
    public void reportsMissingStaleAndFailedPlaylists() throws Exception {
        for (Manager manager : MANAGERS) {
            ContextWrapper wrapper = new ContextWrapper(context);
            // Even with max age 0 a file that does not exist reports NOT_FOUND.
            handle(manager, loadIntent(manager, "missing.json", 0));
            assertEquals(manager.action("broadcast.PLAYLIST_NOT_LOADED"), last().getAction());
            assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

            new Playlist.PlaylistFile(template(manager)).save(context, "old.json");
            // Sleeping 5 ms makes the file older than the 1 ms max age used next, so it reports
            // STALE.
            Thread.sleep(5);
            handle(manager, loadIntent(manager, "old.json", 1));
            assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
            // a max age of 0 accepts any file
            handle(manager, loadIntent(manager, "old.json", 0));
            assertEquals(manager.action("broadcast.PLAYLIST_LOADED"), last().getAction());

            // The same name is reused by every manager, so the old file is removed before writing
            // text that is not JSON.
            context.deleteFile("bad.json");
            context.openFileOutput("bad.json", 0).write("not json".getBytes());
            handle(manager, loadIntent(manager, "bad.json", 0));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(wrapper));

            // an unreachable feed fails the expansion and keeps the current playlist
            server.stop(0);
            // A fresh template is kept so the check below can show the failed expansion left this
            // exact playlist in place.
            Playlist current = template(manager);
            manager.setCurrent.accept(current);
            handle(manager, expandIntent(manager, "x.json"));
            assertEquals(manager.action("broadcast.ERROR"), last().getAction());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(wrapper));
            assertEquals(current, manager.getCurrent.get());
            // Restarted for the next manager and so tearDown has a running server to stop.
            server = MediaServer.start(MediaServer.PORT, new File("stubs/media"));
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        for (Manager manager : MANAGERS) {
            // One instance handles the cancel and both later requests, so the cancel recorded on
            // it applies to each.
            IntentService service = Robolectric.setupService(manager.type);
            // The cancel goes through onStartCommand, not onHandleIntent.
            service.onStartCommand(new Intent(manager.action("action.CANCEL")), 0, 1);
            manager.setCurrent.accept(template(manager));
            manager.type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, expandIntent(manager, "c.json"));
            shadowOf(Looper.getMainLooper()).idle();
            // one report, and the cancel stays the status
            assertEquals(1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(new ContextWrapper(context)));
            // The cancelled expansion must not have saved c.json.
            assertNull(context.getFileStreamPath("c.json").exists() ? "saved" : null);

            broadcasts.clear();
            // The file exists, so a load would succeed without the cancel; CANCELLED_LOADING shows
            // the cancel still holds.
            new Playlist.PlaylistFile(template(manager)).save(context, "c.json");
            manager.type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, loadIntent(manager, "c.json", 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
            // Cleanup keeps the next manager's one-broadcast check and missing-file check valid.
            context.deleteFile("c.json");
            broadcasts.clear();
        }
    }
}
