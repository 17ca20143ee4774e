package com.gardedex.ncsmusic2018;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem for every tracked uri. The service changes it
 * on the main thread while AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater read or write it
 * on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /** Told about the files the map deletes itself, which only merge does. */
    public interface FileDeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /** Placeholder for "no map"; the service compares against it by identity. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    FileDeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * LinkedHashMap keeps first-insertion order. A uri that is replaced by merge keeps its place
     * in copies and in the written file.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The entry for uri, created when missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /** The entry for uri, or an empty one if the uri is not tracked. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so reading never adds a uri and contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Folder that holds the downloaded files of every map, in the app's files dir. */
    public String getFolder() {
        return new File(NetworkUtils.context.getFilesDir(), "audio_cache").getPath();
    }

    /** Path of the uri's file in the cache folder, or "" if no file name is set for it. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item == null || item.fileName.isEmpty() ? "" : new File(getFolder(), item.fileName).getPath();
    }

    /** The same name for the same uri each time: a digest of the uri plus its file extension. */
    public String makeFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each of the 20 digest bytes becomes two lowercase hex digits, so the name part is
            // always 40 characters. A uri ending in .mp3 gives those 40 characters plus ".mp3".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return extension.isEmpty() ? name.toString() : name + "." + extension;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /** Only flags the entry; the file itself is left alone. */
    public synchronized void setCached(String uri, boolean cached) {
        item(uri).downloaded = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener is read once into a local and called outside the lock, so a listener that
        // calls back into the map does not run under it.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        // A shallow copy: the CacheItem objects are shared, so later changes to an item show
        // through the copy.
        return new LinkedHashMap<>(items);
    }

    /**
     * Folds other, the newer entries, into this map. An entry of other that has no file yet (only
     * a status was set on it) keeps this map's file. A downloaded file that the merged entry no
     * longer names is deleted and reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        Map<String, String> orphans = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet()) {
                CacheItem item = entry.getValue();
                // The CacheItem of other is stored as it is, so both maps share it afterwards.
                // Filling in fileName below also changes other's entry.
                CacheItem old = items.put(entry.getKey(), item);
                // For example, other has only a status set for u while this map holds u downloaded
                // as "a.mp3". The merged entry keeps "a.mp3" with downloaded true.
                if (old != null && item.fileName.isEmpty()) {
                    item.fileName = old.fileName;
                    item.downloaded = old.downloaded;
                } else if (old != null && old.downloaded && !old.fileName.equals(item.fileName)) {
                    orphans.put(entry.getKey(), new File(getFolder(), old.fileName).getPath());
                }
            }
        }
        // Deletes are started only after the lock is released.
        for (Map.Entry<String, String> orphan : orphans.entrySet()) {
            new FileDeleteTask(success -> {
                // deleteListener is read when the delete reports back, not when merge ran.
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(orphan.getKey(), orphan.getValue(), success);
                }
            }).execute(orphan.getValue());
        }
    }

    /** Writes the entries to file through a temporary file, so a failed write keeps the old one. */
    void write(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            // Only the copy is serialized, so the map lock is not held during disk output.
            out.writeObject(copyItems());
        }
        // If this fails, the .tmp file stays behind. The next write truncates and reuses it.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /** A map holding the entries written to file by write, with no listeners. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Only the cast to Map is checked here. Keys and values are not checked until they are
            // used.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return map;
    }
}
