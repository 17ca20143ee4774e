/*
 * Keeps a map of audio URIs to locally cached files, drives their downloads and deletions, and
 * persists the map through separate saver and loader services, reporting outcomes as local
 * broadcasts. Requests arrive through onStartCommand or a bound client. startDownload hands work
 * to FileDownloader under a foreground notification, and inner receivers take the results back,
 * updating item status, the pending set and activeDownloads. When that count reaches zero, the map
 * is saved if it changed and the notification is dropped. Maps are kept per cache file name in a
 * static table shared with the helper services, and setCurrentFile saves the outgoing map before
 * switching.
 */
package com.gardedex.ncsmusic2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status changes reach the service through statusListener, which timestamps them for hasChanged,
 * and deletions arrive through deleteListener. Both are attached to the current map as it is
 * created or switched, and detached in onDestroy.
 */
public class AudioCacheService extends Service implements CacheStatusListener {


    public AudioCacheService() {
    }

    /**
     * Shared with the inner receivers, which post their local broadcasts through it. It is set in
     * onCreate, so no broadcast can be sent before that.
     */
    LocalBroadcastManager localBroadcastManager;
    private StatusListener statusCallback;
    /**
     * Name of the cache file whose map is held in cache. It stays empty until setCurrentFile picks
     * one, and it is the fallback name for save and load commands.
     */
    private String currentFileName = "";
    /**
     * Reports deletions signalled by the map. Success broadcasts DELETED with the URI and path;
     * failure broadcasts an error whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                notifyDeleted(uri, path);
            } else {
                notifyErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map of the current file. It is built while the instance is constructed, before the
     * statusListener initializer further down has run, so onCreate attaches the status listener
     * afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Wall-clock millis of the last status change, compared by hasChanged with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Downloads this service is waiting on. The count is raised only in startDownload and lowered
     * by receiver results for current or pending URIs. It is clamped at zero, because DOWNLOADING
     * can add a pending URI without raising it.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the one save this service tracks. While it is set, a second save of the same name is
     * refused, and results for other names are ignored. It is reset to empty when a matching
     * result arrives and when the receiver is registered.
     */
    private String savingFileName;
    /** When the save in flight started; a confirmed save counts the changes made before it. */
    private long saveStartTime;
    /**
     * Same role for loads: startLoad refuses the name it holds, and CANCELLED, FILE_NOT_FOUND and
     * ERROR results act only when they match it.
     */
    private String loadingFileName;
    /**
     * A file to load once the tracked save finishes. Any matching saver result starts it and
     * empties it, and startLoad empties it when it loads that name directly.
     */
    private String queuedFileName = "";
    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates edit one
     * notification instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Handed the context here, ahead of the NetworkUtils.isAvailable checks in startDownload
        // and deleteCached.
        NetworkUtils.setContext(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward. The id audio_cache must match the one the
        // notification builder uses, or download notifications would post to a missing channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration keeps the download notification
            // quiet, and it is hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A destroyed instance leaves cache null. The EMPTY instance is replaced as well, so the
        // listeners below are attached to a fresh map bound to deleteListener and not to that
        // shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Receives the five FileDownloader result actions on the local manager, so only broadcasts
        // sent inside this process reach it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardedex.ncsmusic2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gardedex.ncsmusic2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gardedex.ncsmusic2018.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gardedex.ncsmusic2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gardedex.ncsmusic2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Saver results. savingFileName is reset to empty alongside, so no earlier name blocks the
        // first startSave.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // Load results, including the MERGE_AND_DELETE variants started by startMergeAndDelete;
        // loadingFileName is reset the same way.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Results from AudioCacheUpdater, which receives the SET_DOWNLOADED hand-offs for
        // downloads tagged with a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            result = START_NOT_STICKY;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current file. If both are empty,
            // startSave declines and nothing is saved.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged reports a status change
            // newer than the last confirmed save. Without it, the save is unconditional.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                saveFile(fileName);
            }
            result = START_NOT_STICKY;
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as SAVE_CACHE. startLoad ignores an empty name and a name already
            // being loaded.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
            result = START_NOT_STICKY;
        } else if (action.equals(ACTION_SET_ITEM)) {
            result = START_NOT_STICKY;
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // A false result, for an empty URI, a missing map or no network, becomes a generic
            // error broadcast with an empty EXTRA_FILE.
            if (!startDownload(uri, overwrite, autoplay, autoplayIntent)) {
                notifyError();
            }

            result = START_NOT_STICKY;
        } else if (action.equals(ACTION_DELETE)) {
            // The boolean result is dropped; an actual file deletion reports its outcome later by
            // broadcast.
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));

            result = START_NOT_STICKY;
        } else {
            result = START_NOT_STICKY;
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder over this same instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Saves the current map under currentFileName only when a status change is newer than the last
     * confirmed save. The count-to-zero paths in the receivers and onDestroy use it.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Unconditional save, used for the outgoing file in setCurrentFile and for SAVE_CACHE.
     */
    private void saveFile(final String fileName) {
        startSave(fileName, cache);
    }

    private void startSave(final String fileName, final AudioCacheMap cache) {
        // Needs a non-empty name and a map, and refuses a name already being saved. The map is
        // published with putCache before the saver starts, so it can be found by that name.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            // The SAVED handler copies this into lastSaveTime. With changes at 1000 and 1300 ms
            // and a save begun at 1200 ms, hasChanged is still true after SAVED, because 1300 >
            // 1200.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, which on Android O and later obliges the saver to
            // call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoad(final String fileName) {
        // loadingFileName is set before the loader starts, so a second request for the same file
        // is ignored until a loader result handler clears it.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            // A directly started load satisfies a queued request for the same file. Emptying the
            // queue prevents a second load after the next save result.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Maps keyed by cache file name. The table is static, so it outlives a single service instance
     * in the process and is reachable through putCache and getCache without a binding.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores the map under the name, or removes the entry when the map is null. An empty or null
     * name is ignored, which also keeps null keys out of the ConcurrentHashMap, since it rejects
     * them.
     */
    public static void putCache(final String fileName, final AudioCacheMap saveCache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (saveCache != null) {
                    caches.put(fileName, saveCache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getCache(final String fileName) {
        // Null for an empty name, before any putCache, or for a name with no map.
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Loads another cache file so its entries can be merged into the current map and the file
     * removed. Files already marked notfound_ in the preferences are skipped, and so is the
     * current file. The LOADED, FILE_NOT_FOUND and ERROR branches that check MERGE_AND_DELETE
     * handle the result.
     */
    public final void startMergeAndDelete(final String fileName) {
        if (fileName.length() > 0) {
            boolean notExists = false;
            if (fileName.length() > 0) {
                // Same preference file and key format that markNotFound writes.
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    notExists = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notExists && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra("com.gardedex.ncsmusic2018.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If the file has no map yet, a new one becomes current at once, holding the current map's
     * entries when merge is set, and a load is started.
     * LOADED then calls back here with merge=true so that entries added meanwhile are folded into
     * the loaded map. If a map is present, the listeners are rebound to this service, and with
     * merge set the current map's entries are merged into it.
     */
    private void switchCache(final String fileName, final boolean merge) {
        AudioCacheMap fileCache = getCache(fileName);
        if (fileCache == null) {
            AudioCacheMap current = cache;
            cache = new AudioCacheMap(deleteListener);
            if (merge && current != null) {
                cache.merge(current);
            }
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            // If LOADED calls back here and still finds no map, this startLoad declines, because
            // loadingFileName still holds the name, so no load loop starts.
            startLoad(fileName);
        } else {
            fileCache.deleteListener = deleteListener;
            fileCache.statusListener = statusListener;
            if (merge && cache != null && fileCache != cache) {
                fileCache.merge(cache);
            }
            cache = fileCache;
        }
        // Set in both branches. The LOADED handler applies a non-merge load only when its name
        // matches currentFileName.
        currentFileName = fileName;
    }

    /**
     * Switches the service to another cache file. The first choice, made with no current file,
     * merges the entries gathered so far. Later switches store and save the outgoing map; for
     * example, going from a to b runs putCache(a), a save of a, then switchCache(b, false). A
     * repeated name does nothing while a map is held, and an empty name always does nothing.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // saveFile also calls putCache. Doing it here first keeps the map reachable by
                // name even when startSave declines, for example while that name is already being
                // saved.
                putCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            // Reached directly when cache is null, so no outgoing map is stored or saved.
            switchCache(fileName, false);
        }
    }

    private boolean hasChanged() {
        // Strictly newer: a change stamped in the same millisecond the last confirmed save started
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * URIs whose download results this service counts. The set is created on first add and reset
     * to null when emptied, so each reader checks for null.
     */
    private Set<String> pendingFiles;

    private void addPending(final String uri) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(uri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(final String uri) {
        return pendingFiles != null && uri != null && pendingFiles.contains(uri);
    }

    /**
     * Plain download with no overwrite and no autoplay; the result follows startDownload.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Ongoing notification on the audio_cache channel. setOnlyAlertOnce keeps the frequent
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the uri is already pending, already cached on disk, or queued now. It
     * returns false for an empty uri, a null cache, or no network. The foreground notification is
     * raised only when the downloader is started.
     */
    public final boolean startDownload(String uri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending counts as accepted, with no second request and no second
        // activeDownloads increment.
        if (isPending(uri)) {
            return true;
        }
        // Content text is cleared because the shared builder may still hold the file name from the
        // last progress update.
        Notification downloadingNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null && uri != null && uri.length() > 0) {
            // overWrite only decides whether this shortcut is tried. A cached flag alone is not
            // enough: the file must still exist, or the URI is downloaded again.
            if (!overWrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    // Marked READY and announced with ALREADY_IN_CACHE instead of DOWNLOADED,
                    // without touching activeDownloads or the foreground notification.
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(intent);
                    // A cancelled PendingIntent is ignored, and the call still returns true.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    return true;
                }
            }
            // With no network, nothing is queued and false is returned, even for a URI marked
            // cached whose file is gone.
            if (NetworkUtils.isAvailable()) {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                File cacheFolder = new File(cache.getFolder());
                //noinspection ResultOfMethodCallIgnored
                cacheFolder.mkdirs();

                // The file name is assigned before the request reads cache.getPath(uri) for
                // EXTRA_TO_PATH.
                String fileName = cache.makeFileName(uri);
                cache.setFileName(uri, fileName);

                // request for the downloader service
                Intent request = new Intent(this, FileDownloader.class);
                request.putExtra(EXTRA_FROM_URI, uri);
                request.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                request.putExtra("com.gardedex.ncsmusic2018.extra.ACCEPT_HEADER", "audio/*");
                request.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the current cache file. The receiver compares this tag
                // with currentFileName to tell results for the current map from results for
                // another file.
                request.putExtra("com.gardedex.ncsmusic2018.extra.AUDIO_CACHE_FILENAME", currentFileName);
                request.putExtra("com.gardedex.ncsmusic2018.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    request.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                request.putExtra(EXTRA_OVERWRITE, false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                request.putStringArrayListExtra("com.gardedex.ncsmusic2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Count, foreground notification and pending mark go together. The receivers undo
                // the count and pending mark on DOWNLOADED, CANCELLED or ERROR, and drop the
                // notification when the count reaches zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, downloadingNotification);
                startService(request);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The CANCEL request carries the current file
     * tag, as the download request did.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent request = new Intent("com.gardedex.ncsmusic2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                request.putExtra(EXTRA_FROM_URI, uri);
                request.putExtra("com.gardedex.ncsmusic2018.extra.TIMESTAMP", System.currentTimeMillis());
                request.putExtra("com.gardedex.ncsmusic2018.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(request);
            }
        }
    }

    /**
     * Returns true once a cached URI is accepted, before any deletion finishes. It returns false
     * for an empty URI, a missing map, an uncached URI or no network. A missing file just has its
     * flag cleared, with no DELETED broadcast; an existing file is handed to FileDeleteTask, whose
     * callback reports the outcome.
     */
    public final boolean deleteCached(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable()) {
            if (cache.isCached(uri)) {
                String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        (new FileDeleteTask(success -> {
                            if (success) {
                                cache.setCached(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                notifyDeleted(uri, path);
                            } else {
                                notifyErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        })).execute(path);
                    } else {
                        cache.setCached(uri, false);
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                // Also true when the recorded path is empty, though nothing is deleted then.
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, as after onDestroy, these accessors return neutral values (CacheItem.empty(),
     * false or an empty path), and the setters do nothing.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final void setCacheFlag(String uri, boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    public final void setCacheProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setCacheStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no late result touches the map that is detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save starts after the saver receiver is unregistered, so this instance does not see
        // its result and does not advance lastSaveTime.
        saveIfChanged();
        // The map may stay reachable through the static caches table. Clearing its listeners keeps
        // it from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each status change marks the map as changed for hasChanged. It then reports the URI and the
     * status name in a STATUS_CHANGE broadcast, and to statusCallback when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Used both for direct downloads and for those finished through AudioCacheUpdater.
     */
    final void notifyDownloaded(final String key, final String path) {
        Intent finished = new Intent();
        finished.setAction(BROADCAST_DOWNLOADED);
        finished.addCategory(Intent.CATEGORY_DEFAULT);
        finished.putExtra(EXTRA_FROM_URI, key);
        finished.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(finished);
    }

    /**
     * Sent after a normal load and after a merge-and-delete.
     */
    final void notifyLoaded(final String fileName) {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(loaded);
    }

    /**
     * Shared by saver and loader cancellations, so listeners can tell them apart only by
     * EXTRA_FILENAME.
     */
    final void notifyCancelled(final String fileName) {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    final void notifyDeleted(final String key, final String path) {
        Intent deleted = new Intent();
        deleted.setAction(BROADCAST_DELETED);
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra(EXTRA_FROM_URI, key);
        deleted.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used where no specific file or text
     * is at hand.
     */
    final void notifyError() {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Error for a known file, with a readable message under EXTRA_ERROR_MESSAGE.
     */
    final void notifyErrorFor(final String file, final String message) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Records that a cache file is gone, so startMergeAndDelete skips it from then on. apply()
     * makes the value visible in memory at once and writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result applies to the current map when its cache-file tag
     * matches currentFileName or the map already tracks the URI. The DOWNLOADED branch also
     * forwards results tagged with another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.gardedex.ncsmusic2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Marks the URI pending even when this instance did not request it, so its
                    // later result is counted. activeDownloads is not raised here, and the clamp
                    // at zero absorbs the extra decrement.
                    addPending(uri);

                    Intent downloading = new Intent();
                    downloading.setAction(BROADCAST_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, uri);
                    downloading.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.gardedex.ncsmusic2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean pending = false;
                    if (isCurrent || cache.contains(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay is read from the broadcast's own extras; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isPending
                        // false every time.
                        pending = isCurrent || isPending(uri);

                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        notifyDownloaded(uri, toPath);
                        // Only a counted download lowers activeDownloads. For example, a URI
                        // marked pending only by DOWNLOADING, with the count at 0, takes it to -1.
                        // That is clamped to 0, which then saves the map and stops the foreground
                        // notification.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save the cache
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Results tagged with another cache file are handed to AudioCacheUpdater as
                    // SET_DOWNLOADED. An empty name, URI or path skips the hand-off.
                    if (!isCurrent) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.AUDIO_CACHE_FILENAME");
                        if (name != null && !name.isEmpty() &&
                                uri != null && !uri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            Intent set = new Intent("com.gardedex.ncsmusic2018.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied, including the autoplay flag and
                                // PendingIntent. The key and path are then set under EXTRA_KEY and
                                // EXTRA_PATH.
                                set.putExtras(intent.getExtras());
                            }
                            set.putExtra("com.gardedex.ncsmusic2018.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            set.putExtra(EXTRA_KEY, uri);
                            set.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, set);
                        }
                    }
                }
            }
            if ("com.gardedex.ncsmusic2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.gardedex.ncsmusic2018.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.gardedex.ncsmusic2018.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (path != null) {
                        // Keeps the text after the last slash, or after the last backslash if
                        // there is no slash; for example, /music/song.mp3 becomes song.mp3. A path
                        // with neither is shown whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        fileName = pos >= 0 ? path.substring(pos + 1) : path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posted under the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.gardedex.ncsmusic2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // Status is set for any URI that passes the check above, while the pending set
                    // and the count change only for current or pending URIs.
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.gardedex.ncsmusic2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is broadcast in place of the generic
                    // error.
                    if (error != null && error.length() > 0) {
                        Intent notice = new Intent();
                        notice.setAction(BROADCAST_ERROR);
                        notice.addCategory(Intent.CATEGORY_DEFAULT);
                        notice.putExtra(EXTRA_FILE, error);
                        localBroadcastManager.sendBroadcast(notice);
                    } else
                        notifyError();
                    if (isCurrent || isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of SET_DOWNLOADED hand-offs, keyed by EXTRA_KEY. A key still pending is
     * removed and counted down. SAVED broadcasts DOWNLOADED either way, while CANCELLED and ERROR
     * for a key that is not pending are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay fires before the pending check, so it also runs for keys this
                    // instance did not count.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.gardedex.ncsmusic2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only the save named by savingFileName is acted on, and each of its
     * outcomes clears that name before starting any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, to the time it started, so
                    // changes made while it ran stay unsaved. After a cancel or error,
                    // hasChanged() stays true.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Listeners see a save cancellation through the same CANCELLED broadcast as a
                    // load cancellation.
                    notifyCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gardedex.ncsmusic2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal LOADED is applied only to the current file. A
     * MERGE_AND_DELETE result folds the current entries into the loaded map, which then becomes
     * current under currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.gardedex.ncsmusic2018.extra.MERGE_AND_DELETE", false)) {
                        // The current file is never merged into itself.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap fileCache = getCache(fileName);
                            if (fileCache != null) {
                                if (fileCache != null) {
                                    fileCache.deleteListener = deleteListener;
                                    fileCache.statusListener = statusListener;
                                    if (fileCache != cache && cache != null) {
                                        fileCache.merge(cache);
                                    }
                                    cache = fileCache;
                                    // Stored under the current name, so the merged map replaces
                                    // the one held for it; the source file's own entry is removed
                                    // below.
                                    putCache(currentFileName, cache);
                                }
                                // The source file is looked up in the app's private files
                                // directory and deleted if present; the delete outcome is not
                                // checked.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(success -> {
                                        // do nothing
                                    })).execute(path);

                                }
                                // Marked missing before its map is dropped, so later
                                // startMergeAndDelete calls skip it.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                // Stamping a change makes hasChanged true, so the next conditional
                                // save writes the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                notifyLoaded(fileName);
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is dropped, and
                        // loadingFileName stays set.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                            // Cleared only after switchCache, so if switchCache finds no map, its
                            // startLoad still declines this name.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is marked so it is not tried again. A missing normal load
                // is reported as an error only when it is the tracked load.
                if (intent.getBooleanExtra("com.gardedex.ncsmusic2018.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.gardedex.ncsmusic2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Failures of merge loads are ignored, and the file is left unmarked.
                if (!intent.getBooleanExtra("com.gardedex.ncsmusic2018.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Actions of the local broadcasts this service sends; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.gardedex.ncsmusic2018.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.gardedex.ncsmusic2018.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADED = "com.gardedex.ncsmusic2018.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.gardedex.ncsmusic2018.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_SAVED = "com.gardedex.ncsmusic2018.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.gardedex.ncsmusic2018.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.gardedex.ncsmusic2018.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.gardedex.ncsmusic2018.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.gardedex.ncsmusic2018.AudioCache.broadcast.DELETED";

    /**
     * Actions accepted by onStartCommand; any other action is accepted and ignored.
     */
    public static final String ACTION_START = "com.gardedex.ncsmusic2018.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.gardedex.ncsmusic2018.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.gardedex.ncsmusic2018.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.gardedex.ncsmusic2018.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.gardedex.ncsmusic2018.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.gardedex.ncsmusic2018.AudioCache.action.DELETE";

    /**
     * Extra keys shared by commands, requests to the helper services and broadcasts.
     * EXTRA_FROM_URI and EXTRA_TO_PATH name the source URI and target path of a download.
     */
    public static final String EXTRA_AUTOPLAY = "com.gardedex.ncsmusic2018.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.gardedex.ncsmusic2018.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.gardedex.ncsmusic2018.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE = "com.gardedex.ncsmusic2018.extra.FILE";
    public static final String EXTRA_FILENAME = "com.gardedex.ncsmusic2018.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.gardedex.ncsmusic2018.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.gardedex.ncsmusic2018.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.gardedex.ncsmusic2018.extra.TO_PATH";
    /**
     * Key and path of a hand-off to AudioCacheUpdater and of its results.
     */
    public static final String EXTRA_KEY = "com.gardedex.ncsmusic2018.extra.KEY";
    public static final String EXTRA_PATH = "com.gardedex.ncsmusic2018.extra.PATH";
    public static final String EXTRA_OVERWRITE = "com.gardedex.ncsmusic2018.extra.OVERWRITE";

    /**
     * Read from downloader errors and set by notifyErrorFor.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.gardedex.ncsmusic2018.extra.ERROR_MESSAGE";
}
