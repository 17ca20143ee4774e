/*
 * Robolectric tests for the third screen, each with a fresh ScreenHarness. They check the rows its
 * own playlist manager expands and saves, playback of a row with that playlist's id, and each path
 * of the track-info dialog. Those paths are the live stream's status, tags of a remote and of a
 * bundled track, an asset that cannot be opened, an unreachable stream and a cancelled lookup. The
 * screen's fields showingTrackInfo, pendingItem and metadataTask are read directly to see how far
 * a lookup went.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;

/** The third screen, with its own playlist manager and its own track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio372909Test {

    private ScreenHarness device;
    private Audio372909 screen;

    @Before
    public void setUp() throws Exception {
        device = new ScreenHarness();
        screen = device.launch(Audio372909.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * After launch the manager's status is SAVED and its JSON file exists, so the rows come from a
     * saved expansion.
     */
    @Test
    public void opensWithItsRowsExpandedByItsManager() {
        assertEquals("NCS Music 3", screen.getTitle().toString());
        assertEquals(Arrays.asList("Meadow", "Orchard", "Remote track", "Live radio", "Episode 1", "Episode 2"),
                ScreenHarness.rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio372909_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio372909_playlist.json").exists());
    }

    @Test
    public void aRowPlaysThroughThePlayer() throws Exception {
        // Row 1 is "Orchard"; the player's playlist id shows the tap played this screen's
        // playlist.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        device.settle();
        assertEquals(AudioService.State.Playing, device.player.getState());
        assertEquals("Orchard", device.player.getCurrentItem().title);
        assertEquals("Orchard", ScreenHarness.status(screen));
        assertEquals("Audio372909/playlist_840912_750743_372909", device.player.getPlaylist().id);
    }

    private void rowMenu(int action, int index) throws Exception {
        device.rowMenu(screen, action, index);
    }

    private void trackInfo(int index) throws Exception {
        // Group 6 is the row menu's track-info action in this screen.
        rowMenu(6, index);
    }

    private String infoText(int id) {
        return ScreenHarness.infoText(id);
    }

    private int visibility(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    @Test
    public void liveStreamStatusComesThroughHelper16() throws Exception {
        // Row 3 is the live stream; its status text runs from the online line to the bitrate line,
        // and the dialog counts as showing.
        trackInfo(3);
        assertEquals("Live radio\n\nRemote track", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("The stream is online."));
        assertTrue(infoText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void remoteAndBundledTagsComeThroughHelper17() throws Exception {
        // A remote track's data source is its URL with no headers, so only the year is registered
        // for it and the artist row is hidden.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource("http://localhost:8765/remote.wav", new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        trackInfo(2);
        assertEquals("Remote track", infoText(R.id.title_text));
        assertEquals("2018", infoText(R.id.year_text));
        assertEquals(View.GONE, visibility(R.id.artist_text));
        assertEquals("Track on the media server", infoText(R.id.description_text));
        // pendingItem is cleared once the lookup has ended.
        assertEquals(null, screen.pendingItem);

        // a bundled track's tags, read through its asset file (told apart by its place in the package)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Bundled tags are keyed by the asset's start offset through the descriptor transform,
        // which ties the album to track1.wav alone.
        long offset = screen.getAssets().openFd("Audio372909/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Meadow Album");
        trackInfo(0);
        assertEquals("Meadow", infoText(R.id.title_text));
        assertEquals("Meadow Album", infoText(R.id.album_text));
    }

    @Test
    public void anUnreadableAssetFallsBackToHelper18() throws Exception {
        // a playlist whose folder holds no such asset, loaded through the manager's broadcast
        Playlist lost = new Playlist.PlaylistExpander("Gone/playlist", "Gone").expand(new String[]{"track1.wav"},
                new String[]{"Lost"}, new String[]{"Not bundled"}, new String[]{"asset"}).build();
        Audio372909_PlaylistManager.setCurrentPlaylist(lost);
        // The loaded broadcast makes the screen take the manager's current playlist, here the
        // single "Lost" row.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.gardedex.ncsmusic2018.Audio372909.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        device.settle();
        assertEquals(Arrays.asList("Lost"), ScreenHarness.rows(screen));

        trackInfo(0);
        // With no readable asset, the dialog still opens with the row's title and description, and
        // the year row is hidden.
        assertEquals("Lost", infoText(R.id.title_text));
        assertEquals("Not bundled", infoText(R.id.description_text));
        assertEquals(View.GONE, visibility(R.id.year_text));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void anUnreachableStreamToastsThroughHelper19() throws Exception {
        // With the harness closed the stream lookup fails, giving the toast and no info dialog.
        device.close();
        trackInfo(3);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Id 2 selects the remote track without a long press; the dialog is cancelled before
        // settle runs the lookup.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        // the remote track's lookup never ends in the info dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(screen.metadataTask == null && !screen.showingTrackInfo);
    }

    @Test
    public void setsAnAlarmAndRefusesWhatItCannotSet() throws Exception {
        // After the harness checks the refusals for action 3 on row 1, the same action sets
        // "Orchard" as the alarm sound.
        device.checkSoundRefusals(screen, 3, 1, RingtoneManager.TYPE_ALARM, "alarm sound");
        rowMenu(3, 1);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Orchard"));
    }
}
