package com.gardedex.ncsmusic2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, executed with the asset's file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener, Runnable onError) {
        super(onError);
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfo.read(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }

    @Override
    void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
