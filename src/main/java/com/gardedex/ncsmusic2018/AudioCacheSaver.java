package com.gardedex.ncsmusic2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files dir, and answers with "com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.SAVED" or
 * ".ERROR" carrying the same FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends Service {

    private static final String BROADCAST = "com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.";

    /** Saves not finished yet; the service stops when the last one ends. */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the task runs, with the same notification id, so repeated
        // starts keep one notification.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        ++running;
        // Only the name goes to the task. The map is looked up when the task runs, so the map
        // registered at that moment is the one written.
        new SaveTask().execute(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        return START_NOT_STICKY;
    }

    private class SaveTask extends AsyncTask<String, Void, Intent> {

        @Override
        protected Intent doInBackground(String... fileNames) {
            String fileName = fileNames[0];
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            String result = "ERROR";
            // An unregistered name gives ERROR and leaves the file untouched.
            if (map != null) {
                try {
                    map.write(getFileStreamPath(fileName));
                    result = "SAVED";
                } catch (IOException ignored) {
                }
            }
            // Only FILENAME is echoed back, unlike the loader, which returns every extra of the
            // request.
            return new Intent(BROADCAST + result).putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        }

        @Override
        protected void onPostExecute(Intent reply) {
            LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(reply);
            if (--running == 0) {
                stopSelf();
            }
        }
    }
}
