/*
 * Robolectric tests for the Audio372906 screen, with a fresh ScreenHarness per test. They check
 * its title and rows, playback and Next through the player, and the shuffle and repeat modes kept
 * in preferences and shown as checked in a new screen's menu. They also cover sharing, refresh
 * through the playlist manager's expand service, the track-info dialogs (including a cancelled
 * lookup) and setting a ringtone. Here the row-menu actions are plain group ids (1, 4, 6) rather
 * than offsets from Menu.FIRST.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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

/** The Audio372906 screen, started as the launcher starts it, with the player and cache services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio372906Test {

    private ScreenHarness device;
    private Audio372906 screen;

    @Before
    public void setUp() throws Exception {
        device = new ScreenHarness();
        screen = device.launch(Audio372906.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * getChildAt indexes laid-out rows, which match playlist positions while the list is scrolled
     * to the top.
     */
    private void tapRow(int index) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        device.settle();
    }

    private void click(int id) throws Exception {
        // Settling after each click lets the player's state reach the screen before the test looks
        // at it.
        ScreenHarness.click(screen, id);
        device.settle();
    }

    private void rowMenu(int action, int index) throws Exception {
        device.rowMenu(screen, action, index);
    }

    /**
     * Text of a view in the latest dialog, read through the harness.
     */
    private String infoText(int id) {
        return ScreenHarness.infoText(id);
    }

    /**
     * Each call takes the next started activity off the queue, so two shares in one test are read
     * in the order they were sent.
     */
    private String shared() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsRowsAndPlaysPausesAndMovesOnThroughThePlayer() throws Exception {
        assertEquals("NCS Music 2", screen.getTitle().toString());
        assertEquals(Arrays.asList("Harbour", "Lighthouse", "Remote track", "Live radio", "Episode 1", "Episode 2"),
                ScreenHarness.rows(screen));

        // Row 0 is "Harbour"; Next then moves to row 1, "Lighthouse".
        tapRow(0);
        assertTrue(device.player.isPlaying());
        assertEquals("Harbour", ScreenHarness.status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(device.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertTrue(device.player.isPlaying());
        assertEquals("Lighthouse", ScreenHarness.status(screen));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptInPreferences() throws Exception {
        SharedPreferences prefs = screen.getSharedPreferences("com.gardedex.ncsmusic2018.AudioActivity", 0);
        // The shuffle indicator writes SHUFFLE to preferences, and the repeat indicator's first
        // step, ONE_TRACK, reaches the player.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());

        // The menu overrides both buttons: repeat goes to ALL_TRACKS and shuffle off stores
        // SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // a new screen checks the kept modes in its menu
        screen.finish();
        screen = device.launch(Audio372906.class);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the menu's checked items are set from the
        // stored modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesTheTrackPlayingAndARowsTrackWithItsAddress() throws Exception {
        // Sharing the playing bundled track gives its title alone, while sharing row 2 from the
        // row menu (action 4) adds the remote address.
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Lighthouse", shared());

        rowMenu(4, 2);
        assertEquals("Listening to Remote track http://localhost:8765/remote.wav", shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Menu menu = shadowOf(screen).getOptionsMenu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh stays disabled while the expand service runs and is enabled again only after
        // settle lets the expansion finish.
        assertFalse(menu.findItem(R.id.refresh).isEnabled());
        assertEquals("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.action.EXPAND",
                shadowOf(device.app).peekNextStartedService().getAction());
        device.settle();
        assertTrue(menu.findItem(R.id.refresh).isEnabled());
        assertEquals(6, ScreenHarness.rows(screen).size());
    }

    @Test
    public void showsTrackInfoOfABundledTrackOfTheLiveStreamAndOfAStreamOutOfReach() throws Exception {
        // the bundled track's tags, read through its asset file (told apart by its place in the package)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        long offset = screen.getAssets().openFd("Audio372906/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Artist");
        rowMenu(6, 0);
        assertEquals("Harbour", infoText(R.id.title_text));
        assertEquals("Harbour Artist", infoText(R.id.artist_text));
        assertEquals("Bundled track", infoText(R.id.description_text));
        // A bundled track has no stream status, so the status view is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // the stream server's status page gives the song on air and the listener counts
        rowMenu(6, 3);
        assertEquals("Live radio\n\nRemote track", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("The stream is online.\nCurrent listeners: 2 (3 unique)"));

        // Closing the harness puts the stream server out of reach, so the same lookup ends in the
        // error toast.
        device.close();
        rowMenu(6, 3);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Id 2 and group 6 select track info for the remote track without a long press; the dialog
        // is cancelled before settle runs the lookup.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        // the remote track's lookup never ends in the info dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // After the cancel the screen does not count itself as showing track info.
        assertFalse(screen.mShowingTrackInfo);
    }

    @Test
    public void setsARingtoneAndRefusesWhatItCannotSet() throws Exception {
        // The harness first checks the refusals for action 1 on row 0; after that the same action
        // sets "Harbour" as the ringtone.
        device.checkSoundRefusals(screen, 1, 0, RingtoneManager.TYPE_RINGTONE, "ringtone");
        rowMenu(1, 0);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Harbour"));
    }
}
