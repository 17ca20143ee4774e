/*
 * Tests SetRingtoneService by building the same intent the screens send, running its
 * onHandleIntent directly, then reading back the default sound, the media store row, the local
 * broadcasts and the latest toast. Before each test, setUp starts the local media server on the
 * fixed port from stubs/media and registers a receiver that collects the service's result actions.
 * After each test, tearDown stops the server so the next test can bind the same port. set drains
 * the main looper after the service returns, so anything posted to the main thread is finished
 * before any assertion runs.
 */
package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

/** SetRingtoneService driven by the intent the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the extra keys and the result actions, so every name here must match the
     * one the service uses.
     */
    static final String PREFIX = "com.gardedex.ncsmusic2018.SetRingtoneService.";

    /**
     * The application context serves the content resolver, the broadcast manager and the string
     * resources alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names in arrival order; the tests compare the whole list, so a missing, extra or
     * repeated broadcast fails.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Binds the loopback port, retrying once a second for up to a minute while another run
        // holds it; the remote-track test downloads from this server.
        server = MediaServer.start(MediaServer.PORT, new File("stubs/media"));
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches only if it lists every category the intent carries, so this also admits
        // result broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once without waiting for open exchanges, which frees the port for
        // the next test's setUp.
        server.stop(0);
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate, and the direct onHandleIntent call then does the
        // work synchronously on the test thread instead of a worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Runs what the service posted to the main thread, such as toasts and broadcast delivery,
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default of the type: a finished media store entry in the type's folder, holding the track's bytes. */
    private void assertDefault(int type, String folder, File track) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // An is_pending value of 0 means the entry was published rather than left half-written.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"relative_path", "is_pending"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(folder, cursor.getString(0));
            assertEquals(0, cursor.getInt(1));
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(track.toPath()), in.readAllBytes());
        }
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void bundledTrackBecomesTheRingtone() throws Exception {
        set(new AudioItem("track1.wav", "Sunrise", "", AudioItem.Type.ASSET), "Audio372911", RingtoneManager.TYPE_RINGTONE);

        // The asset is read from folder plus name, here Audio372911/track1.wav, and a ringtone
        // lands in the Ringtones media folder.
        assertDefault(RingtoneManager.TYPE_RINGTONE, "Ringtones", new File("src/main/assets/Audio372911/track1.wav"));
        // The first insert into the resolver carries the flags that mark the row as a ringtone and
        // not an alarm.
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Boolean.FALSE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Sunrise is now the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackBecomesTheAlarm() throws Exception {
        // The URL comes from resources and is served from stubs/media/remote.wav; a FILE item is
        // passed with a null folder.
        String url = context.getString(R.string.remote_track_url);
        set(new AudioItem(url, "Remote track", "", AudioItem.Type.FILE), null, RingtoneManager.TYPE_ALARM);

        assertDefault(RingtoneManager.TYPE_ALARM, "Alarms", new File("stubs/media/remote.wav"));
        assertEquals("Remote track is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingTrackSetsNothing() {
        set(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET), "Audio372911", RingtoneManager.TYPE_NOTIFICATION);

        // On failure no default is written, so the notification default stays null and only ERROR
        // is broadcast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertEquals("Unable to set Gone as the sound.", ShadowToast.getTextOfLatestToast());
    }
}
