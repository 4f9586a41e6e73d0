/*
 * Reads a track's title, album, artist and year from a URL. read() runs on the background thread,
 * and TrackInfoTask passes the four tags to the listener.
 */
package com.dranelix.LaguRadjaOffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    String[] read(String url) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // Runs even when setDataSource or the tag reads throw. The exception then goes on to
            // doInBackground, which hands on null.
            retriever.release();
        }
    }
}
