package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

/** The reference screen, started as the launcher starts it, with the player and cache services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio372911Test {

    /**
     * A fresh harness and screen are made for each test.
     */
    private ScreenHarness device;
    private Audio372911 screen;

    @Before
    public void setUp() throws Exception {
        device = new ScreenHarness();
        screen = device.launch(Audio372911.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    private SharedPreferences modes() {
        // The modes are kept in this file under their enum names, and mode 0 makes the file
        // private.
        return screen.getSharedPreferences("com.gardedex.ncsmusic2018.AudioActivity", 0);
    }

    private void tapRow(int index) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(index).performClick();
        device.settle();
    }

    @Test
    public void opensWithTheExpandedTracks() {
        assertEquals("NCS Music 4", screen.getTitle().toString());
        // the podcast feed row is replaced by its episodes
        assertEquals(Arrays.asList("Skyline", "Afterglow", "Remote track", "Live radio", "Episode 1",
                "Episode 2"),
                ScreenHarness.rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio372911_PlaylistManager.getStatus(screen));
        // Refresh is offered in the options menu once the playlist is loaded.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void rowTapPlaysAndControlsFollow() throws Exception {
        tapRow(1);
        assertEquals(AudioService.State.Playing, device.player.getState());
        assertEquals("Afterglow", device.player.getCurrentItem().title);
        assertEquals("Afterglow", ScreenHarness.status(screen));
        // Only one of play and pause is visible at a time.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ScreenHarness.click(screen, R.id.pause);
        device.settle();
        assertEquals(AudioService.State.Paused, device.player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Playback resumes first, so the next click moves on from a playing track.
        ScreenHarness.click(screen, R.id.play);
        device.settle();
        ScreenHarness.click(screen, R.id.next);
        device.settle();
        // Next from "Afterglow" is "Remote track".
        assertEquals("Remote track", device.player.getCurrentItem().title);
        // Two prev clicks, settled once, go back from "Remote track" to "Skyline".
        ScreenHarness.click(screen, R.id.prev);
        ScreenHarness.click(screen, R.id.prev);
        device.settle();
        assertEquals("Skyline", ScreenHarness.status(screen));

        // a drag on the seek bar seeks the player, and the time follows
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag. Progress is in milliseconds, so 30000 is 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.settle();
        // The check uses >= because playback may move on after the seek.
        assertTrue(device.player.getPosition() >= 30000);
        // 30000 ms is 30 s, that is 0 minutes and 30 seconds, hence "0:30".
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        ScreenHarness.click(screen, R.id.stop);
        device.settle();
        assertEquals(AudioService.State.Stopped, device.player.getState());
    }

    @Test
    public void shuffleAndRepeatAreRemembered() throws Exception {
        ScreenHarness.click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", ""));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", ""));

        ScreenHarness.click(screen, R.id.indicator_repeat);
        String first = modes().getString("REPEAT_MODE", "");
        // Which mode the first tap gives is not pinned here, only that one is set and it is not
        // OFF.
        assertFalse(first.isEmpty() || first.equals("OFF"));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", ""));

        // a new screen starts with the remembered modes
        screen.finish();
        Audio372911 again = device.launch(Audio372911.class);
        // tapRowOf also makes the new screen the one the later helpers use.
        tapRowOf(again, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());
    }

    private void tapRowOf(Audio372911 other, int index) throws Exception {
        // Swapping the field makes tapRow look for rows in the other screen.
        screen = other;
        tapRow(index);
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track http://localhost:8765/remote.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndThePlaylistSurvivesARestart() throws Exception {
        // Refresh expands the feed again and saves the playlist.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.settle();
        assertEquals(PlaylistStatus.SAVED, Audio372911_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio372911_playlist.json").exists());

        // with the feed out of reach, the restarted screen shows the saved playlist
        screen.finish();
        // With the harness closed and the in-memory playlist cleared, only the saved file can
        // supply the six rows.
        device.close();
        Audio372911_PlaylistManager.setCurrentPlaylist(null);
        Audio372911 again = device.launch(Audio372911.class);
        assertEquals(6, ScreenHarness.rows(again).size());
    }

    private void rowMenu(int action, int index) throws Exception {
        device.rowMenu(screen, action, index);
    }

    private String infoText(int id) {
        return ScreenHarness.infoText(id);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        String remote = "http://localhost:8765/remote.wav";
        // The tags are keyed by the remote address, so they apply to row 2.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        rowMenu(6, 2);
        assertEquals("Remote Artist", infoText(R.id.artist_text));
        assertEquals("Remote track", infoText(R.id.title_text));

        // a bundled track's tags, read through its asset file (told apart by its place in the package)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        long offset = screen.getAssets().openFd("Audio372911/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Album");
        rowMenu(6, 0);
        assertEquals("Skyline", infoText(R.id.title_text));
        assertEquals("Bundled Album", infoText(R.id.album_text));
        // Only the album was given, so the artist line is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // the stream's status page: listeners, peak, bitrate and the song on air
        rowMenu(6, 3);
        // The title ends with the song on air, taken from the status page.
        assertTrue(infoText(R.id.title_text).endsWith("Remote track"));
        assertTrue(infoText(R.id.shoutcast_text).contains("128"));

        // Closing the harness takes the stream server out of reach.
        device.close();
        rowMenu(6, 3);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Item id 2 is the remote track's row, and group 6 is the track-info action.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Runs the pending main-thread work, so the progress dialog is showing before it is
        // cancelled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        // The cancel clears both the task and the showing flag.
        assertTrue(screen.metadataTask == null && !screen.showingTrackInfo);
    }

    @Test
    public void setsATrackAsAlarm() throws Exception {
        // Permissions are granted and external storage is mounted before the alarm is set.
        // soundSettingRefusals covers the other cases.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Action 3 sets the alarm, on row 0, "Skyline".
        rowMenu(3, 0);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Skyline"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        String remote = "http://localhost:8765/remote.wav";
        // Action 11 downloads row 2 and then plays it.
        rowMenu(11, 2);
        assertTrue(device.cache.isCached(remote));
        assertEquals(AudioService.State.Playing, device.player.getState());
        assertEquals("Remote track", device.player.getCurrentItem().title);
        // The player plays the cached copy, not the stream.
        assertFalse(device.player.isStreaming());
    }

    @Test
    public void soundSettingRefusals() throws Exception {
        // Action 2 is the notification sound, and its refusals are checked on row 0.
        device.checkSoundRefusals(screen, 2, 0, RingtoneManager.TYPE_NOTIFICATION, "notification sound");
    }
}
