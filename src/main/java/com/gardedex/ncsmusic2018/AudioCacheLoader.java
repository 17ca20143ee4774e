package com.gardedex.ncsmusic2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers the map with
 * AudioCacheService.putCache and then answers with
 * "com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.LOADED", ".FILE_NOT_FOUND" or ".ERROR".
 * Replies carry all extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends Service {

    private static final String BROADCAST = "com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.";

    /** Loads not finished yet; the service stops when the last one ends. */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted before the task starts. Each onPostExecute decrements it, so stopSelf runs only
        // once every pending load has answered.
        ++running;
        new LoadTask(intent).execute();
        // A killed process does not restart the service, and an interrupted load sends no
        // broadcast at all.
        return START_NOT_STICKY;
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {

        private final Intent request;
        private AudioCacheMap loaded;

        LoadTask(Intent request) {
            this.request = request;
        }

        @Override
        protected String doInBackground(Void... nothing) {
            // A missing file is its own result and not ERROR, so receivers can tell an absent file
            // from an unreadable one.
            File file = getFileStreamPath(request.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            if (!file.exists()) {
                return "FILE_NOT_FOUND";
            }
            try {
                loaded = AudioCacheMap.read(file);
                return "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                return "ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The service takes the map from the registry when LOADED arrives.
            if (loaded != null) {
                AudioCacheService.putCache(request.getStringExtra(AudioCacheService.EXTRA_FILENAME), loaded);
            }
            // putExtras copies every extra of the request, so receivers get FILENAME and
            // MERGE_AND_DELETE back with the result.
            LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(new Intent(BROADCAST + result).putExtras(request));
            if (--running == 0) {
                stopSelf();
            }
        }
    }
}
