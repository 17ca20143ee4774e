/*
 * Robolectric tests that launch the first screen through a fresh ScreenHarness and read its rows.
 * They drive playback through the harness's player and keep the shuffle and repeat modes in shared
 * preferences across a relaunch. They also cover the share text, refresh, the row menu's
 * track-info dialogs (including a cancelled lookup) and setting a track as a notification or alarm
 * sound. Each test builds its own harness and screen in setUp and closes the harness in tearDown,
 * so no test sees another's player or screen.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.Manifest;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** The first screen, started as the launcher starts it, with the player and cache services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio372902Test {

    /**
     * Holds the player the assertions query. Closing it mid-test is how the track-info test makes
     * the stream server out of reach.
     */
    private ScreenHarness device;
    private Audio372902 screen;

    @Before
    public void setUp() throws Exception {
        device = new ScreenHarness();
        screen = device.launch(Audio372902.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * getChildAt counts laid-out children, so the index matches the row only while the list shows
     * its rows from the top, as a freshly launched screen does; settle lets the click's work
     * finish before the test asserts.
     */
    private void tapRow(int index) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(index).performClick();
        device.settle();
    }

    @Test
    public void opensWithTheExpandedTracks() {
        // Six rows in the expanded playlist's order: two bundled tracks, the remote track, the
        // live stream and two episodes.
        assertEquals(Arrays.asList("Sunrise", "Daybreak", "Remote track", "Live radio", "Episode 1", "Episode 2"),
                ScreenHarness.rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio372902_PlaylistManager.readStatus(screen));
    }

    @Test
    public void playsPausesAndMovesOnThroughTheService() throws Exception {
        // Row 1 is "Daybreak"; the status line and the visible pause button follow the player's
        // Playing state.
        tapRow(1);
        assertEquals(AudioService.State.Playing, device.player.getState());
        assertEquals("Daybreak", ScreenHarness.status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ScreenHarness.click(screen, R.id.pause);
        device.settle();
        assertEquals(AudioService.State.Paused, device.player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next moves from row 1 to row 2, "Remote track", and keeps playing although the track was
        // paused.
        ScreenHarness.click(screen, R.id.next);
        device.settle();
        assertEquals("Remote track", device.player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, device.player.getState());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAndShareSaysWhatPlays() throws Exception {
        // The modes live in a preferences file named after AudioActivity, under PLAYLIST_MODE and
        // REPEAT_MODE, so they outlast this screen.
        SharedPreferences modes = screen.getSharedPreferences("com.gardedex.ncsmusic2018.AudioActivity", 0);
        ScreenHarness.click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", ""));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", ""));
        // The first click on the repeat indicator gives ONE_TRACK; the menu then switches repeat
        // to ALL_TRACKS before the relaunch.
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", ""));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // A new screen has only the stored preferences to go on, so the player's ALL_TRACKS after
        // a tap shows the stored mode reached it.
        screen.finish();
        screen = device.launch(Audio372902.class);
        tapRow(2);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.player.getRepeatMode());
        // Row 2 is the remote track, so the share text carries its address after the title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote track http://localhost:8765/remote.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        // With the saved playlist file deleted, the file and the SAVED status after refresh can
        // only come from the new expansion.
        screen.deleteFile("Audio372902_playlist.json");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.settle();
        assertEquals(PlaylistStatus.SAVED, Audio372902_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio372902_playlist.json").exists());
        assertEquals(6, ScreenHarness.rows(screen).size());
    }

    private void rowMenu(int action, int index) throws Exception {
        device.rowMenu(screen, action, index);
    }

    /** The row menu's track info for a row, and the dialog it ends with. */
    private Dialog trackInfo(int index) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is removed first
        screen.removeDialog(2);
        // Group Menu.FIRST + 5 is the row menu's track-info action; the index picks the row.
        rowMenu(Menu.FIRST + 5, index);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfABundledTrackOfTheLiveStreamAndOfAStreamOutOfReach() throws Exception {
        // the bundled track's tags, read through its asset file (told apart by its place in the package)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The transform turns an asset's descriptor into "asset at <offset>", so metadata
        // registered under this asset's start offset is returned only for that asset.
        long offset = screen.getAssets().openFd("Audio372902/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sunrise Album");
        // Only the album tag is registered, so the artist row is hidden while the title and
        // description come from the playlist row.
        Dialog bundled = trackInfo(0);
        assertEquals("Sunrise", text(bundled, R.id.title_text));
        assertEquals("Sunrise Album", text(bundled, R.id.album_text));
        assertEquals("Bundled track", text(bundled, R.id.description_text));
        assertEquals(View.GONE, bundled.findViewById(R.id.artist_text).getVisibility());

        // the stream server's status page: 2 listeners of 3, peak 5, max 32, 128 kbit/s, now "Remote track"
        Dialog live = trackInfo(3);
        // The title joins the stream's name and the song on air with line separators, normalised
        // here so the check holds on any platform.
        assertEquals("Live radio\n\nRemote track", text(live, R.id.title_text).replace(System.lineSeparator(), "\n"));
        assertTrue(text(live, R.id.shoutcast_text).contains("128"));

        // Once the harness is closed the stream lookup fails, and the screen reports it with the
        // toast instead of a dialog.
        device.close();
        trackInfo(3);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Item id 2 picks row 2, the remote track; calling onContextItemSelected directly skips
        // the long press that would open the menu.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(Menu.FIRST + 5);
        screen.onContextItemSelected(item);
        // The progress dialog is cancelled before settle, so the lookup is stopped before it can
        // finish.
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        // the remote track's lookup never ends in the info dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Cancelling both drops the task and leaves no info dialog marked as showing.
        assertTrue(screen.metadataTask == null && !screen.showingTrackInfo);
    }

    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        // Both permissions and mounted external storage are set up first, so the row action is not
        // refused.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group Menu.FIRST + 1 on row 1 sets "Daybreak" as the notification sound, and the toast
        // names the track.
        rowMenu(Menu.FIRST + 1, 1);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Daybreak"));
    }

    @Test
    public void soundSettingRefusals() throws Exception {
        // The harness checks the alarm action (Menu.FIRST + 2) on row 0 in each case where it has
        // to be refused.
        device.checkSoundRefusals(screen, Menu.FIRST + 2, 0, RingtoneManager.TYPE_ALARM, "alarm sound");
    }
}
