/*
 * Sets a track as the ringtone, notification sound or alarm, and reports the outcome.
 * onHandleIntent reads the item, folder and type from the intent. copyToMediaStore opens the track
 * through openTrack, writes a copy into the type's public folder and registers it with the media
 * store, then returns its content URI. That URI becomes the default for the type. Afterwards the
 * user gets a toast posted to the main thread, and a local broadcast goes out.
 */
package com.gardedex.ncsmusic2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it into the public folder of that
 * sound type, registers the copy with the media store, makes it the default of the type, then tells
 * the user with a toast and the screens with a local broadcast (RINGTONE_SET or ERROR).
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.gardedex.ncsmusic2018.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A bundled track's url is a path under its folder, so only the last segment names the
        // copy; for example "songs/a.mp3" gives "a.mp3".
        String fileName = Uri.parse(item.url).getLastPathSegment();
        String title = TextUtils.isEmpty(item.title) ? fileName : item.title;
        boolean set;
        try {
            Uri uri = copyToMediaStore(item, folder, type, fileName, title);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            set = true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + item.url + " as sound type " + type, e);
            set = false;
        }

        // Both message strings take the title as their format argument.
        final String message = set ? getString(getSetMessage(type), title) : getString(R.string.ringtone_not_set, title);
        // onHandleIntent runs on the IntentService's worker thread, so the toast is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

        Intent messageIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter must list CATEGORY_DEFAULT, or this broadcast won't match it.
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    /** Writes the track into the type's public folder as a new media store entry marked with that type. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type, String fileName, String title) throws IOException {
        // Any type other than alarm or notification goes to the ringtones folder, which matches
        // getSetMessage's default.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file extension alone.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        // Only the flag of the chosen type is true, so the entry is offered as that kind of sound
        // and not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        // The track is opened before any entry is made, so a track that can't be read leaves
        // nothing in the media store.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file; it stays hidden until it is written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // While pending, other apps can't see the entry, so no one finds a half-written
                // file.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + fileName);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                // Clearing first makes the update change only IS_PENDING, which makes the finished
                // file visible.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                // Before Q the file is written by path, which needs WRITE_EXTERNAL_STORAGE.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder still doesn't exist,
                // FileOutputStream throws an IOException.
                dir.mkdirs();
                File file = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // Setting the same track again replaces its earlier entry.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + path);
                }
            }
        }
        return uri;
    }

    /** A bundled track comes from the playlist's asset folder, any other from its address. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the asset root; for example, folder "music" and url
            // "a.mp3" open "music/a.mp3".
            return getAssets().open(folder + "/" + item.url);
        }
        // Any other track is downloaded from its URL while it is copied.
        return new URL(item.url).openStream();
    }

    /**
     * Copies in 8 KiB chunks until the end of the stream; the caller owns both streams and closes
     * them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Chooses the success message for the type; any type not matched falls back to the ringtone
     * message.
     */
    private static int getSetMessage(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.ringtone_set_as_notification_sound;

            case RingtoneManager.TYPE_ALARM:
                return R.string.ringtone_set_as_alarm_sound;

            default:
                return R.string.ringtone_set_as_ringtone;
        }
    }
}
