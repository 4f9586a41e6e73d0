/*
 * Turns an asset file descriptor into TrackInfoTask's tag strings by pointing a
 * MediaMetadataRetriever at the descriptor's byte range.
 */
package com.dranelix.LaguRadjaOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; the descriptor is closed once read. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    String[] read(AssetFileDescriptor fd) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover the whole packed file, so the offset and length pick
            // out this track's bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            // Both are released in the finally block, even when setDataSource or readTags throws.
            retriever.release();
            fd.close();
        }
    }
}
