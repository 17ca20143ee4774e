/*
 * Each download request runs as its own AsyncTask on the shared thread pool, and tasks holds it
 * under its uri, so a second request for a uri that is already downloading is dropped. A task
 * streams the response into a part file beside the target and renames it onto the target only when
 * the whole body arrived and no cancel came. Cancelling takes the task out of the map at once, and
 * its read loop then sees isCancelled. The service stops itself whenever the map becomes empty,
 * after a cancel or a finished task.
 */
package com.gardedex.ncsmusic2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP into TO_PATH for AudioCacheService and reports through local
 * broadcasts "com.gardedex.ncsmusic2018.FileDownloader.broadcast.X": DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. Every reply carries all extras of the request. The
 * "Downloading" notification is kept by AudioCacheService from the PROGRESS broadcasts.
 * The CANCEL action is handled at once in onStartCommand and always answered with CANCELLED.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.gardedex.ncsmusic2018.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.gardedex.ncsmusic2018.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.gardedex.ncsmusic2018.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.gardedex.ncsmusic2018.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.gardedex.ncsmusic2018.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.gardedex.ncsmusic2018.extra.TOTAL_BYTES";
    /** Least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Downloads started and not yet finished, by uri. Only touched on the main thread. */
    private final Map<String, DownloadTask> tasks = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a uri is ignored. So is one whose uri already has a task.
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // CANCELLED is sent even when no task runs for the uri, so the requester always gets
            // an answer. cancel(false) does not interrupt the worker thread; the read loop stops
            // at its next isCancelled check.
            DownloadTask task = tasks.remove(uri);
            if (task != null) {
                task.cancel(false);
            }
            send(reply(intent, "CANCELLED"));
            if (tasks.isEmpty()) {
                stopSelf();
            }
        } else if (uri != null && !tasks.containsKey(uri)) {
            DownloadTask task = new DownloadTask(intent);
            tasks.put(uri, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    private static Intent reply(Intent request, String what) {
        // putExtras copies every extra of the request, so a receiver can match the reply to its
        // uri and target path.
        return new Intent(BROADCAST + what).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Runs on the main thread from onPostExecute or onCancelled. The identity check keeps a newer
     * task: if A for a uri is cancelled and B for the same uri starts before A winds down, A finds
     * B under the uri and leaves it.
     */
    private void finished(DownloadTask task) {
        String uri = task.request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (tasks.get(uri) == task) {
            tasks.remove(uri);
        }
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        final Intent request;

        DownloadTask(Intent request) {
            this.request = request;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            File part = null;
            try {
                send(reply(request, "DOWNLOADING"));
                // An existing target without OVERWRITE counts as done, so DOWNLOADED follows
                // DOWNLOADING with no network access.
                if (request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !target.exists()) {
                    // Each download writes its own part file, so a cancelled one still winding down
                    // cannot touch the file of a new download of the same uri.
                    part = File.createTempFile(target.getName(), ".part", target.getParentFile());
                    download(part);
                    // A cancelled task sends nothing more, because onStartCommand has already
                    // answered CANCELLED. The part file is closed by now, since download's
                    // try-with-resources has ended.
                    if (isCancelled()) {
                        part.delete();
                        return null;
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException("Unable to write " + target);
                    }
                }
                send(reply(request, "DOWNLOADED"));
            } catch (IOException e) {
                if (part != null) {
                    part.delete();
                }
                // An error after a cancel, such as a read that was cut short, is dropped for the
                // same reason. String.valueOf turns a missing message into the text null.
                if (!isCancelled()) {
                    send(reply(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
                }
            }
            return null;
        }

        private void download(File part) throws IOException {
            String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Only 2xx codes pass: 404 / 100 is 4, while 206 / 100 is 2.
                if (code / 100 != 2) {
                    throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type is compared, lower-cased and without parameters: a type of
                // Audio/MPEG; charset=x is checked as audio/mpeg.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException(uri + ": unacceptable content type " + type);
                }
                // -1 when the server sends no length; PROGRESS carries it as it is.
                long total = connection.getContentLengthLong();
                long done = 0;
                // Starting at 0 makes the first chunk always send a PROGRESS. After that, at most
                // one is sent per interval.
                long lastProgress = 0;
                byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    for (int read; !isCancelled() && (read = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            send(reply(request, "PROGRESS").putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Void nothing) {
            finished(this);
        }

        @Override
        protected void onCancelled(Void nothing) {
            finished(this);
        }
    }
}
