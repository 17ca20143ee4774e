/*
 * Opens a media retriever on a remote track's URL and reads its tags into a TrackInfo, which
 * deliver passes to the listener. The onError runnable is handed on to the base task.
 */
package com.gardedex.ncsmusic2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track, executed with its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener, Runnable onError) {
        super(onError);
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } finally {
            // Runs on success and on failure, so the retriever's native resources are released
            // even when setDataSource throws.
            retriever.release();
        }
    }

    @Override
    void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
