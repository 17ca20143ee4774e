/*
 * Tests the audio service under Robolectric by calling onStartCommand with its own action strings
 * and extras, recording every local broadcast it sends, and reading its state through getters.
 * setUp registers a receiver for five broadcast actions, creates the service with a START intent,
 * and takes the instance its binder refers to. Each test installs a bundled playlist and plays a
 * track. It then advances the main looper's clock to finish tracks and checks the sequence of
 * states and the broadcast extras. The media info provider makes every source exactly LENGTH ms
 * long, so one playToEnd call finishes one track.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The player, driven by its own intents and read through its binder, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every extra key; B below is the prefix of every broadcast action the receiver
     * listens for.
     */
    private static final String X = "com.gardedex.ncsmusic2018.extra.";
    private static final String B = "com.gardedex.ncsmusic2018.broadcast.";
    /**
     * Duration in milliseconds reported for every data source; playToEnd advances the clock by
     * exactly this much.
     */
    private static final int LENGTH = 1000;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast in arrival order, shared by states() and last(); it is never
     * cleared within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source plays for LENGTH ms; a missing asset still fails in openFd
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + name);
        }
        // A filter must hold every category an intent carries, so broadcasts tagged with the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent("com.gardedex.ncsmusic2018.audio.action.START", null, context, AudioService.class)
                .putExtra(X + "PLAYER_TYPE", 0);
        // create() runs onCreate only; the START intent is not delivered as a command here.
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The tests drive the instance the binder refers to, as the screens reach the service.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    /** Bundled tracks of the Audio372911 screen, by asset name. */
    private static Playlist bundled(String... files) {
        List<AudioItem> items = new ArrayList<>();
        for (String file : files) {
            items.add(new AudioItem(file, "Title of " + file, "", AudioItem.Type.ASSET));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = "Audio372911/playlist";
        playlist.folder = "Audio372911";
        return playlist;
    }

    private void send(String action, Intent extras) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Called directly with start id 1, then the looper is idled so posted work and local
        // broadcasts, which are delivered through the main handler, finish before any assert.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), new Intent().putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 0));
    }

    private void playToEnd() {
        // Running tasks scheduled within LENGTH ms lets the current track reach its end and the
        // service's completion handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    }

    private List<String> states() {
        // Only STATE_CHANGED broadcasts count, e.g. one play gives ["Preparing", "Playing"].
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((B + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(X + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        // Keeps the latest matching broadcast; returns null when none arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = (B + broadcast).equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    @Test
    public void playsPausesResumesAndStopsABundledTrack() {
        service.setPlaylist(bundled("track1.wav", "track2.wav"));
        play(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Title of track1.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(LENGTH, service.getDuration());

        // Resuming with play(0) after a pause adds only Paused and Playing, with no second
        // Preparing.
        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        // Stopping also clears the track: position reads -1 and the playlist's own state is set to
        // Stopped.
        send(service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().state);
    }

    @Test
    public void movesToNextAndPreviousTrackAndSeeks() {
        service.setPlaylist(bundled("track1.wav", "track2.wav"));
        play(0);
        // Next moves index 0 to 1 and keeps playing; previous moves back to 0.
        send(service.getNextAction(), null);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("track2.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), null);
        assertEquals("track1.wav", service.getCurrentItem().url);

        // seekTo is called directly rather than through an intent; idling delivers the
        // POSITION_CHANGED broadcast.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
        // playback goes on from there (a frame of Robolectric's clock may pass)
        assertTrue(service.getPosition() >= 400 && service.getPosition() < 500);
    }

    @Test
    public void withoutRepeatPlaysOnToTheLastTrackThenStops() {
        service.setPlaylist(bundled("track1.wav", "track2.wav"));
        play(0);
        // The first end moves 0 to 1; the second end, on the last track, stops playback.
        playToEnd();
        assertEquals("track2.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        service.setPlaylist(bundled("track1.wav", "track2.wav"));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the end restarts index 0, so the state sequence repeats Preparing and
        // Playing.
        play(0);
        playToEnd();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void repeatAllTracksGoesFromTheLastTrackToTheFirst() {
        service.setPlaylist(bundled("track1.wav", "track2.wav"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting on the last track (index 1), ALL_TRACKS wraps to index 0.
        play(1);
        playToEnd();
        assertEquals("track1.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOwnOrder() {
        // Duplicate file names make rows distinguishable only by index, so indices are recorded,
        // not urls.
        Playlist playlist = bundled("track1.wav", "track2.wav", "track1.wav", "track2.wav", "track1.wav");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        service.setPlaylist(playlist);
        // A row tap after that, as the screens make it: the order drawn from row 0 would never play row 0 again
        playlist.setCurrentIndex(3);
        play(3);
        Set<Integer> played = new HashSet<>();
        // The loop ends only when the service stops after the last track of the shuffled order.
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            playToEnd();
        }
        assertEquals(Set.of(0, 1, 2, 3, 4), played);
    }

    @Test
    public void playWithALoadIntentHasTheManagerLoadTheListFirst() throws Exception {
        Playlist saved = bundled("track1.wav", "track2.wav");
        new Playlist.PlaylistFile(saved).save(context, "Audio372911_playlist.json");
        Intent load = Audio372911_PlaylistManager.createLoadIntent(context, "Audio372911_playlist.json");
        // The PLAY intent carries the playlist id, a title, the manager's action prefix and a
        // PendingIntent wrapping the manager's load intent.
        send("com.gardedex.ncsmusic2018.audio.action.PLAY", new Intent()
                .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYER_TYPE", 0)
                .putExtra(X + "PLAYLIST_ID", saved.id).putExtra(X + "TITLE", "Downloaded")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio372911_PlaylistManager.getActionPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // The service has not loaded the list itself yet and shows the TITLE extra meanwhile.
        assertNull(service.getPlaylist());
        assertEquals("Downloaded", service.getNowPlayingText());

        // Sending the pending intent shows up as a started service; Robolectric does not run it,
        // so onHandleIntent is called here.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(Audio372911_PlaylistManager.ACTION_LOAD, started.getAction());
        Robolectric.setupService(Audio372911_PlaylistManager.class).onHandleIntent(started);
        // Idling delivers the manager's broadcast; the service then installs the list and plays
        // TRACK_INDEX 1, which is track2.wav.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("track2.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableTrackStopsAndBroadcastsAnError() {
        service.setPlaylist(bundled("missing.wav"));
        play(0);
        // The failure is reported with the error message "Unable to play " followed by the item's
        // title.
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertEquals("Unable to play Title of missing.wav", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        // Stopped comes first, so the screen's status line keeps the error
        assertEquals(B + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
