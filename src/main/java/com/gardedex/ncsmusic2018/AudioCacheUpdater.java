package com.gardedex.ncsmusic2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. For SET_DOWNLOADED it
 * marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else
 * the one in the file, else a new one) and writes that file. It answers with
 * "com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.SAVED" or ".ERROR", carrying all extras
 * of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends Service {

    private static final String BROADCAST = "com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.";
    /**
     * This key is defined here and not in AudioCacheService, so senders must use exactly this
     * string.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.gardedex.ncsmusic2018.extra.AUDIO_CACHE_FILENAME";

    /** Updates not finished yet; the service stops when the last one ends. */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        ++running;
        new UpdateTask().execute(intent);
        return START_NOT_STICKY;
    }

    private class UpdateTask extends AsyncTask<Intent, Void, Intent> {

        @Override
        protected Intent doInBackground(Intent... requests) {
            Intent request = requests[0];
            String result = "ERROR";
            String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
            File file = getFileStreamPath(fileName);
            try {
                // A registered map is updated in place, so the in-memory copy is changed too and
                // is not replaced by an older file.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // A missing file starts an empty map. An unreadable one ends in ERROR and is
                    // not overwritten.
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                // Only the file name is stored, because getPath rebuilds the full path from the
                // cache folder. A PATH ending in audio_cache/x.mp3 stores "x.mp3".
                map.setFileName(key, new File(request.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
                map.setCached(key, true);
                // If the map has a status listener, it is called on this background thread.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException | ClassNotFoundException | ClassCastException ignored) {
            }
            return new Intent(BROADCAST + result).putExtras(request);
        }

        @Override
        protected void onPostExecute(Intent reply) {
            LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(reply);
            if (--running == 0) {
                stopSelf();
            }
        }
    }
}
